package com.cyvazo.gumione;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/* Adapter class extends with ArrayAdapter */
public class ItemListAdapter extends ArrayAdapter<ImageItem> {

	int layoutResourceId;
	Context context;
	/**
	 * The constructor replaces this with the same list it hands to ArrayAdapter, so getView reads
	 * the rows the adapter counts.
	 */
	ArrayList<ImageItem> items = new ArrayList<ImageItem>();

	public ItemListAdapter(Context context, int layoutResourceId,
			ArrayList<ImageItem> items) {
		super(context, layoutResourceId, items);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			// The cast requires an Activity context; any other Context throws ClassCastException
			// on the first newly inflated row.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResourceId, parent, false);

			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.item_text);
			holder.icon = (ImageView) convertView.findViewById(R.id.item_image);

			convertView.setTag(holder);
		} else {
			// A recycled convertView is assumed to be one this adapter inflated, carrying a
			// ViewHolder tag. That saves repeated findViewById calls.
			holder = (ViewHolder) convertView.getTag();
		}

		ImageItem item = items.get(position);
		holder.title.setText(item.getLabel());
		holder.icon.setImageBitmap(item.getBitmap());

		return convertView;
	}

	static class ViewHolder {
		TextView title;
		ImageView icon;
	}
}
