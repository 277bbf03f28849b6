/*
 * Shows a full-screen overlay for the order held by RequestInfo's assigned order and asks the
 * driver to accept it or let it go within a countdown. showOverlay fills in the pickup place and
 * dispatch type, starts a one-second OrderCountDownTimer and may speak the order aloud. Acceptance
 * sends command 8 to MainTabSingleton, while refusal or the timer running out sends command 10,
 * and each path then stops the service. The overlay, timer and speech engine are fields that
 * onDestroy releases. The service also puts itself in front of the default uncaught-exception
 * handler while it lives.
 */
package com.cyvazo.gumione;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import app.log.DebugLog;
import app.packet.OrderDetail;

import com.cyvazo.tools.VibrationHelper;

import java.util.Locale;

/***************************************************************************************
 * 오더 알림창 컨트롤러
 * 
 * 사용자가 알림창을 선택함에 따라 적절한 반응 실행
 ***************************************************************************************/

public class Confirm1Service extends Service implements Thread.UncaughtExceptionHandler
{

	protected OrderCountDownTimer countDownTimer = null; // 카운트 다운
	/**
	 * Also the live count: tickCountdown lowers it once per tick, and onGoClicked only sends
	 * acceptance while it is above zero.
	 */
	protected int countdownSeconds = 12; // 카운트 다운 초기값
	protected VibrationHelper vibrationHelper = null; // 진동 헬퍼
	protected int orderNumber = 0; // 오더 번호
	protected String pickupPosition = ""; // 픽업지명

	private TextToSpeech tts;
	private Context context;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		context = this;

		// The previous handler is kept so uncaughtException can pass crashes on to it and
		// onDestroy can put it back.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void onDestroy()
	{
		if (windowManager != null && overlayView != null)
		{
			windowManager.removeView(overlayView);
		}
		// A service that stops before the countdown ends (no assigned order) must not send the
		// timeout's cancel later.
		if (countDownTimer != null)
			countDownTimer.cancel();
		if (tts != null)
			tts.shutdown();
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		// The overlay is built only on the first start; a later start command for the running
		// service keeps the same view and timer.
		if (overlayView == null)
			showOverlay();
		
		if (intent != null)
			handleIntent(intent);
		else
			stopSelf();
		
		// With START_NOT_STICKY the system does not recreate the service after killing it, so a
		// lost overlay is not shown again with a null intent.
		return Service.START_NOT_STICKY;
	}

	/************************************************************************************
	 * Receive request for the status.
	 * 
	 * @param intent
	 ************************************************************************************/
	
	private void handleIntent(Intent intent)
	{
	}

	private WindowManager windowManager;
	private LayoutParams layoutParams;
	protected View overlayView;
	private Thread.UncaughtExceptionHandler defaultHandler;

	//////////////////////////////////////////////////////////////////////////////////
	// 알림창 보여주기
	//////////////////////////////////////////////////////////////////////////////////

