/*
 * Renders rows from maps whose keys match those EndOrderStore.addOrder writes. It binds eight
 * string values by fixed key to the TextViews of its own row layout and alternates two background
 * selectors by position.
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

public class EndOrderAdapter extends SimpleAdapter {

	private final LayoutInflater inflater;

	public EndOrderAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * The from/to arrays given to the constructor are passed to super, but values are bound here
	 * by fixed keys instead.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so every field below is set on each call to overwrite
		// values left from the row's previous position.
		if(convertView==null) {
			convertView = inflater.inflate(R.layout.row_endorder, parent, false);
		}
		// Even positions get emerald1 and odd positions get emerald2, so position 3 uses emerald2.
		// The background is set on every call because a recycled view keeps its old background.
		convertView.setBackgroundResource(
			position % 2 == 0 
				? R.drawable.selector_item_emerald1 
				: R.drawable.selector_item_emerald2
		);
		
		@SuppressWarnings("unchecked")
		Map<String,String> item = (Map<String, String>) getItem(position);

		TextView sState = (TextView) convertView.findViewById(
			R.id.tvState);
		TextView sTime = (TextView) convertView.findViewById(
			R.id.tvTime);			
		TextView sMoney = (TextView) convertView.findViewById(
			R.id.tvMoney);
		TextView sReceipts = (TextView) convertView.findViewById(
			R.id.tvReceipts);
		TextView sMoneyType = (TextView) convertView.findViewById(
			R.id.tvMoneyType);
		TextView sSMemo = (TextView) convertView.findViewById(
			R.id.tvSMemo);
		TextView sDMemo = (TextView) convertView.findViewById(
			R.id.tvDMemo);
		TextView sTaxPay = (TextView) convertView.findViewById(
			R.id.tvTaxPay);
				
		sState.setText(item.get("State"));
		sTime.setText(item.get("Time"));
		sMoney.setText(item.get("Cost"));
		sReceipts.setText(item.get("Receipts"));
		sMoneyType.setText(item.get("PayType"));
		sSMemo.setText(item.get("SMemo"));
		sDMemo.setText(item.get("DMemo"));
		sTaxPay.setText(item.get("TaxPay"));
		
		return convertView;
	}

}
