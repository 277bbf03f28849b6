/*
 * Shows one dispatched order in a dialog that appears over the lock screen and keeps the screen
 * on. From it the driver can call the center or the customer, open a map of rider and customer
 * positions, send a completion report, close, or cancel the order while a countdown runs. Buttons
 * and volume keys route into the same private helpers, and buttonClickListener picks the helper by
 * view id. A report runs through showCompleteReport, then submitReport, then retryReport, which
 * checks the static reportSent flag every 2 s and resends until the flag is set or four sends have
 * failed.
 */
package com.cyvazo.gumione;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dispatch.socket.DispatchClient;
import app.log.DebugLog;
import app.log.ThousandsTextWatcher;
import app.packet.OrderDetail;
import com.cyvazo.tools.FormatUtils;
import com.cyvazo.tools.ProgressDialogHelper;
import com.cyvazo.tools.SimpleDialog;
import com.cyvazo.tools.ToastUtils;
import com.cyvazo.tools.VibrationHelper;

public class OrderInfoDialog extends AlertDialog
{
	private Context context;

	Button cancelButton; 
	TextView guestNameView; 
	
	private OrderDetail order = null;

	/**
	 * Seconds left before the cancel button hides. The value is loaded from the repository's order
	 * cancel time, and tickCountdown lowers it by one per timer tick, never below 0.
	 */
	protected int countdownSeconds = 0;
	protected VibrationHelper vibrationHelper = null;

	// 취소 버튼 표시 시간 카운트다운 타이머
	protected OrderCountdownTimer countdownTimer = null;
	
	// 카운트 다운 가동여부
	boolean countdownActive = false;
	
	protected DispatchClient orderService = null;
	protected GlobalRepository appManager = null;

	/**
	 * Only countDown == 1 starts the cancel countdown in onCreate, and any other value hides the
	 * cancel button. The countdown length comes from the repository, not from this parameter.
	 */
	public OrderInfoDialog(Context context, OrderDetail order, int countDown)
	{
		super(context);
		this.context = context;
		this.order = order;
		countdownSeconds = GlobalRepository.getInstance().getOrderCancelTime();

		appManager = GlobalRepository.getInstance();
		orderService = appManager.getDispatchClient();
 
		progressDialog = new ProgressDialogHelper();
		if(countDown == 1) countdownActive = true;
	}

	private void close() {
		dismiss();
	}
	
	protected ProgressDialogHelper progressDialog = null;

	@SuppressLint("MissingPermission")
	private void callNumber(final String target, final String number) 
	{
		// States above 3 block calls to the customer, which matches onCreate hiding the customer
		// number for those states. Calls to the center still go through.
		if(order.getState() > 3 && target.equals("고객")) {
			ToastUtils.showToastIfContext(context, "고객에게 통화할 수 없습니다.");
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		alert.setTitle(target + " 통화연결");
		alert.setMessage("전화번호 : " + FormatUtils.formatPhoneNumber(number));
		alert.setCancelable(false);
		alert.setIcon(R.drawable.icon);

		alert.setPositiveButton("전화걸기", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichbutton) {
				Uri uri = Uri.parse("tel:" + number);
				Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
				context.startActivity(callIntent);
			}
		});

		alert.setNegativeButton("닫기", null);

