package com.cyvazo.gumione;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * The colour swatches of ColorPickerDialog's grid, each cellWidth x cellHeight pixels. The palette
 * has one row of greys from white to black, then rows of eight hues 45 degrees apart: full
 * colour, pale, darker and darkest.
 */
public class ColorAdapter extends BaseAdapter {
	private static final int HUES = 8;
	/**
	 * Saturation and value of each hue row.
	 */
	private static final float[][] SHADES = { { 1f, 1f }, { 0.5f, 1f }, { 1f, 0.75f }, { 1f, 0.5f } };

	private final Context context;
	private final int cellWidth;
	private final int cellHeight;
	private final int[] colors;

	public ColorAdapter(Context context, int cellWidth, int cellHeight) {
		this.context = context;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;

		// 8 greys plus 8 hues in each of the 4 shades makes 40 swatches, positions 0 to 39.
		colors = new int[HUES + HUES * SHADES.length];
		int n = 0;
		for (int i = 0; i < HUES; i++) {
			// Integer steps of about 255/7 from white to black: i=0 gives 255, i=1 gives 219, i=7
			// gives 0.
			int grey = 255 - i * 255 / (HUES - 1);
			colors[n++] = Color.rgb(grey, grey, grey);
		}
		for (float[] shade : SHADES) {
			// Hues run 0, 45, ... 315 degrees, so each shade row starts at red.
			for (int i = 0; i < HUES; i++)
				colors[n++] = Color.HSVToColor(new float[] { i * 360f / HUES, shade[0], shade[1] });
		}
	}

	public int getColor(int position) {
		// position must be 0 to 39; anything else throws ArrayIndexOutOfBoundsException.
		return colors[position];
	}

	@Override
	public int getCount() {
		return colors.length;
	}

	@Override
	public Object getItem(int position) {
		return colors[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View swatch = convertView;
		// A recycled view already has the cell size, so only its colour is set again.
		if (swatch == null) {
			swatch = new View(context);
			swatch.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
		}
		swatch.setBackgroundColor(colors[position]);
		return swatch;
	}
}
