package com.cyvazo.gumione;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.log.AgreementDialog;
import app.log.DebugLog;
import app.adapter.MoneyAdapter;
import app.adapter.TextAdapter;
import app.model.TextStatus;
import app.model.Status;
import app.dispatch.socket.DispatchClient;
import app.packet.PacketRegisterCabaOrder;

import com.cyvazo.tools.ToastUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/***********************************************************************************************
 * 픽업지원 요청 화면
 ***********************************************************************************************/

public class CabaActivity extends BaseActivity
{
	private TextAdapter ta = null;
	private MoneyAdapter ma = null;
	private ListView lvSelect = null;
	private ListView lvMoney = null;

	private DecimalFormat decimalFormat = new DecimalFormat("###,###");

	protected GlobalRepository app = null;
	protected PlaybackState lc = null;
	protected DispatchClient ac = null;

	protected com.cyvazo.tools.ProgressDialogHelper pH = null;

	int	cnt = 0;
	boolean isFirst = true;

	Context context;

	EditText etStart;		// 출발지
	EditText etEnd;			// 도착지
	Button btnCost;
	TextView tvMyAddress;

	private int defaultCost = 0;
	private String moveText = "없음";
	private String locateText = "전체";
	private int times = 0;

	/************************************************************************************
	 * 사용자 현재 주소 알림
	 * Runs on a worker thread (the geocoder may ask the network); the text is set on the UI thread.
	 ************************************************************************************/

	private void getAddress()
	{
		Geocoder gc = new Geocoder(this);
		List<Address> Geolocation = null;

		try
		{
			final double lat = com.cyvazo.tools.LocationTracker.getInstance().getLatitude();
			final double lng = com.cyvazo.tools.LocationTracker.getInstance().getLongitude();
			Geolocation = gc.getFromLocation(lat, lng, 10);
		}
		catch (IOException e)
		{
			DebugLog.logError("입출력 오류 - 서버에서 주소변환시 에러발생");
			Geolocation = null;
		}

		PointInfo pi = lc.getActiveQueue();

		if (Geolocation != null)
		{
			for (int count = 0; count < Geolocation.size(); count++)
			{
				if (Geolocation.size() == 0)
				{
					runOnUiThread(() -> tvMyAddress.setText(pi.getDisplayText()));
				}
				else
				{
					Address lAddr = Geolocation.get(0);
					String address = lAddr.getAddressLine(0);
					address = address.replace("대한민국", "");
					final String shown = address;
					runOnUiThread(() -> tvMyAddress.setText(shown));
				}
				return;
			}
		}
		runOnUiThread(() -> tvMyAddress.setText(pi.getDisplayText()));
	}

	/************************************************************************************
	 * 픽업지원 요청 다이얼로그 화면
	 ************************************************************************************/

	private void showSendDialog()
	{
		LayoutInflater difference = LayoutInflater.from(this);
		View dialogView = difference.inflate(R.layout.caba_location,
				null);

		EditText dlgStart = (EditText) dialogView.findViewById(R.id.caba_location_start);
		dlgStart.setText(etStart.getText().toString());

		EditText dlgEnd = (EditText) dialogView.findViewById(R.id.caba_location_end);
		dlgEnd.setText(etEnd.getText().toString());

		EditText dlgLocate = (EditText) dialogView.findViewById(R.id.caba_locate);
		dlgLocate.setText(btnLocate.getText().toString());

		EditText dlgCash = (EditText) dialogView.findViewById(R.id.caba_cost);
		dlgCash.setText(btnCost.getText().toString());

		EditText dlgMove = (EditText) dialogView.findViewById(R.id.caba_move);
		dlgMove.setText(btnMove.getText().toString());

		AlertDialog.Builder ad = new AlertDialog.Builder(this, 5);
		ad.setIcon(R.drawable.icon).setTitle("픽업지원 요청").setView(dialogView)

		  .setPositiveButton("일반픽업", new DialogInterface.OnClickListener()
		  {
			  public void onClick(DialogInterface dialog, int which)
			  {
				  String msg;
				  msg = "";

				  msg += "*" + "\u0004"; // Request Order

				  msg += etStart.getText().toString();
				  msg += "\u0004";

				  msg += etEnd.getText().toString();
				  msg += "\u0006";

				  msg += btnMove.getText().toString().replace("없음", "");
				  msg += "\u0004";

				  msg += btnCost.getText().toString().replace("원", "").replace(",", "");
				  msg += "\u0004";

				  msg += times;

				  sendRequest(msg);
			  }
		  })

		  .setNeutralButton("예약픽업", new DialogInterface.OnClickListener()
		  {
			  public void onClick(DialogInterface dialog, int which)
			  {
				  String msg = "";

				  msg += "$" + "\u0004"; // Reserve order

				  msg += etStart.getText().toString();
				  msg += "\u0004";

				  msg += etEnd.getText().toString();
				  msg += "\u0006";

				  msg += btnMove.getText().toString().replace("없음", "");
				  msg += "\u0004";

				  msg += btnCost.getText().toString().replace("원", "").replace(",", "");
				  msg += "\u0004";

				  msg += times;
				  sendRequest(msg);
			  }
		  })

		  .setNegativeButton("그냥닫기", new DialogInterface.OnClickListener()
		  {
			  public void onClick(DialogInterface dialog, int which)
			  {

			  }
		  });

		ad.create().show();
	}

