package com.cyvazo.gumione;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.log.DebugLog;
import app.packet.OrderDetail;

/**
 * Second confirm step of a server-assigned order, opened on MainTabActivity message 22 after the
 * first step (Confirm1Service, messages 8/10) was accepted. '예' sends 9 (confirm step 2), '아니오'
 * or Back sends 11 (re-process step 2); either closes the screen. Uses the first step's layout.
 */
public class ConfirmOrder2Activity extends Activity {
	/**
	 * Set on the first answer, so a second tap, or Back after a tap, sends nothing more.
	 */
	protected boolean answered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_order);

		OrderDetail od = RequestInfo.getInstance().getAssignedOrder();
		// Without an assigned order the screen closes without sending 9 or 11.
		if (od == null) {
			DebugLog.logError("Order not found.");
			finish();
			return;
		}

		((TextView) findViewById(R.id.TextOrderType)).setText(od.getDispatchStatus());
		((TextView) findViewById(R.id.TextPos1)).setText(od.getDeparture());
		// This step shows no countdown, so the layout's seconds text is hidden.
		findViewById(R.id.TextSeconds).setVisibility(View.GONE);

		((Button) findViewById(R.id.ButtonGo)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(9);
			}
		});
		((Button) findViewById(R.id.ButtonCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(11);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back counts as '아니오' and sends 11 rather than just closing.
		answer(11);
	}

	protected void answer(int command) {
		if (answered)
			return;
		answered = true;

		// Goes to every registered handler. With none registered the answer is dropped and the
		// screen still closes.
		MainTabSingleton.getInstance().sendCommand(command);
		finish();
	}
}
