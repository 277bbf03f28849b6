/*
 * Renders rows whose keys match RiderTongjangStore.addRecord (Type, Time, Price, SumCoin, Remark)
 * into its own row layout. It binds by fixed key instead of by the from/to arrays passed to
 * SimpleAdapter.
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

public class RiderTongjangAdapter extends SimpleAdapter {

	private final LayoutInflater inflater;

	public RiderTongjangAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when none is recycled. Each call overwrites all five fields, so
		// values from a reused row do not carry over.
		if(convertView==null) {
			convertView = inflater.inflate(R.layout.row_ridertongjang, parent, false);
		}
		// Alternates emerald1 on even positions and emerald2 on odd ones, reapplied for recycled
		// rows.
		convertView.setBackgroundResource(
			position % 2 == 0
				? R.drawable.selector_item_emerald1
				: R.drawable.selector_item_emerald2
		);
		
		@SuppressWarnings("unchecked")
		Map<String,String> item = (Map<String, String>) getItem(position);

		TextView sType = (TextView) convertView.findViewById(
			R.id.tvType);
		TextView sTime = (TextView) convertView.findViewById(
			R.id.tvTime);
		TextView sPrice = (TextView) convertView.findViewById(
			R.id.tvPrice);
		TextView sSumCoin = (TextView) convertView.findViewById(
			R.id.tvSumCoin);
		TextView sRemark = (TextView) convertView.findViewById(
			R.id.tvRemark);
				
		sType.setText(item.get("Type"));
		sTime.setText(item.get("Time"));
		sPrice.setText(item.get("Price"));
		sSumCoin.setText(item.get("SumCoin"));
		sRemark.setText(item.get("Remark"));
		
		return convertView;
	}

}
