/*
 * Feeds a list of amount rows to a list view, each drawn as a formatted amount beside a radio
 * button, and tracks one selected row. Callers change the selection through updateSelection or
 * clearSelection, which edit the active flags on the shared Status objects and then trigger a
 * redraw. getView reads those flags back, and getSelectedAmount returns the value at the last
 * index passed to updateSelection.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyvazo.gumione.R;

import app.model.Status;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MoneyAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Status> items = new ArrayList<Status>();
    /**
     * Index of the row last chosen through updateSelection; it stays -1 until then, and
     * getSelectedAmount needs it to be a valid position.
     */
    private int selectedIndex = -1;

    /**
     * Groups digits and appends the won suffix, so a value of 15000 shows as 15,000원 where the
     * default locale groups with commas.
     */
    private DecimalFormat formatter = new DecimalFormat("###,###원");

    public MoneyAdapter(Context context, List<Status> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Status getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public int getSelectedAmount() {
        return this.items.get(this.selectedIndex).value;
    }

    public void updateSelection(int index, int oldIndex, boolean on) {
        // The previous row is unchecked before the new one is marked, so with oldIndex 2 and index
        // 5 only row 5 can stay active; a -1 for either index skips that half.
        if (oldIndex > -1)
            this.items.get(oldIndex).active = false;
        if (index > -1) {
            this.items.get(index).active = on;
            this.selectedIndex = index;
        }

        // Makes the list call getView again so the radio buttons show the changed flags.
        this.notifyDataSetChanged();
    }

    public void clearSelection() {
        if (this.selectedIndex < 0)
            return;
        items.get(this.selectedIndex).active = false;
        this.notifyDataSetChanged();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only newly inflated rows look up their views; recycled rows reuse the holder stored in
        // their tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.row_money, null);

            holder = new ViewHolder();
            holder.moneyText = (TextView) convertView.findViewById(R.id.tv_Money);
            holder.checkBox = (RadioButton) convertView.findViewById(R.id.rb_isChecked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        holder.moneyText.setText(this.formatter.format(items.get(position).value));
        holder.checkBox.setChecked(items.get(position).active);
        return convertView;

    }

    public class ViewHolder {
        TextView moneyText;
        RadioButton checkBox;
    }
}
