/*
 * Panel-styled activity that draws a bar chart of the repository's selected names against its
 * selected codes. The chart is built on the first onResume only and added to the chart layout so
 * it fills it; later resumes reuse it, so it keeps the data read at that first resume.
 */
package com.cyvazo.gumione;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RemainOrderActivity extends Activity {

	private BarChartView chartView = null;
	protected GlobalRepository app = null;

	public RemainOrderActivity() {
		this.app = GlobalRepository.getInstance();
	}

	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		// Theme_Panel is layered on top of the theme each time a theme resource is applied.
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reamin_order);

	}

	protected void onResume() {
		if(chartView == null) {
			chartView = new BarChartView(this);

			// Labels and values are read from the shared repository only when the chart is first
			// created.
			String[] labels = app.getSelectedNames();
			Integer[] values = app.getSelectedCodes();

			chartView.setData(labels, values);

			LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
			layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		super.onResume();
	}
}
