/*
 * Binds report rows, which are maps with the keys date, cnt, cost, receipts and taxpay, into its
 * own row layout. It ignores the from/to arrays given to SimpleAdapter and binds by fixed key.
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

public class MonthReportAdapter extends SimpleAdapter {

	private final LayoutInflater inflater;

	public MonthReportAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A view is inflated only when none is recycled; a reused row has every field overwritten
		// below.
		if(convertView==null) {
			convertView = inflater.inflate(R.layout.row_month_report, parent, false);
		}
		// Even positions use emerald1 and odd positions use emerald2. This is reapplied on every
		// call because recycled rows keep their last background.
		convertView.setBackgroundResource(
			position % 2 == 0 
				? R.drawable.selector_item_emerald1 
				: R.drawable.selector_item_emerald2
		);
		
		@SuppressWarnings("unchecked")
		Map<String,String> item = (Map<String, String>) getItem(position);

		TextView tvYMD = (TextView) convertView.findViewById(
			R.id.tvYMD);
		TextView tvCnt = (TextView) convertView.findViewById(
			R.id.tvCnt);			
		TextView tvCost = (TextView) convertView.findViewById(
			R.id.tvCost);
		TextView tvCallCost = (TextView) convertView.findViewById(
			R.id.tvCallCost);
		TextView tvTaxPay = (TextView) convertView.findViewById(
			R.id.tvTaxPay);
				
		tvYMD.setText(item.get("date") + "일");
		tvCnt.setText(item.get("cnt"));
		tvCost.setText(item.get("cost"));
		// The receipts value is shown in the tvCallCost view.
		tvCallCost.setText(item.get("receipts"));
		tvTaxPay.setText(item.get("taxpay"));
		
		return convertView;
	}

}
