/*
 * Fills each order row of a list from maps keyed "SMemo", "DMemo", "Cost", "KM", "_id" and
 * "state". All binding happens in getView because the SimpleAdapter base is given no layout and no
 * from/to mapping. Row colors and text sizes are read from GlobalRepository on every bind, so
 * changed settings show on the next redraw.
 */
package com.cyvazo.gumione;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.dispatch.socket.DispatchClient;

import java.util.List;
import java.util.Map;

public class OrderListAdapter extends SimpleAdapter
{
	private Context context = null;
	private final LayoutInflater inflater;
	/**
	 * Alternating translucent row backgrounds: even positions get the first color and odd
	 * positions the second. For example, position 3 gives 3 % 2 = 1, so it gets the second color.
	 */
	private int[] rowColors = { 0x30FFFFFF, 0x30808080 };

	@SuppressWarnings("unchecked")
	public OrderListAdapter(Context context, List<? extends Map<String, ?>> data)
	{
		super(context, data, 0, null, null);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.row_order, parent, false);

			LinearLayout llDetail = (LinearLayout)convertView.findViewById(R.id.llDetail);
			// The detail section is hidden only when a row is first inflated. Recycled rows keep
			// whatever visibility they already had.
			llDetail.setVisibility(View.GONE);
		}

		convertView.setBackgroundColor(rowColors[position % rowColors.length]);

		// A position past the end makes the dispatch client run an order time check, if the client
		// exists, and returns null instead of a row.
		if(getCount() <= position) {
			DispatchClient client = GlobalRepository.getInstance().getDispatchClient();
			if(client != null) {
				client.sendOrderTimeCheck();
			}
			return null;
		}
		
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>)this.getItem(position);
		
		TextView tvSMemo = (TextView)convertView.findViewById(R.id.tvSMemo);
		TextView tvDMemo = (TextView)convertView.findViewById(R.id.tvDMemo);
		TextView tvCost = (TextView)convertView.findViewById(R.id.tvCost);
		TextView tvKM = (TextView)convertView.findViewById(R.id.tvKM);
		TextView tvOrderID = (TextView)convertView.findViewById(R.id.tvOrderID);
		TextView tvState = (TextView)convertView.findViewById(R.id.tvState);
		
		tvSMemo.setText((CharSequence)data.get("SMemo"));
		
		// In memo marquee mode the start memo scrolls as a marquee. Otherwise it is cut with an
		// ellipsis.
		if(GlobalRepository.getInstance().getController().isMemoMarquee())
		 tvSMemo.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		else tvSMemo.setEllipsize(TextUtils.TruncateAt.END);
		
		tvDMemo.setText((CharSequence)data.get("DMemo"));
		tvCost.setText((CharSequence)data.get("Cost"));
		tvKM.setText((CharSequence)data.get("KM"));
		tvOrderID.setText((CharSequence)data.get("_id"));
		tvState.setText((CharSequence)data.get("state"));

		// KM text that contains "카" gets the smaller size 18; all other text gets 22.
		if (tvKM.getText().toString().contains("카")) { 
			tvKM.setTextSize(18.0f);
		} else {
			tvKM.setTextSize(22.0f);
		}
		tvSMemo.setTextSize(GlobalRepository.getInstance().getSmemoFontSize(context));	
		tvSMemo.setTextColor(GlobalRepository.getInstance().getSmemoColor(context));
		tvDMemo.setTextColor(GlobalRepository.getInstance().getDmemoColor(context));
		tvCost.setTextColor(GlobalRepository.getInstance().getCostColor(context));
		tvKM.setTextColor(GlobalRepository.getInstance().getKmColor(context));
		return convertView;
	}
}
