/*
 * Reformats an EditText's number with grouping separators as the user types. onTextChanged records
 * whether a decimal separator is present. afterTextChanged then strips the separators, parses the
 * value again and writes it back in a two-decimal or an integer format. Finally it shifts the
 * cursor by the change in length.
 */
package app.log;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.ParseException;

public class ThousandsTextWatcher implements TextWatcher
{
    private DecimalFormat decimalFormat;
    private DecimalFormat integerFormat;
    private EditText editText;
    private boolean decimalSeparatorShown;

    public ThousandsTextWatcher(EditText editText)
    {
        decimalFormat = new DecimalFormat("#,###.##");
        decimalFormat.setDecimalSeparatorAlwaysShown(true);
        integerFormat = new DecimalFormat("#,###");
        this.editText = editText;
        this.decimalSeparatorShown = false;
    }

    @Override public void afterTextChanged(Editable s)
    {
        // Detaching first keeps setText from triggering this watcher again; it is re-attached at
        // the end even when parsing fails.
        editText.removeTextChangedListener(this);
        try
        {
            int inilen, endlen;
            inilen = editText.getText().length();
            String v = s.toString().replace(String.valueOf(decimalFormat.getDecimalFormatSymbols().getGroupingSeparator()), "");
            // Parsing uses the decimal format, so "1.5" keeps its fraction. An empty or
            // non-numeric text throws ParseException and is left as typed.
            Number n = decimalFormat.parse(v);
            int cp = editText.getSelectionStart();
            if (decimalSeparatorShown)
            {
                // Keeps the fraction digits typed so far (at most two), so "1.0" stays for "1.05".
                String fraction = v.substring(v.indexOf(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator()) + 1);
                decimalFormat.setMinimumFractionDigits(Math.min(fraction.length(), 2));
                editText.setText(decimalFormat.format(n));
            }
            else
            {
                editText.setText(integerFormat.format(n));
            }
            endlen = editText.getText().length();
            // The cursor moves by the number of separators added or removed. Typing a 4 after
            // "123", with the cursor at 4, gives "1,234", so the cursor goes to 5.
            int sel = (cp + (endlen - inilen));
            if (sel <= editText.getText().length())
            {
                // Zero or less (the first digit deleted) keeps the cursor at the start.
                editText.setSelection(Math.max(sel, 0));
            }
            else
            {
                editText.setSelection(editText.getText().length() - 1);
            }
        }
        catch (NumberFormatException nfe)
        {
        }
        catch (ParseException e)
        {
        }
        editText.addTextChangedListener(this);
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Runs before afterTextChanged on each edit, so the flag reflects the text about to be
        // formatted.
        if (s.toString().contains(String.valueOf(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator())))
        {
            decimalSeparatorShown = true;
        }
        else
        {
            decimalSeparatorShown = false;
        }
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

}
