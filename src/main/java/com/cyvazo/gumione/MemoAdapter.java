/*
 * Fills each memo list row itself instead of through the from/to mapping given to SimpleAdapter.
 * It inflates the row layout only when no recycled view is supplied. It then copies seven fixed
 * keys from that position's map into the row's text views. Each key's value is cast to
 * CharSequence, so it must hold text or be absent.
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
public class MemoAdapter extends SimpleAdapter {
	private final LayoutInflater inflater;
	public MemoAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old views; every field is overwritten below, so no stale text
		// survives.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_caba, parent, false);
		}
		
		// The item is the map at this position in the list passed to the constructor.
		Map dataset = (Map) getItem(position);
		
		TextView smemoView = (TextView)convertView.findViewById(R.id.tv_SMemo);
		TextView stateView = (TextView)convertView.findViewById(R.id.tv_State);
		TextView timeView = (TextView)convertView.findViewById(R.id.tv_Time);
		TextView riderNoView = (TextView)convertView.findViewById(R.id.tv_RiderNo);
		TextView riderNameView = (TextView)convertView.findViewById(R.id.tv_RiderName);
		TextView riderHPView = (TextView)convertView.findViewById(R.id.tv_RiderHP);
		TextView memoView = (TextView)convertView.findViewById(R.id.tv_Memo);
		
		stateView.setText((CharSequence) dataset.get("state"));
		smemoView.setText((CharSequence)dataset.get("smemo"));
		timeView.setText((CharSequence) dataset.get("time"));	
		riderNoView.setText((CharSequence) dataset.get("riderno"));
		timeView.setText((CharSequence) dataset.get("time"));	
		riderNameView.setText((CharSequence) dataset.get("ridername"));
		riderHPView.setText((CharSequence) dataset.get("riderhp"));
		memoView.setText((CharSequence) dataset.get("memo"));

		return convertView;
	}
}
