/*
 * Fills rider summary rows from maps keyed date, cnt, cost, receipts and taxpay, the keys
 * SummaryCache.addRecord writes. It reuses a recycled row when given one and shades rows
 * alternately. It shows the last two amounts with a leading minus sign.
 */
package com.cyvazo.gumione;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class RiderSumAdapter extends SimpleAdapter {
	private final LayoutInflater inflater;
	public RiderSumAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_ridertongjang_sum1, parent, false);
		}
		
		// Even positions get the first selector and odd ones the second, e.g. rows 0, 2, 4 match.
		convertView.setBackgroundResource((position%2 == 0) ? R.drawable.selector_item_emerald1 : R.drawable.selector_item_emerald2);
		
		Map dataset = (Map) getItem(position);
		
		TextView yModView = (TextView)convertView.findViewById(R.id.tvYMD);
		TextView cntView = (TextView)convertView.findViewById(R.id.tvCnt);
		TextView costView = (TextView)convertView.findViewById(R.id.tvCost);
		TextView receiptsView = (TextView)convertView.findViewById(R.id.tvCallCost);
		TextView taxPayView = (TextView)convertView.findViewById(R.id.tvTaxPay);
		
		yModView.setText((CharSequence) dataset.get("date"));
		cntView.setText((CharSequence) dataset.get("cnt"));
		costView.setText((CharSequence) dataset.get("cost"));
		// String concatenation makes a missing key show as "-null".
		receiptsView.setText("-" + (String) dataset.get("receipts"));
		taxPayView.setText("-" + (String) dataset.get("taxpay"));
		

		return convertView;
	}
}