		// The call starts right away with ACTION_CALL after the toast, with no confirmation.
		// Tapping a shown number goes through confirmCall instead, which waits for the positive
		// button.
		ToastUtils.showToastIfContext(context, target+"전화  "+number+"으로 전화를 걸고 있습니다.");
      Uri uri = Uri.parse("tel:" + number);
      Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
      context.startActivity(callIntent);
      
	}
	
	/**
	 * Asks before dialing. The ACTION_CALL intent and its toast run only when the positive button
	 * is tapped, and the dialog can't be dismissed by tapping outside it because it isn't
	 * cancelable.
	 */
	private void confirmCall(final String target, final String number) 
	{

		AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		alert.setTitle(target + " 통화연결");
		alert.setMessage("전화번호 : " + FormatUtils.formatPhoneNumber(number));
		alert.setCancelable(false);
		alert.setIcon(R.drawable.icon);

		alert.setPositiveButton("전화걸기", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichbutton) {
				Uri uri = Uri.parse("tel:" + number);
				Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
				context.startActivity(callIntent);
				ToastUtils.showToastIfContext(context, target+"전화  "+number+"으로 전화를 걸고 있습니다.");
		}
		});

		alert.setNegativeButton("닫기", null);

		AlertDialog callDialog = alert.create();
		callDialog.show();
	}
	
	private void showCompleteReport() 
	{
		// States above 3 count as already reported, so no report dialog opens.
		if (order.getState() > 3) {
			ToastUtils.showToastIfContext(context, "이미 완료보고 되었습니다.");
			return;
		}

		// Dismisses an earlier report dialog first, so repeated opening, for example by several
		// volume-down presses, doesn't stack dialogs.
		if (reportDialog != null) { 
			reportDialog.dismiss();
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		alert.setCancelable(false);

		View view = View.inflate(context, R.layout.dialog_myorder_complete_report, null);
		alert.setView(view);
		
		LinearLayout rLayout = (LinearLayout)view.findViewById(R.id.ll_complete_report);
		// Price and destination fields are shown only for orders tagged "1", the same tag that
		// submitReport checks before it requires them.
		rLayout.setVisibility(order.getTag().equals("1")?View.VISIBLE:View.GONE);

		final EditText destinationEdit = (EditText) view.findViewById(R.id.et_destination);
		// Prefills the destination with the active queue's display text, which the driver can
		// edit.
		destinationEdit.setText(GlobalRepository.getInstance().getController().getActiveQueue().getDisplayText());
		
		final EditText allPriceEdit = (EditText) view.findViewById(R.id.et_all_price);
		allPriceEdit.addTextChangedListener(new ThousandsTextWatcher(allPriceEdit));
		
		final EditText afterPriceEdit = (EditText) view.findViewById(R.id.et_after_price);
		afterPriceEdit.addTextChangedListener(new ThousandsTextWatcher(afterPriceEdit));

		Button goButton = (Button) view.findViewById(R.id.myOrderGO);
		goButton.setText("보고");
		goButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				progressDialog.show(context, "완료보고", "잠시만 기다려 주십시오.");

				// reportSent is static and shared across instances, so it is cleared before each
				// report to stop an earlier success from ending this report's retry loop.
				// Resetting retryCount restarts the four-send budget.
				reportSent = false;
				retryCount = 0;

				final String destination = destinationEdit.getText().toString().trim();
				// Strips minus signs and the thousands separators the watcher adds. For example,
				// "12,000" becomes "12000".
				final String allPrice = allPriceEdit.getText().toString().trim().replace("-", "").replace(",", "");
				final String afterPrice = afterPriceEdit.getText().toString().trim().replace("-", "").replace(",", "");

				// 빈 요금은 "0"으로 보낸다.
				final String allPriceOrZero = allPrice.equals("") ? "0" : allPrice;
				final String afterPriceOrZero = afterPrice.equals("") ? "0" : afterPrice;

				submitReport(allPriceOrZero, afterPriceOrZero, destination);
				
			}

		});

		Button cancelReportButton = (Button) view.findViewById(R.id.myOrderCancel);
		cancelReportButton.setText("닫기");
		cancelReportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing only hides the report dialog; the order dialog stays open.
				canReport = true;
				reportDialog.dismiss();
			}

		});

		reportDialog = alert.create();
		reportDialog.show();
		WindowManager.LayoutParams lp = reportDialog.getWindow().getAttributes(); 
		reportDialog.getWindow().setAttributes(lp); 

	}

	boolean canReport = true;
	AlertDialog reportDialog;
	int retryCount = 0;

	/**
	 * The value outlives any one dialog. In retryReport's delayed check, true means the send
	 * succeeded.
	 */
	public static boolean reportSent = false;
	private void openRiderMap() 
	{
		if(order == null) return;
		// 기사위치가 들어 있나?
		PointInfo currRiderPosition = GlobalRepository.getInstance().getController().getActiveQueue();
		int currLat = currRiderPosition.getLatitude();
		int currLng = currRiderPosition.getLongitude();
		
		DebugLog.logError("기사위치:"+currLat+","+currLng);
		
		// 고객위치가 들어 있나?
		int latitude = order.getLatitude();
		int longitude = order.getLongitude();
		DebugLog.logError("고객위치:"+latitude+","+longitude);
		
		// A zero in either coordinate counts as missing; for example, rider (0, 127) counts as no
		// rider. The toast shows only when both the rider and the customer are missing. If only
		// the customer is missing, the map still opens with the customer's values.
		if( (currLat == 0 || currLng == 0) && (latitude == 0 || longitude == 0)){
			ToastUtils.showToastIfContext(context, "오더에 고객 위치가 포함되어 있지 않습니다.");
		}else{
			Intent intent = new Intent(context, Fragment.class);

			if( currLat != 0 && currLng != 0 ){
				intent.putExtra("rider", true);
				intent.putExtra("riderLatitude", currLat);
				intent.putExtra("riderLongitude", currLng);
			}else{
				intent.putExtra("rider", false);
			}
			
			intent.putExtra("customer", true);
			intent.putExtra("customerLatitude", order.getLatitude());
			intent.putExtra("customerLongitude", order.getLongitude());
			
			// The rider flag is true only when both rider coordinates are nonzero, and only then
			// are the rider values added. Customer values are always added.
			Intent mapIntent = new Intent(context, RiderMapActivity.class );
			if( currLat != 0 && currLng != 0 ){
				mapIntent.putExtra("rider", true);
				mapIntent.putExtra("riderLatitude", currLat);
				mapIntent.putExtra("riderLongitude", currLng);
			}else{
				mapIntent.putExtra("rider", false);
			}
			mapIntent.putExtra("customer", true);
			mapIntent.putExtra("customerLatitude", order.getLatitude());
			mapIntent.putExtra("customerLongitude", order.getLongitude());
			context.startActivity(mapIntent);
		}
	}

	View.OnClickListener buttonClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			int id = v.getId();
			
			switch(id){
				case R.id.btnOrder1:
					callNumber("고객", order.getGuestPhone());
					break;
				case R.id.btnOrder2:
					callNumber("센터", order.getPhoneNumber());
					break;
				case R.id.btnOrder3:
					showCompleteReport();
					break;
				case R.id.btnOrder4:
					openRiderMap();
					break;
				case R.id.btnOrder5:
					// Stops the countdown before closing so its onFinish no longer changes the
					// cancel button after the dialog is gone.
					if(countdownTimer != null) countdownTimer.cancel();
					OrderHistoryListActivity.getInstance().deleteAllHistory();
					close();
					break;
				case R.id.btnCancel:
					// Sends cancel code 2 through the dispatch client and clears Constants.flagM,
					// then does the same cleanup as the close button.
					orderService.cancelOrder(2);
					Constants.flagM = false;
					
					if(countdownTimer != null) countdownTimer.cancel();
					OrderHistoryListActivity.getInstance().deleteAllHistory();
					
					close();
					break;
			}
		}
	};

	@Override
    public void onBackPressed() {
		close();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderinfo);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Lets the dialog show over the lock screen and keeps the screen on while it is visible.
		getWindow().addFlags(
				  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		new IntentFilter(Intent.ACTION_SCREEN_OFF);
		vibrationHelper = GlobalRepository.getInstance().getVibrationHelper();

		Button btnOrder1 = (Button)findViewById(R.id.btnOrder1);	//고객전화
		Button btnOrder2 = (Button)findViewById(R.id.btnOrder2);	//센터전화
		Button btnOrder3 = (Button)findViewById(R.id.btnOrder3);	//완료보고
		Button btnOrder4 = (Button)findViewById(R.id.btnOrder4);	//지도표시
		Button btnOrder5 = (Button)findViewById(R.id.btnOrder5);	//종료
				
		cancelButton	 = (Button)findViewById(R.id.btnCancel);	//오더취소
		
		btnOrder4.setVisibility(View.VISIBLE);
		
		btnOrder1.setOnClickListener(buttonClickListener);
		btnOrder2.setOnClickListener(buttonClickListener);
		btnOrder3.setOnClickListener(buttonClickListener);
		btnOrder4.setOnClickListener(buttonClickListener);
		btnOrder5.setOnClickListener(buttonClickListener);
		
		cancelButton.setOnClickListener(buttonClickListener);

		TextView tvOfficeName = (TextView)findViewById(R.id.tvOfficeName);
		TextView tvOfficeTel = (TextView)findViewById(R.id.tvOfficeTel);

		guestNameView = (TextView)findViewById(R.id.tvGuestName);
		TextView tvGuestTel = (TextView)findViewById(R.id.tvGuestTel);
		TextView tvDetailOrder = (TextView)findViewById(R.id.tvOrderDetail);
		TextView tvGuestNumber = (TextView)findViewById(R.id.tvGuestTel4);
		
		Log.e("OrderInfo","mCurrentOrder:"+order.getState());
		
		if (order != null) 
		{
			tvOfficeName.setText(order.getCompany());
			guestNameView.setText(order.getCabaFlag() ? "픽업고객" : order.getCustomerMemo());
			tvOfficeTel.setText(PhoneNumberUtils.formatNumber(order.getPhoneNumber()));		
			// The customer's number is shown only below state 4. The later check after the
			// listeners hides it again for the same states.
			if(order.getState() < 4) {
				tvGuestTel.setText(PhoneNumberUtils.formatNumber(order.getGuestPhone()));
			} else {
				tvGuestTel.setVisibility(View.GONE);
			}
			order.buildListHtml(order.getState());
			tvDetailOrder.setText(Html.fromHtml(order.buildListHtml(order.getState())));
			tvGuestNumber.setText("고객번호 : " + order.getTel4());

		} else 
		{
			tvOfficeName.setText("정보없슴");
			guestNameView.setText("센터문의");
			tvOfficeTel.setText("000-0000-0000");
			tvGuestTel.setText("000-0000-0000");
			tvDetailOrder.setText("죄송합니다.\n오더정보를 정상적으로\n내려받지 못했습니다.\n센터로 문의하십시요.");
		}

		btnOrder1.setText( order.getCabaFlag() ? "기사전화(볼륨업)" : "고객전화(볼륨업)");

		tvOfficeTel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String calledNum = order.getPhoneNumber();
				confirmCall("센터", calledNum);
			}

		});

		// Tapping either number goes through confirmCall. The buttons and the volume-up key use
		// callNumber, which dials at once.
		tvGuestTel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String calledNum = order.getGuestPhone();
				confirmCall("고객", calledNum);
			}

		});
		
		if(order.getState() > 3) {
			tvGuestTel.setVisibility(View.GONE);
		}
		
		// 취소 버튼 표시 시간 카운트다운 
		if(countdownActive) {
			// Runs for countdownSeconds * 1000 ms with a tick each second. For example, 30 s gives
			// about 30 ticks before onFinish hides the cancel button.
			countdownTimer = new OrderCountdownTimer(countdownSeconds * 1000, 1000); 
			countdownTimer.start();
			cancelButton.setEnabled(true);
		} else {
			cancelButton.setVisibility(View.GONE);
		}
	}


	// 종료 시 취소 버튼을 숨기는 카운트다운 타이머
	protected class OrderCountdownTimer extends CountDownTimer {

		public OrderCountdownTimer(long millisInFuture, long countDownInterval)
			{super(millisInFuture, countDownInterval);}

		public void onFinish() {
			cancelButton.setVisibility(View.GONE);
			
		}

		/**
		 * Each tick clears countdownActive and lowers the seconds by one. If a tick throws, the
		 * timer is cancelled, so onFinish is not reached.
		 */
		public void onTick(long millisUntilFinished) {
			try {
				countdownActive = false;
				tickCountdown();
			}
			catch (Exception e) {
				cancel();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Volume-up dials the customer and volume-down opens the report. Returning true consumes
		// the key, so the volume doesn't change.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			callNumber("고객", order.getGuestPhone());
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			showCompleteReport();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart()
	{
		// Refreshes the guest label on each start. It shows the pickup label when getCabaFlag() is
		// true and the customer memo otherwise.
		guestNameView.setText(order.getCabaFlag() ? "픽업고객" : order.getCustomerMemo());
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Returns whether seconds remain after the decrement, clamped at 0. For example, 2 gives 1 and
	 * true, 1 gives 0 and false, and 0 stays 0 and returns false. OrderCountdownTimer ignores the
	 * result.
	 */
	public boolean tickCountdown() {
		countdownSeconds--;
		if (countdownSeconds < 0)
			countdownSeconds = 0;
		if (countdownSeconds <= 0)
			return false;
		else
			return true;
	}
	
	void submitReport(String allPrice, String afterPrice, String destination) 
	{
		// Orders tagged "1" need a nonzero total and a destination. A "0" total also catches an
		// empty field, because the go button turns empty into "0". Other orders send zeros and an
		// empty destination.
		if (order.getTag().equals("1")) 
		{
			if (allPrice.equals("0") ) {
				showNotice("총요금을 입력해 주세요.");
				// A rejected input dismisses the progress dialog and returns before retryReport,
				// so no retry is scheduled.
				progressDialog.dismiss();
				return;
			}

			if (destination.equals("") ) {
				showNotice("도착지를 입력해 주세요.");
				progressDialog.dismiss();
				return;
			}
			GlobalRepository.getInstance().getDispatchClient().sendReport(order.getOrderId(), allPrice, afterPrice, destination);
		} 
		else 
		{
			GlobalRepository.getInstance().getDispatchClient().sendReport(order.getOrderId(), "0", "0", "");
		}
		// Schedules the 2 s result check. Each resend made by that check comes back through here
		// and raises retryCount.
		retryReport(destination, allPrice, afterPrice);
	}
	
	void showNotice(String message) 
	{
		// Shows the message with a click listener that does nothing, so the notice only needs to
		// be acknowledged.
		SimpleDialog sd = new SimpleDialog(context);
		sd.setClickListener(new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {} 
		});
		sd.show(message, "알림");
	}
	
	// 2초 후 전송 결과를 확인하고, 실패하면 최대 3번까지 다시 보낸다.
	void retryReport(final String destination, final String allPrice, final String afterPrice) { 
		// retryCount goes to 1, 2, 3 and 4 on the four sends (the first and three retries), with a
		// check 2 s after each. The fourth failed check comes back here, and this branch gives up.
		// That makes about 8 s before the error notice.
		if(retryCount >= 4) {
			retryCount = 0;
			progressDialog.dismiss();
			showNotice("네트워크 오류로 완료보고를 전송하지 못했습니다.\n네트워크를 확인하고 다시 시도해 주세요.");
			return;
		}
		
		retryCount++;
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() { 
				// On success the order is set to null and both dialogs close, which ends this
				// dialog.
				if(reportSent) {
					progressDialog.dismiss();
					reportDialog.dismiss();
					order = null;
					close();
				} else if (retryCount < 4) {
					// Resends the same values while fewer than four sends have gone out.
					submitReport(allPrice, afterPrice, destination);
				} else {
					// retryCount is 4 here, so retryReport takes its give-up branch.
					retryReport(destination, allPrice, afterPrice);
				}
			}
		}, 2000);
	}
}
