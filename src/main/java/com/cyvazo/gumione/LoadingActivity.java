/*
 * Startup gate: onStart shows three agreement dialogs in turn until all are accepted and saved in
 * preferences, then asks for runtime permissions one at a time, resuming from
 * onRequestPermissionsResult after each grant. Once every permission is held, it creates the
 * shared GlobalRepository if needed and sends message 100 to AppSingleton. Later results arrive
 * through handler callbacks overridden from BaseActivity. handleProgress records installed apps
 * and, on login result 0, closes this screen and sets MainTabSingleton to state 2. handleRetry,
 * handleHide and handleDownload show dialogs that close the screen and set state 1.
 */
package com.cyvazo.gumione;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import app.log.AgreementDialog;
import app.log.DebugLog;
import app.packet.PacketLoginResult;
import app.packet.PacketTripInfo;
import app.prefs.PrefsStore;
import com.cyvazo.tools.SimpleDialog;

import java.util.Iterator;
import java.util.List;

public class LoadingActivity extends BaseActivity
{
	/**
	 * Dialog created by handleHide; handleRetry and handleHide dismiss any earlier one before
	 * showing their own.
	 */
	SimpleDialog alertDialog=null;

	protected long lastTimeMillis=0;

	private ImageView splashImage;		// 이미지 플래그
	private int nCurrentAnimationStep;	// 현재 플레이중인 애니메이션 구분을 위한 변수
	/**
	 * Agreement dialog now on screen; showAgreementDialog dismisses it before replacing it.
	 */
	AgreementDialog agreeDialog=null;
	
	/**
	 * Moves the task to the back, finishes the activity and then kills the whole process, so code
	 * after a call to this cannot be relied on to run.
	 */
	private void exitApp() {
		moveTaskToBack(true);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		
		
	}
	
