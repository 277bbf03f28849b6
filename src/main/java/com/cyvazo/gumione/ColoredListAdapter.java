/*
 * Builds each row from the platform two-line list item and fills text1 and text2 from the row
 * map's entries of the same keys. Backgrounds alternate between two emerald selectors by row
 * parity, and rows whose text1 starts with a fixed prefix get a solid yellow background instead.
 */
package com.cyvazo.gumione;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ColoredListAdapter extends SimpleAdapter {
	private final LayoutInflater inflater;

	public ColoredListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_2,
					parent, false);
		}
				
		// Example: positions 0, 2 and 4 get emerald1, and 1 and 3 get emerald2. The background is
		// set on every call because a recycled view keeps the previous row's background, including
		// the yellow one.
		if (position % 2 == 0) {		//짝수/홀수 항목별 배경 설정
			convertView.setBackgroundResource(R.drawable.selector_item_emerald1);
		} else {
			convertView.setBackgroundResource(R.drawable.selector_item_emerald2);
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) this.getItem(position);

		TextView textView1 = (TextView) convertView.findViewById(android.R.id.text1);
		TextView textView2 = (TextView) convertView.findViewById(android.R.id.text2);
		
		// "진행"으로 시작하는 항목은 배경색을 바꾼다.
		String sText1 = (String) map.get("text1");
		// The row map must hold a non-null String under text1, or the cast or startsWith throws.
		if ( sText1.startsWith("\uc9c4\ud589") ) {
			convertView.setBackgroundColor(Color.parseColor("#ebc934"));
		}

		textView1.setText((CharSequence) map.get("text1"));
		textView2.setText((CharSequence) map.get("text2"));

		return convertView;
	}
}
