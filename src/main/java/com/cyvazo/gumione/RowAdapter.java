/*
 * Binds each map in the list to the row layout: it reuses recycled views, alternates two selector
 * backgrounds, and copies the title, mtype and memo values into three text views.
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

/**
 * 리스트 ROW 아이템 커스터마이징 위한 클래스
 */
public class RowAdapter extends SimpleAdapter  {
    private final LayoutInflater inflater;

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public RowAdapter(Context context, List<? extends Map<String, ?>> data,int resource, String[] from, int[] to) {        
        super(context, data, resource, from, to);
	    inflater = LayoutInflater.from(context);
    }
    
    @Override
    @SuppressWarnings("rawtypes")	
    public View getView(int position, View convertView, ViewGroup parent){
	        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row, parent , false);
        }
        
        // 셀렉터 배경형식을 지정
	int selectorright = (position % 2) == 0 ?
	R.drawable.selector_item_emerald1 : R.drawable.selector_item_emerald2;
	// Even positions get emerald1 and odd ones emerald2, so rows 0, 1, 2 show 1, 2, 1; it is set
	// on every call because a recycled view keeps the background of the row it last showed.
	convertView.setBackgroundResource(selectorright);
 		
        Map data = (Map) getItem(position);
       
        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        TextView tvProdusen = (TextView) convertView.findViewById(R.id.tvDate);
        TextView tvHarga = (TextView) convertView.findViewById(R.id.tvMemo);              
	// Each value under title, mtype and memo must be a CharSequence, or the cast throws.
	tvTitle.setText((CharSequence)data.get("title"));
        tvProdusen.setText((CharSequence)data.get("mtype"));
        tvHarga.setText((CharSequence)data.get("memo"));        
        
                
        return convertView;
    }

}