	/************************************************************************************
	 * 픽업 취소 확인 다이얼로그
	 ************************************************************************************/

	private void showCabaCancelDialog()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(this, 5);
		ad.setIcon(R.drawable.icon).setTitle("픽업취소").setMessage("픽업요청을[취소]하시겠습니까?")

		.setPositiveButton("등록픽업취소", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					ac.cancelPickup();
				}
			})
		  .setNegativeButton("그냥닫기", new DialogInterface.OnClickListener()
		  {
			  public void onClick(DialogInterface dialog, int which)
			  {
			  }
		  });

		ad.create().show();
	}

	/************************************************************************************
	 * 배차지역 선택
	 ************************************************************************************/

	Button btnLocate;

	private void showLocateDailog()
	{
		if (nDlg != null)
		{
			nDlg.dismiss();
			nDlg = null;
		}

		nDlg = new AgreementDialog(this, R.layout.dialog_locate);
		nDlg.setCancelable(false);
		nDlg.show();

		nDlg.setLeftButtonListener(new DialogInterface.OnClickListener()
				{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		nDlg.setRightButtonListener(new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		List<TextStatus> points = new ArrayList<>();

		int selectedIndex = -1;

		//등록
		String text[] = { "전체", "전주", "익산", "군산", "기타" };

		for (int i = 0; i < text.length; i++)
		{
			TextStatus vo = new TextStatus();
			vo.text = text[i];
			vo.enabled = false;
			points.add(vo);

			if (text[i].equals(locateText))
			{
				selectedIndex = i;
			}
		}

		TextView tvTitle = ((TextView) nDlg.findViewById(R.id.tv_title));
		tvTitle.setTag(locateText); // 현재 선택된 항목 저장해 놓기

		ta = new TextAdapter(this, points);
		ta.updateSelection(selectedIndex, -1, true);

		lvSelect = ((ListView) nDlg.findViewById(R.id.lv_Select));
		lvSelect.requestFocusFromTouch();
		lvSelect.setAdapter(ta);
		lvSelect.setTag(selectedIndex); // 현재 선택된 인덱스 저장해 놓기
		lvSelect.setSelection(-1);
		lvSelect.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
			{
				ta.updateSelection(index, Integer.parseInt(lvSelect.getTag().toString()), true);
				lvSelect.setTag(index); // 현재 선택된 인덱스 저장해 놓기

				// 화면에 표시
				String code = ta.getSelectedText();

                TextView tv = ((TextView) nDlg.findViewById(R.id.tv_title));
                tv.setTag(code);
			}
		});

		Button btnRight = ((Button) nDlg.findViewById(R.id.btn_right));
		btnRight.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				TextView tv = ((TextView) nDlg.findViewById(R.id.tv_title));
				String code = tv.getTag().toString();

				tv.getLineCount();

				times = Integer.parseInt(lvSelect.getTag().toString()); // the confirmed area's index
				locateText = code;
				btnLocate.setText(locateText);
				nDlg.dismiss();
			}
		});
	}

	/************************************************************************************
	 * 이동수단 선택
	 ************************************************************************************/

	Button btnMove;

	private void showMoveDialog()
	{
		if (nDlg != null)
		{
			nDlg.dismiss();
			nDlg = null;
		}

		nDlg = new AgreementDialog(this, R.layout.dialog_move);
		nDlg.setCancelable(false);
		nDlg.show();

		nDlg.setLeftButtonListener(new DialogInterface.OnClickListener()
				{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		nDlg.setRightButtonListener(new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		List<TextStatus> points = new ArrayList<>();

		int selectedIndex = -1;

		//등록
		String text[] = { "없음", "킥보드", "전동휠" };

		for (int i = 0; i < text.length; i++)
		{
			TextStatus vo = new TextStatus();
			vo.text = text[i];
			vo.enabled = false;
			points.add(vo);

			if (text[i].equals(moveText))
			{
				selectedIndex = i;
			}
		}

		TextView tvTitle = ((TextView) nDlg.findViewById(R.id.tv_title));
		tvTitle.setTag(moveText); // 현재 선택된 항목 저장해 놓기

		ta = new TextAdapter(this, points);
		ta.updateSelection(selectedIndex, -1, true);

		lvSelect = ((ListView) nDlg.findViewById(R.id.lv_Select));
		lvSelect.requestFocusFromTouch();
		lvSelect.setAdapter(ta);
		lvSelect.setTag(selectedIndex); // 현재 선택된 인덱스 저장해 놓기
		lvSelect.setSelection(-1);
		lvSelect.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
			{
				ta.updateSelection(index, Integer.parseInt(lvSelect.getTag().toString()), true);
				lvSelect.setTag(index); // 현재 선택된 인덱스 저장해 놓기

				// 화면에 표시
				String code = ta.getSelectedText();
				TextView tv = ((TextView) nDlg.findViewById(R.id.tv_title));
				tv.setTag(code);
			}
		});

		Button btnRight = ((Button) nDlg.findViewById(R.id.btn_right));
		btnRight.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				TextView tv = ((TextView) nDlg.findViewById(R.id.tv_title));
				String code = tv.getTag().toString();

				moveText = code;
				btnMove.setText(moveText);
				nDlg.dismiss();
			}
		});
	}

	/************************************************************************************
	 * 요금 선택화면
	 ************************************************************************************/

	private void showCostDialog()
	{
		if (nDlg != null)
		{
			nDlg.dismiss();
			nDlg = null;
		}

		nDlg = new AgreementDialog(this, R.layout.dialog_pickupcost);
		nDlg.setCancelable(false);
		nDlg.show();

		nDlg.setLeftButtonListener(new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		nDlg.setRightButtonListener(new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		List<Status> points = new ArrayList<>();

		for (int i = 0; i < 21; i++)
		{
			Status vo = new Status();
			vo.value = i * 1000;
			vo.active = false;
			points.add(vo);
		}

		// 선택금액
		TextView tvSetMoney = ((TextView) nDlg.findViewById(R.id.tv_SettingMoney));
		tvSetMoney.setText(decimalFormat.format(defaultCost) + "원");

		// 가산금액
		TextView tvMoney = ((TextView) nDlg.findViewById(R.id.tv_Money));
		tvMoney.setText(decimalFormat.format(defaultCost) + "원");
		tvMoney.setTag(defaultCost);

		ma = new MoneyAdapter(this, points);
		ma.updateSelection(-1, -1, true);

		lvMoney = ((ListView) nDlg.findViewById(R.id.lv_Money));
		lvMoney.requestFocusFromTouch();
		lvMoney.setAdapter(ma);
		lvMoney.setTag(-1); // 현재 선택된 인덱스 저장해 놓기
		lvMoney.setSelection(-1);
		lvMoney.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
			{
				ma.updateSelection(index, Integer.parseInt(lvMoney.getTag().toString()), true);
				lvMoney.setTag(index); // 현재 선택된 인덱스 저장해 놓기

				TextView tvMoney = ((TextView) nDlg.findViewById(R.id.tv_Money));

				int nowPrice = ma.getSelectedAmount();

				tvMoney.setText(decimalFormat.format(nowPrice) + "원");
				tvMoney.setTag(nowPrice);
			}
		});

		Button btnMinus = ((Button) nDlg.findViewById(R.id.btn_MoneyMinus));
		btnMinus.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				TextView tvMoney = ((TextView) nDlg.findViewById(R.id.tv_Money));
				int nowPrice = Integer.parseInt(tvMoney.getTag().toString());

				nowPrice = nowPrice - 1000;
				if (nowPrice < 0)
				{
					return;
				}

				tvMoney.setText(decimalFormat.format(nowPrice) + "원");
				tvMoney.setTag(nowPrice);
				ma.clearSelection();
			}
		});

		Button btnPlus = ((Button) nDlg.findViewById(R.id.btn_MoneyPlus));
		btnPlus.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				TextView tvMoney = ((TextView) nDlg.findViewById(R.id.tv_Money));
				int nowPrice = Integer.parseInt(tvMoney.getTag().toString());

				nowPrice = nowPrice + 1000;
				if (nowPrice > 20000)
				{
					return;
				}

				tvMoney.setText(decimalFormat.format(nowPrice) + "원");
				tvMoney.setTag(nowPrice);
				ma.clearSelection();
			}
		});

		Button btnRight = ((Button) nDlg.findViewById(R.id.btn_right));
		btnRight.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				TextView tvMoney = ((TextView) nDlg.findViewById(R.id.tv_Money));
				int nowPrice = Integer.parseInt(tvMoney.getTag().toString());

				btnCost.setText(decimalFormat.format(nowPrice) + "원");
				defaultCost = nowPrice;
				nDlg.dismiss();
			}
		});
	}

	/************************************************************************************
	 * 현재 위치와 함께 픽업 요청 전송
	 *
	 * @param message
	 ************************************************************************************/

	protected void sendRequest(String message)
	{
		message = message.trim();

		PacketRegisterCabaOrder req = new PacketRegisterCabaOrder();
		req.setOrderId((int) (com.cyvazo.tools.LocationTracker.getInstance().getLatitude() * 1000000));
		req.setCabaId((int)(com.cyvazo.tools.LocationTracker.getInstance().getLongitude() * 1000000));
		req.setText(message);

		ac.sendRaw(req);
		finish();
	}

	/************************************************************************************
	 * Initialize service connections
	 ************************************************************************************/

	public void initServices()
	{
		app = GlobalRepository.getInstance();
		lc = app.getController();
		ac = app.getDispatchClient();

		pH = new com.cyvazo.tools.ProgressDialogHelper();
	}

	/************************************************************************************
	 * Called when the activity is first created.
	 * @param savedInstanceState
	 ************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.caba);

		context = this;

		AppSingleton.getInstance().setScreenId(2180);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Control media and notification volumes.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		initServices();

		tvMyAddress = ((TextView) findViewById(R.id.tv_myAddress));

		etStart = (EditText) findViewById(R.id.etCabaStart);
		etStart.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
			{
				if ((i != 5 || keyevent != null) && (i != 0 || keyevent == null || keyevent.getAction() != 0 ||
						KeyEvent.KEYCODE_ENTER != keyevent.getKeyCode()))
				{
					return false;
				}

				return false;
			}

		});
		etStart.setFocusable(true);
		PointInfo pi = lc.getActiveQueue();
		etStart.setText(pi.getDisplayText());

		if (pi.getDisplayText().length() > 0)
		{
			etStart.setSelection(etStart.length());
		}

		etEnd = ((EditText) findViewById(R.id.etCabaEnd));
		etEnd.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
			{
				if ((i != 5 || keyevent != null) && (i != 0 || keyevent == null || keyevent.getAction() != 0 ||
						KeyEvent.KEYCODE_ENTER != keyevent.getKeyCode()))
				{
					return false;
				}

				return false;
			}

		});

		btnCost = ((Button) findViewById(R.id.btn_Cost));
		btnCost.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// 요금선택
				showCostDialog();
			}
		});
		btnCost.setText(decimalFormat.format(defaultCost) + "원");

        btnMove = ((Button) findViewById(R.id.btn_Move));
        btnLocate = ((Button) findViewById(R.id.btn_Locate));

		btnMove.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// 이동수단 선택
				showMoveDialog();
			}
		});


        btnLocate.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // 배차지역 선택
                showLocateDailog();
            }
        });

		Button btnSend = ((Button) findViewById(R.id.btnCabaSend));
		btnSend.setBackgroundResource(R.drawable.btn_bg_blue);
		btnSend.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// 등록요청
				String start = etStart.getText().toString();
				String end = etEnd.getText().toString();

				if (start.equals(""))
				{
					ToastUtils.showToastIfContext(context, "출발지명을 직접입력 하시고 등록요청하십시요.");
				}
				else if (end.equals(""))
				{
					ToastUtils.showToastIfContext(context, "도착지명을 직접입력 하시고 등록요청하십시요.");
				}
				else
				{
					showSendDialog();
				}
			}
		});

		Button btnCancel = ((Button) findViewById(R.id.btnCabaCancel));
		btnCancel.setBackgroundResource(R.drawable.btn_bg_orange);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				showCabaCancelDialog();
			}
		});

		Button btnClose = ((Button) findViewById(R.id.btnCabaClose));
		btnClose.setBackgroundResource(R.drawable.button_bg_pink);
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				finish();
			}
		});

		// 사용자 주소 알림
		new Thread(this::getAddress).start();
	}

	/************************************************************************************
	 * Called when the activity is destroyed.
	 ************************************************************************************/

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/************************************************************************************
	 * Called when the activity is paused.
	 ************************************************************************************/

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/************************************************************************************
	 * Called when the activity is resumed.
	 ************************************************************************************/

	@Override
	protected void onResume()
	{
		getWindow().setTitle("픽업지원요청");

		super.onResume();
	}

	/************************************************************************************
	 * Dismisses the progress indicator, then passes the message on.
	 ************************************************************************************/

	@Override
	public void handleReset(Message msg)
	{
		pH.dismiss();
		super.handleReset(msg);
	}

	/************************************************************************************
	 * Dismisses the progress indicator, then passes the message on.
	 ************************************************************************************/

	@Override
	public void handleLogin(Message msg)
	{
		pH.dismiss();

		super.handleLogin(msg);
	}

	AgreementDialog nDlg = null;
}
