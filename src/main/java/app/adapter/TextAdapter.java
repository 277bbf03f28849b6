/*
 * Lists text options in a list view with one radio button per row and remembers which one was
 * picked. updateSelection moves the enabled flag between TextStatus objects and records the picked
 * index. The list then redraws through getView, and getSelectedText returns the text at that
 * index.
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

import app.model.TextStatus;

import java.util.ArrayList;
import java.util.List;

public class TextAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<TextStatus> items = new ArrayList<TextStatus>();
    /**
     * Stays -1 until updateSelection receives a non-negative index; getSelectedText reads this
     * position directly.
     */
    private int selectedIndex = -1;

    public TextAdapter(Context context, List<TextStatus> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public TextStatus getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public String getSelectedText() {
        return this.items.get(this.selectedIndex).text;
    }

    public void updateSelection(int index, int oldIndex, boolean on) {
        // Clearing the old row first keeps at most one enabled row when callers pass the previous
        // index; a -1 for either index skips that half.
        if (oldIndex > -1)
            this.items.get(oldIndex).enabled = false;
        if (index > -1) {
            this.items.get(index).enabled = on;
            this.selectedIndex = index;
        }

        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated from the amount row layout, and its TextView carries the option text;
        // the holder kept in the tag spares findViewById on recycled rows.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.row_money, null);

            holder = new ViewHolder();
            holder.moneyText = (TextView) convertView.findViewById(R.id.tv_Money);
            holder.checkBox = (RadioButton) convertView.findViewById(R.id.rb_isChecked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        holder.moneyText.setText(items.get(position).text);
        holder.checkBox.setChecked(items.get(position).enabled);
        return convertView;
    }

    public class ViewHolder {
        TextView moneyText;
        RadioButton checkBox;
    }
}
