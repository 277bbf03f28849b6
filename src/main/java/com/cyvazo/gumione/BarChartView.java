/*
 * Draws a horizontal bar chart with one labelled, coloured row for each entry of the arrays passed
 * to setData. On each onDraw, bar height and row spacing are derived from the clip width.
 * computeLayout then splits the clip bounds into label, bar and footer rectangles and finds the
 * value range. The draw methods then paint background, vertical grid, bars and axes in that order.
 * They share those fields and one reused Paint, so setData must run before the first draw.
 */
package com.cyvazo.gumione;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class BarChartView extends View {
	/**
	 * Left and right insets bound the chart; top is applied twice (chart top, then row top);
	 * bottom is the gap added under each bar.
	 */
	protected Rect padding;

	protected RectF chartRect, labelRect, barRect, footerRect;
	protected float barHeight, rowStep, labelWidth;
	protected float originX, originY;
	private Rect boundsRect = new Rect();
	private Paint paint = new Paint();

	protected String[] labels;
	protected Integer[] values;
	protected float minValue, maxValue;

	protected int[] colors = { Color.rgb(255, 192, 192), Color.rgb(0, 255, 0), Color.rgb(0, 128, 255),
			Color.rgb(255, 128, 192), Color.rgb(0, 199, 198), Color.rgb(255, 255, 0), Color.rgb(255, 255, 255) };
			
	public BarChartView(Context context) {
		super(context);
		padding = new Rect(10, 30, 10, 10);
		barHeight = (float) 32.0;
		// Row pitch is bar plus gap, e.g. 32 + 10 = 42 here; onDraw recomputes it from the new bar
		// height.
		rowStep = barHeight + padding.bottom;
		labelWidth = 100;
	}

	// The argument is ignored; the layout is always computed from the current clip bounds.
	public void computeLayout(Rect rect) {
		// Measured with whatever text size the paint holds, which onDraw sets to barHeight first.
		float labelLimit = maxLabelWidth(paint);
		float chartHeight = labels.length * rowStep;
		// Height is one rowStep per label plus 60 pixels for the footer.
		chartRect = new RectF(boundsRect.left + padding.left, boundsRect.top + padding.top, boundsRect.right - padding.right, boundsRect.top + padding.top + chartHeight +60);
		labelRect = new RectF(chartRect.left, chartRect.top + padding.top, chartRect.left + labelLimit + padding.right, chartRect.top + padding.top + chartHeight);
		barRect = new RectF(labelRect.right, labelRect.top, chartRect.right, labelRect.bottom);
		footerRect = new RectF(barRect.left, barRect.bottom, barRect.right, barRect.bottom + 60);
		// values needs at least one element; the scan leaves, e.g. for {3, 9, 0}, min 0 and max 9.
		minValue = values[0];
		maxValue =values[0];
		for (int i = 1; i < values.length; i++) {
			if (minValue > values[i])
				minValue = values[i];
			if (maxValue < values[i])
				maxValue = values[i];
		}
		// A zero maximum is replaced by 5 so bar and grid scaling divide by a non-zero value.
		if (maxValue == 0)
			maxValue = 5;
		originX = (int)barRect.left;
		originY = (int)barRect.bottom;
	}

	public void drawAxes(Canvas canvas) {
		paint.setColor(Color.WHITE);
		canvas.drawLine(chartRect.left, originY, chartRect.right, originY, paint);
		canvas.drawLine(originX, chartRect.top, originX, chartRect.bottom, paint);
	}

	public void drawBackground(Canvas canvas) {
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(boundsRect, paint);
	}

	public void drawBars(Canvas canvas) {
		int y = 0;
		// Bars scale into the bar area minus labelWidth, leaving that space right of a maxValue
		// bar for its number.
		float len, width = barRect.width() - labelWidth;

		paint.setTextSize(barHeight);
		for (int i = 0; i < labels.length; i++, y += rowStep) {
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setColor(colors[i % colors.length]);
			// Subtracting the negative ascent moves the baseline down by the text height so the
			// label sits inside its row.
			canvas.drawText(labels[i], labelRect.right - padding.right, labelRect.top + y - paint.ascent() - paint.descent() / 2, paint);
			// E.g. value 50, maxValue 200, width 400 gives a 100-pixel bar, with the number drawn
			// 10 pixels past its end.
			len = (float)values[i] * width / maxValue;
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(String.valueOf(values[i]), barRect.left + len + 10, barRect.top + y - paint.ascent() - paint.descent() / 2, paint);
			canvas.drawRect(barRect.left, barRect.top + y, barRect.left + len, barRect.top + y +barHeight, paint);
		}
	}

	public void drawGrid(Canvas canvas) {
		/* compute solid step */
		int step = 1;
		float quanta = maxValue;
		while ((quanta /= 10) > 1)
			step *= 10;
		while (maxValue / step > 5)
			step *= 2;

		float xScale, width = barRect.width() - labelWidth;
		float markWidth;
		String label;
		int value;

		paint.setTextSize(barHeight / 2);
		
		// Ends only at the break below, once a grid line would reach the right edge of the bar
		// area, or would not lie right of the axis (a negative maximum, or a bar area no wider
		// than labelWidth), where later lines never reach that edge.
		for (value = step; true; value += step) {
			// Same scale as drawBars, so the line for value v meets the end of a bar of value v.
			xScale = value * width / maxValue;
			if (xScale <= 0 || barRect.left + xScale >= barRect.right)
				break;

			paint.setColor(Color.rgb(128, 128, 128));
			canvas.drawLine(barRect.left + xScale, chartRect.top, barRect.left + xScale, barRect.bottom+10, paint);

			label = String.valueOf(value);
			markWidth = paint.measureText(label) / 2;
			paint.setColor(Color.WHITE);
			// Centres the number under its line by shifting left half its measured width.
			canvas.drawText(label, barRect.left + xScale - markWidth, barRect.bottom + 14 - paint.ascent() - paint.descent() / 2, paint);
		}
	}

	/** Returns the width of the widest label text string. */
	public float maxLabelWidth(Paint paint) {
		float width, maxWidth = 0;
		for (int i = 0; i < labels.length; i++) {
			width = paint.measureText(labels[i]);
			if (maxWidth < width)
				maxWidth = width;
		}
		return maxWidth;
	}

	public void setData(String[] labels, Integer[] values) {
		this.labels = labels;
		this.values = values;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.getClipBounds(boundsRect);
		// Integer division less the remainder: width 1080 gives 67 - 8 = 59, width 720 gives 45.
		barHeight = boundsRect.width() / 16;
		barHeight -= boundsRect.width() % 16;
		labelWidth = 4 * barHeight;
		rowStep = barHeight + padding.bottom;

		paint.setAntiAlias(true);
		paint.setTextSize((barHeight));

		// Every draw method reads the rectangles, origin and range set here, so layout must come
		// first.
		computeLayout(boundsRect);
		drawBackground(canvas);
		drawGrid(canvas);
		drawBars(canvas);
		drawAxes(canvas);
	}
}