	// 필요한 권한을 하나씩 요청하고, 모두 허용되면 다음 단계로 진행한다.
	private void checkAndRequestPermissions() {
		// Runtime permissions start at API 23; on API 22 and below they are granted at install, so
		// the chain is skipped.
		int sdkInt = Build.VERSION.SDK_INT;
		// Only the first missing permission in this fixed order is requested per pass, with
		// request code 100; each grant calls this method again, so the chain moves on until the
		// final else is reached.
		if(sdkInt > 22) {
			if(checkSelfPermission("android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 100);
			}else if(sdkInt > 29 && checkSelfPermission("android.permission.READ_PHONE_NUMBERS") != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{"android.permission.READ_PHONE_NUMBERS"}, 100);
			}else if(sdkInt <= 29 && checkSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 100);
			}else if(checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
			}else if(checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 100);
			}else if(checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 100);
			}else if(sdkInt >= 29 && checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
				final SimpleDialog locationDialog = new SimpleDialog(this);
				locationDialog.setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						locationDialog.dismiss();
						LoadingActivity.this.requestPermissions(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 100);
					}
				});
				locationDialog.show("\uc704\uce58 \uc0ac\uc6a9\ud5c8\uac00\ub97c \ud56d\uc0c1\ud5c8\uc6a9\uc73c\ub85c \uc124\uc815\ud558\uc9c0 \uc54a\uc73c\uba74 \uc11c\ubc84\ubc30\ucc28\ub97c \ubc1b\uc9c0 \ubabb\ud569\ub2c8\ub2e4!\n\n\ubc31\uadf8\ub77c\uc6b4\ub4dc \uc704\uce58 \uad8c\ud55c\uc744 \uc704\ud574 \ud56d\uc0c1 \ud5c8\uc6a9\uc73c\ub85c \uc124\uc815\ud574\uc8fc\uc138\uc694..\n\n\uc124\uc815\ud654\uba74\uc774 \ub098\uc624\uc9c0 \uc54a\uc73c\uba74\n\uc9c1\uc811 \uc560\ud50c\ub9ac\ucf00\uc774\uc158 \uc815\ubcf4>\uad8c\ud55c>\uc704\uce58\ub85c \uc774\ub3d9\ud558\uc5ec \ud56d\uc0c1 \ud5c8\uc6a9\uc744 \uc124\uc815\ud574\uc8fc\uc138\uc694.",
						"\uc8fc\uc758");
			}else{
				proceedAfterPermissions();
			}
		}else{
			proceedAfterPermissions();
		}
	}

	// 권한이 모두 허용되면 저장소를 준비하고 백그라운드 서비스 시작(100)을 알린다.
	// onStart 에서 불리면 핸들러가 아직 등록 전(onResume)이므로 한 번 미뤄서 보낸다.
	private void proceedAfterPermissions() {
		// Created once and bound to the application context rather than this activity, so it can
		// outlive this screen.
		if (GlobalRepository.getInstance() == null) {
			GlobalRepository.createInstance().setContext(getApplicationContext());
		}
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				AppSingleton.getInstance().sendEmpty(100);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == 100) {
			// Each request asks for a single permission, so a grant carries exactly one result; a
			// grant resumes the chain.
			if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				checkAndRequestPermissions();
			}else{
				try {
					// Any other denied permission exits the app; an empty permissions array from a
					// cancelled request throws here and also exits through the catch.
					if(permissions[0].contains("REQUEST_INSTALL_PACKAGES")) {
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							PackageManager packageManager = getPackageManager();
							packageManager.canRequestPackageInstalls();
							// When installs from unknown sources are not allowed, offers to open
							// that settings page for this package; skipping does nothing.
							if(packageManager.canRequestPackageInstalls()==false) {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
								alertDialog.setTitle("알림");
								alertDialog.setMessage("보안을 위해 스마트폰 환경설정의 '앱 설치 허용'을 설정해 주시기 바랍니다.설정화면으로 이동하시겠습니까?");
								alertDialog.setCancelable(false);
								alertDialog.setPositiveButton("설정하기", 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
												intent.setData(Uri.parse("package:"+getPackageName()));
												startActivity(intent);
											}
										});
								alertDialog.setNegativeButton("건너띄기", 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												
											}
										});
								alertDialog.show();
							}
							// Runs at once rather than after the dialog is answered, because
							// show() does not block.
							checkAndRequestPermissions();
						}
					}else{
						exitApp();
					}
						
				}catch(Exception e) {
					exitApp();
				}
			}
		}		
	}

	/**
	 * Back presses are ignored so the splash cannot be dismissed while startup runs.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void handleProgress(Message msg) {
		GlobalRepository repo = GlobalRepository.getInstance();
		
		// The installed-app bitmask is refreshed on every progress message, even before a login
		// result exists.
		this.checkInstalledApps();
		
		PacketLoginResult loginResult=repo.getLoginResult();
		
		// Without a login result the method returns early and super is not called.
		if(loginResult==null) return ;
				
		DebugLog.logError("LoginResult:"+loginResult.getResult());
		
		// Result 0 is the only case that closes this screen here; message 8585 goes to the main
		// tab only when the required version is above Constants.version.
		if(loginResult.getResult()==0){
			finish();
			MainTabSingleton.getInstance().setState(2);
			if(loginResult.getRequiredVersion() > Constants.version)
				MainTabSingleton.getInstance().sendEmpty(8585);
		}
		
		super.handleProgress(msg);
	}
	
	/**
	 * Builds a bitmask where bit idx is set when apps[idx] is found; for example, entries 0 and 2
	 * installed give 1 + 4 = 5. The array order defines each bit's meaning, so reordering or
	 * inserting entries changes the stored value.
	 */
	protected void checkInstalledApps() {
		
		String apps[] = new String[]{
				"com.callmart.ADriver", 
				"com.jway.callmaner.activity", 
				"insung.newseoul", 
				"com.logisoft.LogiD", 
				"com.logisoft.SmartAndroid1", 
				"com.logisoft.SmartAndroid2", 
				"com.logisoft.SmartAndroid3", 
				"qtec.Simin", 
				};
		
		GlobalRepository repo = GlobalRepository.getInstance();
		
		int select=0;
		
		// 설치된 앱마다 해당 순번의 비트를 설정
		for(int idx=0; idx < apps.length; idx++) {
			if(isPackageInstalled(apps[idx])) {
				int v = 0x01 << idx;
				// Each index adds a distinct power of two, so the sum equals a bitwise OR.
				select +=v;
			}
		}		
		
		repo.setInstalledApps(select);
	}
	
	/**
	 * Only packages that have a launcher activity count, so an installed app without one is
	 * reported absent; any exception is logged and false is returned. The full launcher list is
	 * queried on every call.
	 */
	protected boolean isPackageInstalled(String pkgName) {
		boolean found=false;
		
		try {
			Intent i = new Intent(Intent.ACTION_MAIN, null);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> list=getApplicationContext().getPackageManager().queryIntentActivities(i, 0);
			Iterator<ResolveInfo> iter=list.iterator();
			
			ResolveInfo resolveInfo;
			
			while(iter.hasNext()) {
				resolveInfo=iter.next();
				
				if(pkgName.equals(resolveInfo.activityInfo.packageName)) {
					found=true;
					break;
				}
			}
		}catch(Exception e) {
			Log.e("LoadingActivity", e.getMessage());
		}
		
		return found;
	}

	/**
	 * A non-cancelable dialog with the user info appears only when takeUserInfo returns data and
	 * the login result is 1000 or more; its button closes the screen and sets the main tab to
	 * state 1.
	 */
	@Override
	public void handleRetry(Message msg) {
		DebugLog.logError("onAccountMinus");
				
		GlobalRepository repo=GlobalRepository.getInstance();
		PacketTripInfo  vo=repo.takeUserInfo();
		PacketLoginResult loginResult=repo.getLoginResult();
		
		if(vo==null) {
			return;
		}
		
		if(loginResult.getResult() < 1000) {
			return	;
		}
				
		if(alertDialog!=null) {
			alertDialog.dismiss();
		}
		
		AlertDialog.Builder ad=new AlertDialog.Builder(this,5);
		ad.setCancelable(false);
		ad.setIcon(R.drawable.icon);
		ad.setMessage(vo.toString());
		ad.setPositiveButton("충전후로그인하세요", 
				 new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						MainTabSingleton.getInstance().setState(1);
					}
				});
		ad.setTitle("기사정보-코인부족");
		ad.create().show();
		
		super.handleRetry(msg);		
	}
	

	/**
	 * Types 1, 2 and 3 each pick a layout and a page served from Constants.serverHost on port
	 * 8585. The left button declines and the right button moves on; both listeners are attached
	 * after show().
	 */
	public void showAgreementDialog(String title, int iTermType)
	{
        DialogInterface.OnClickListener oclLeft = (dialog, which) -> {
            onAgreeDeclined(dialog, which);
		};

        DialogInterface.OnClickListener oclRight = (dialog, which) -> {
            onAgreementChoice(iTermType, dialog, which);
        };

		if(agreeDialog!=null)
		{
			agreeDialog.dismiss();
		}

		if(iTermType == 1)
		{
			agreeDialog = new AgreementDialog(this, R.layout.dialog_agree);
			agreeDialog.loadAgreement("http://" + Constants.serverHost + ":8585/Agree/TermsOfUse.html");
		}
		else if(iTermType == 2)
		{
			agreeDialog = new AgreementDialog(this, R.layout.dialog_agree1);
			agreeDialog.loadAgreement("http://" + Constants.serverHost + ":8585/Agree/PrivacyStatement.html");
		}
		else if(iTermType == 3)
		{
			agreeDialog = new AgreementDialog(this, R.layout.dialog_agree2);
			agreeDialog.loadAgreement("http://" + Constants.serverHost + ":8585/Agree/LocationBasedServices.html");
		}

		agreeDialog.setCancelable(false);
		agreeDialog.show();
		agreeDialog.setLeftButtonListener(oclLeft);
		agreeDialog.setRightButtonListener(oclRight);
	}

    /**
     * Declining sends message 310 through messageHandler and then closes the dialog.
     */
    private void onAgreeDeclined(DialogInterface dialog, int which) {
        messageHandler.sendEmptyMessage(310);
        dialog.dismiss();
    }

    /**
     * Accepting type 1 opens type 2 and accepting type 2 opens type 3, so closing the app midway
     * brings back type 1 on the next start.
     */
    private void onAgreementChoice(int iTermType, DialogInterface dialog, int which) {
        if(iTermType==1) {
            showAgreementDialog("개인정보수집및이용 동의", 2);
        } else if(iTermType==2) {
            showAgreementDialog("위치기반 서비스 이용약관", 3);
        }

        // All three flags are written together only here, so the next onStart skips the dialogs
        // and goes straight to permissions.
        if(iTermType==3) {
            PrefsStore.putBoolean("terms", true);
            PrefsStore.putBoolean("privacy", true);
            PrefsStore.putBoolean("location", true);

            checkAndRequestPermissions();
        }
        dialog.dismiss();
    }


	

	/**
	 * Builds the failure text; results 4 and 8 add a formatted Constants value, and every message
	 * ends with the numeric code.
	 */
	@Override
	public void handleHide(Message msg) {		
		PacketLoginResult loginResult=GlobalRepository.getInstance().getLoginResult();
		
		StringBuffer sBuffer=new StringBuffer();
		sBuffer.append("로그인에 실패하였습니다.\n");
		sBuffer.append("센터로 문의하십시오.\n");
		sBuffer.append("기사 잔액, 보험 가입, 현재 상태등을 확인하십시오.\n");

		if(loginResult.getResult()==4) {
			sBuffer.append("미가입상태:");
			sBuffer.append(PhoneNumberUtils.formatNumber(Constants.title)+"\n");
		}else if(loginResult.getResult()==8){
			sBuffer.append("현재사용제한상태:");
			sBuffer.append(PhoneNumberUtils.formatNumber(Constants.name)+"\n");
		}


		sBuffer.append("코드=").append(loginResult.getResult());
		

		if(alertDialog!=null) {
			alertDialog.dismiss();
		}

		alertDialog=new SimpleDialog(this);
		alertDialog.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
				MainTabSingleton.getInstance().setState(1);
			}
		});
		
        // 확인을 누르지 않아도 10초 후 화면을 닫는다
        final Handler handler = new Handler();
        
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
        	  LoadingActivity.this.finish();
				MainTabSingleton.getInstance().setState(1);
          }
        }, 10000);


		alertDialog.show(sBuffer.toString(), "인증 오류");


		
		super.handleHide(msg);		
	}

	@Override
	public void handleDownload(Message msg) {		
		// msg.obj must hold a String, which is shown as the message; OK closes the screen and sets
		// the main tab to state 1.
		AlertDialog.Builder ad=new AlertDialog.Builder(this,5);
		ad.setTitle("네트워크상태");
		ad.setIcon(R.drawable.icon);
		ad.setMessage((String)msg.obj);
		ad.setCancelable(false);
		ad.setPositiveButton("확인", 
							 new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
									MainTabSingleton.getInstance().setState(1);
								}
							});
		ad.create().show();
		
		super.handleDownload(msg);		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	

        setTag("LoadingActivity");
		
		DebugLog.logError(getPackageName());
		
		PrefsStore.init(this);
		
		// The retry counter is reset to 0 each time this screen is created.
		PrefsStore.putInt("reTryCnt", 0);
		
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.loading);
		
		splashImage=(ImageView)findViewById(R.id.splash_activity_best);
		nCurrentAnimationStep=0;
		
		final Handler handler=new Handler();		
		// Two-step timer: after 2 seconds it fades the splash image and reschedules itself; 2
		// seconds later nCurrentAnimationStep is 1, so it only sets the transition animation.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				if(nCurrentAnimationStep==0) {
					
					nCurrentAnimationStep++;
					Animation alpha= AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
					splashImage.setAnimation(alpha);
					splashImage.setVisibility(View.VISIBLE);
					
					handler.postDelayed(this, 2000);
				} else {
		     		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		}, 2000);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
        // Initialised again because onStart can run several times per creation.
        PrefsStore.init(this);
        boolean bTerms = PrefsStore.getBoolean("terms", false);
		if(!bTerms) {
            showAgreementDialog("서비스 이용약관", 1);
        }

        boolean bPrivacy = PrefsStore.getBoolean("privacy", false);

        boolean bLocation = PrefsStore.getBoolean("location", false);
        // The permission chain starts here only once the location flag is saved, which
        // onAgreementChoice writes together with the other two flags.
        if(bLocation) {
            checkAndRequestPermissions();
        }

		super.onStart();
	}
}