	private void showOverlay()
	{
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		windowManager.getDefaultDisplay().getWidth();

		// The view covers the whole screen, while FLAG_NOT_FOCUSABLE leaves key input to the
		// window underneath; the overlay window type depends on the API level.
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ERROR,
				LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		overlayView = inflater.inflate(R.layout.confirm_order, null);

		vibrationHelper = GlobalRepository.getInstance().getVibrationHelper(); // 진동핸들 초기화

		OrderDetail od = RequestInfo.getInstance().getAssignedOrder();

		TextView tvOrderType = (TextView) overlayView.findViewById(R.id.TextOrderType);
		TextView tvOrderDesc = (TextView) overlayView.findViewById(R.id.TextPos1);

		Button btnGo = (Button) this.overlayView.findViewById(R.id.ButtonGo);
		if (btnGo != null)
		{
			btnGo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onGoClicked();
				}
			});
		}

		Button btnCancel = (Button) this.overlayView.findViewById(R.id.ButtonCancel);
		if (btnCancel != null)
		{
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onCancelClicked();
				}
			});
		}

		// Twelve seconds at one-second steps; the timer runs alongside tickCountdown's own count
		// of the remaining seconds.
		countDownTimer = new OrderCountDownTimer(this.countdownSeconds * 1000, 1000); // 카운트다운 설정
		
		if (countDownTimer != null)
			countDownTimer.start(); // 카운트다운 시작

		if (od != null)
		{
			orderNumber = od.getOrderId();
			pickupPosition = od.getDeparture();
			
			// Example: "역앞[A]" has length 5, '[' at 2 and ']' at 4, so the tag ends the text and
			// spans 2 < 3 positions and the text becomes "역앞"; "역앞[AB]" spans 3 and is kept whole.
			int length = pickupPosition.length();
			int openBracket = pickupPosition.indexOf("[");
			int closeBracket = pickupPosition.indexOf("]");
			
			// 끝에 붙은 짧은 괄호 표기는 잘라낸다.
			if(closeBracket == (length - 1) && ( (closeBracket - openBracket) < 3))
			{
				pickupPosition = pickupPosition.substring(0, openBracket);
			}

			tvOrderDesc.setText(pickupPosition);
			
			tvOrderType.setText(od.getDispatchStatus());
			
			// Every Unicode separator (\p{Z}) is removed so that spacing does not affect the
			// comparison with "수동배차"; any other type is spoken aloud.
			String otype = od.getDispatchStatus().replaceAll("\\p{Z}", "");
			DebugLog.logError("배차오더유형:" + otype);
			
			if (otype.equals("수동배차") == false)
			{
				speakOrderType(otype); // 음성 안내
			}
		}
		else // 오더가 없고 알림창을 띄우려고 했다면 문제가 있다는 의미이므로
		{
			DebugLog.logError("Order not found.");
			
			stopSelf();
		}

		windowManager.addView(this.overlayView, layoutParams);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// 알림창 '예' 버튼 눌렸을 때
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	public void onGoClicked()
	{
		this.overlayView.findViewById(R.id.ButtonGo).setEnabled(false);
		this.overlayView.findViewById(R.id.ButtonCancel).setEnabled(false);
		
		this.countDownTimer.cancel();

		// The count falls to zero on the timeout path, so acceptance is sent only while time is
		// left.
		if (this.countdownSeconds > 0)
			MainTabSingleton.getInstance().sendCommand(8);
		
		stopSelf();
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// 알림창 - 카운트 다운 핸들러
	//////////////////////////////////////////////////////////////////////////////////
	
	protected class OrderCountDownTimer extends CountDownTimer
	{
		public OrderCountDownTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish()
		{
			// Running out of time is handled like pressing the refuse button, so command 10 is
			// sent.
			onCancelClicked();
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			try
			{
				tickCountdown();
			}
			catch (Exception ex)
			{
				// Any error during a tick stops this timer, so its later callbacks are not
				// delivered.
				cancel();
			}
		}
	}

	public boolean tickCountdown()
	{
		// Example: starting from 12, the first tick makes 11 and the screen shows 10, one less
		// than the stored count.
		this.countdownSeconds--; // 카운트다운 1감소

		if (this.countdownSeconds < 0)
			this.countdownSeconds = 0;
		
		if (this.vibrationHelper != null)
			this.vibrationHelper.vibrateByPreference(); // 진동
		
		if (this.countdownSeconds > 0)
		{
			TextView textView = (TextView) this.overlayView.findViewById(R.id.TextSeconds);
			textView.setText(String.valueOf(this.countdownSeconds - 1));// 카운트다운 글씨 표시
		}

		// At a count of 1 the screen reads 0 and accepting is no longer possible, so the order can
		// only end by refusal or timeout.
		if (this.countdownSeconds == 1)
		{
			((Button)this.overlayView.findViewById(R.id.ButtonGo)).setEnabled(false);
		}

		// Returns true while seconds remain and false once the count reaches zero.
		if (this.countdownSeconds <= 0)
		{
			return false;
		}

		return true;
	}

	/*********************************************************************************
	 * 알림창 '아니오' 버튼 눌렸을 때
	 *********************************************************************************/
	
	public void onCancelClicked()
	{
		this.overlayView.findViewById(R.id.ButtonGo).setEnabled(false);
		this.overlayView.findViewById(R.id.ButtonCancel).setEnabled(false);

		this.countDownTimer.cancel();
		
		// Command 10 reports that the driver refused the order or let it time out; the buttons are
		// disabled first so that a second press cannot send it again.
		MainTabSingleton.getInstance().sendCommand(10);

		stopSelf();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		try
		{
			ex.printStackTrace();
			// The exception is printed, then passed on to the handler saved in onCreate; any error
			// thrown while doing this is ignored.
			defaultHandler.uncaughtException(thread, ex);
		}
		catch (Exception e)
		{
		}
	}

	/*********************************************************************************
	 * 한국어 음성변환
	 *********************************************************************************/
	
	private void speakOrderType(final String orderType)
	{
		// The broadcast setting is checked on a background thread, and the engine is stored in tts
		// so onDestroy can shut it down.
		new Thread(new Runnable()  
		{
			@Override
			public void run()
			{
				try
				{
					// Speaks only while assignBroadcasting (서버 배차 알림) is on. The text is the order type
					// followed by pickupPosition, after its bracket tag has been trimmed.
					if (GlobalRepository.getInstance().getController().isAssignBroadcasting())
					{
						tts = new TextToSpeech(context, new TextToSpeech.OnInitListener()
						{
							@Override
							public void onInit(int status)
							{
								if (status != TextToSpeech.ERROR)
								{
									tts.setLanguage(Locale.KOREA);
									// QUEUE_FLUSH drops any speech still waiting, so only this
									// announcement is heard.
									tts.speak(orderType + " 오더입니다." + pickupPosition, TextToSpeech.QUEUE_FLUSH, null);
								}
							}
						});
					}
				}
				catch (Exception e)
				{
				}
			}
		}).start();
	}
}
