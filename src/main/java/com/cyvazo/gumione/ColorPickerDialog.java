/*
 * Edits five display colours and a font size in a dialog and stores them through GlobalRepository.
 * The constructor loads the stored values into colorSettings and fontSize. onCreate wires the
 * colour grid, the five slot buttons and the close and save buttons, then paints the preview. A
 * grid click writes into the slot named by selectedIndex, and selectTab changes that index and
 * refreshes the highlight and preview. The volume keys resize the short memo preview, and only the
 * save button writes anything back.
 */
package com.cyvazo.gumione;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ColorPickerDialog extends Dialog {
	private Context context = null;
	private int gridColumns = 0;
	private int gridRows = 0;
	private int fontSize = 11;
	/**
	 * Working copy indexed 0 background, 1 short memo, 2 detailed memo, 3 cost, 4 distance,
	 * matching the getters and setters used.
	 */
	private int[] colorSettings = { 0, 0, 0, 0, 0 };
	/**
	 * Slot that the next grid click overwrites; starts at the background slot.
	 */
	private int selectedIndex = 0;
	
	public ColorPickerDialog(Context context, int gridColumns, int gridRows) {
		super(context);
		
		this.context = context;
		this.gridColumns = gridColumns;
		this.gridRows = gridRows;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		colorSettings[0] = GlobalRepository.getInstance().getBackgroundColor(context);
		colorSettings[1] = GlobalRepository.getInstance().getSmemoColor(context);
		colorSettings[2] = GlobalRepository.getInstance().getDmemoColor(context);
		colorSettings[3] = GlobalRepository.getInstance().getCostColor(context);
		colorSettings[4] = GlobalRepository.getInstance().getKmColor(context);
		this.fontSize = GlobalRepository.getInstance().getSmemoFontSize(context);
	}
	
	/**
	 * Highlights the chosen button with the red drawable and greys the other four, but refreshes
	 * only that slot's preview; an index outside 0 to 4 changes only the notice colour.
	 */
	private void selectTab(int tabIndex) {
		selectedIndex = tabIndex;
		
		TextView control = (TextView) findViewById(R.id.tvLVSMemoNotice);
		// The notice text takes the inverse of the background, e.g. background (30, 60, 200) gives
		// (225, 195, 55).
		int red = 255 - Color.red(colorSettings[0]);
		int green = 255 - Color.green(colorSettings[0]);
		int blue = 255 - Color.blue(colorSettings[0]);

		// Logs on every call, at error level.
		Log.e("색상", " red:" + red + " green:" + green + " blue:" + blue);
		
		control.setTextColor(Color.rgb(red, green, blue));
	
		Button btn1 = (Button) findViewById(R.id.btnLVBackground);
		Button btn2 = (Button) findViewById(R.id.btnLVSMemo);
		Button btn3 = (Button) findViewById(R.id.btnLVDMemo);
		Button btn4 = (Button) findViewById(R.id.btnLVCost);
		Button btn5 = (Button) findViewById(R.id.btnLVKM);
		
		switch (selectedIndex)
		{
		case 0:	// 배경색
			LinearLayout lV = (LinearLayout) findViewById(R.id.llLVBackgroun);
			lV.setBackgroundColor(colorSettings[0]);

			btn1.setBackgroundResource(R.drawable.red);
			
			btn2.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn3.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn4.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn5.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			break;
			
		case 1:	// 단축메모색
			TextView sMemoView = (TextView) findViewById(R.id.tvLVSMemo);
			sMemoView.setTextColor(colorSettings[1]);

			btn2.setBackgroundResource(R.drawable.red);

			btn1.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn3.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn4.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn5.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			break;
			
		case 2:	// 상세메모색
			TextView dMemoView = (TextView) findViewById(R.id.tvLVDMemo);
			dMemoView.setTextColor(colorSettings[2]);
		
			btn3.setBackgroundResource(R.drawable.red);
			
			btn1.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn2.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn4.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn5.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			break;
			
		case 3:	// 비용색
			TextView costView = (TextView) findViewById(R.id.tvLVCost);
			costView.setTextColor(colorSettings[3]);
		
			btn4.setBackgroundResource(R.drawable.red);
			
			btn1.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn2.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn3.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn5.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			break;
			
		case 4:	// 거리색
			TextView kmView = (TextView) findViewById(R.id.tvLVKm);
			kmView.setTextColor(colorSettings[4]);
		
			btn5.setBackgroundResource(R.drawable.red);
			
			btn1.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn2.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn3.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			btn4.setBackgroundColor(Color.rgb(40, 40, 40)); // gray
			break;
		}	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.color_picker);
		GridView gridColors = (GridView) findViewById(R.id.gridViewColors);
		// The adapter is sized by the columns and rows given to the constructor; its getColor
		// turns a clicked position into a colour.
		gridColors.setAdapter(new ColorAdapter(getContext(), gridColumns, gridRows));
		gridColors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long index) {
				// Stores the pick in the current slot, then re-runs selectTab so the preview shows
				// it.
				colorSettings[selectedIndex] = ((ColorAdapter) adapterView.getAdapter()).getColor(pos);
				selectTab(selectedIndex);
			}
		});
		
		Button btnOK = (Button) findViewById(R.id.btnColorClose);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes without saving; edits live only in colorSettings and fontSize, so they
				// are lost.
				dismiss();
			}
		});
		
		Button btnSAVE = (Button) findViewById(R.id.btnSaveClose);
		btnSAVE.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Writes all five colours and the font size, whether or not they changed, then
				// closes.
				GlobalRepository.getInstance().setBackgroundColor(context, colorSettings[0]);
				GlobalRepository.getInstance().setSmemoColor(context, colorSettings[1]);
				GlobalRepository.getInstance().setDmemoColor(context, colorSettings[2]);
				GlobalRepository.getInstance().setCostColor(context, colorSettings[3]);
				GlobalRepository.getInstance().setKmColor(context, colorSettings[4]);
				GlobalRepository.getInstance().setSmemoFontSize(context, fontSize);
				
				dismiss();
			}
		});
		
		Button btnBackground = (Button) findViewById(R.id.btnLVBackground);
		btnBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(0);
			}
		});

		Button btnSMemo = (Button) findViewById(R.id.btnLVSMemo);
		btnSMemo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(1);
			}
		});

		Button btnDMemo = (Button) findViewById(R.id.btnLVDMemo);
		btnDMemo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(2);
			}
		});

		Button btnCost = (Button) findViewById(R.id.btnLVCost);
		btnCost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(3);
			}
		});

		Button btnKm = (Button) findViewById(R.id.btnLVKM);
		btnKm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(4);
			}
		});
        
		// 미리보기 창 초기화하기
		LinearLayout lV = (LinearLayout) findViewById(R.id.llLVBackgroun);
		lV.setBackgroundColor(colorSettings[0]);

		TextView sMemolView = (TextView) findViewById(R.id.tvLVSMemo);
		sMemolView.setTextColor(colorSettings[1]);
		sMemolView.setTextSize(fontSize);

		TextView dMemolView = (TextView) findViewById(R.id.tvLVDMemo);
		dMemolView.setTextColor(colorSettings[2]);

		TextView costView = (TextView) findViewById(R.id.tvLVCost);
		costView.setTextColor(colorSettings[3]);

		TextView kmView = (TextView) findViewById(R.id.tvLVKm);
		kmView.setTextColor(colorSettings[4]);
		
		// Highlights the slot in selectedIndex, the background slot when the dialog first opens.
		selectTab(selectedIndex);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// A size loaded from the repository may lie outside 15 to 40 until the first key press
		// clamps it.
		final int MAX_FONTSIZE = 40;
		final int MIN_FONTSIZE = 15;

		boolean				processed = true;
		TextView       sMemolView = (TextView) findViewById(R.id.tvLVSMemo);
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:    // 볼륨+
			// Steps of 2 clamped to the top bound, e.g. 39 becomes 40 rather than 41.
			fontSize += 2;
			if (fontSize > MAX_FONTSIZE)
				fontSize = MAX_FONTSIZE;
			
			sMemolView.setTextSize(fontSize);
			Log.e("폰트크기", "" + fontSize);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN: // 볼륨-
			// E.g. 16 becomes 15 rather than 14.
			fontSize -= 2;
			if (fontSize < MIN_FONTSIZE)
				fontSize = MIN_FONTSIZE;
			
			sMemolView.setTextSize(fontSize);
			Log.e("폰트크기", "" + fontSize);
			break;
		default:
			// Every key is reported as handled, whatever the default handling returns.
			super.onKeyDown(keyCode, msg);
			break;
		}
	    
		return processed;		
	}
}
