/*
 * Lists completed orders for one day from the shared EndOrderStore and lets the user choose
 * another day. Confirming a date in the picker sends it as a yyyyMMdd integer through
 * MainTabSingleton. A message with what == 1 on refreshHandler then runs refreshReport, which
 * detaches the dispatch callback, dismisses the loader, redraws the list and toasts when it is
 * empty. initData in onCreate must precede refreshReport, which uses sender and dataLoader, and
 * the store is emptied when the screen is destroyed.
 */
package com.cyvazo.gumione;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.dispatch.socket.DispatchClient;
import com.cyvazo.tools.FormatUtils;
import com.cyvazo.tools.ProgressDialogHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RiderOrderActivity extends Activity {

    /**
     * Assigned in onCreate; getInstance hands it to callers outside the activity.
     */
    protected static RiderOrderActivity instance;
    public static RiderOrderActivity getInstance() {
        return instance;
    }

    protected GlobalRepository appSession = null;
    protected PlaybackState reportStore = null;
    protected DispatchClient sender = null;

    DatePicker datePicker;
    /**
     * These seed the picker and are overwritten on each OK, so reopening shows the last confirmed
     * day; the month is zero-based, as in Calendar.
     */
    private int startYear;  // 시작 날짜 (년)
    private int startMonth;	// 시작 날짜 (월)
    private int startDay;	// 시작 날짜 (일)

    protected ProgressDialogHelper dataLoader = null;

    /**
     * Only what == 1 refreshes; every message then goes to the default handling as well.
     */
    Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                refreshReport();
            }

            super.handleMessage(msg);
        }

    };

    protected EndOrderAdapter adapter = null;
    /**
     * Shared order store; the adapter reads its order list and onDestroy empties it.
     */
    protected EndOrderStore orderStore = EndOrderStore.getInstance();

    private Dialog pickerDialog = null;

    /**
     * The dialog cannot be cancelled by back or an outside touch, so only its two buttons close
     * it; its width is widened after show().
     */
    public void showDatePicker() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);

        builder.setTitle("");

        builder.setCancelable(false);

        LinearLayout baseLayout  = (LinearLayout)View.inflate(this, R.layout.dialogymd,   null);

        builder.setView(baseLayout);

        builder.setMessage("조회할 일자를 선택하십시요.");

        builder.setIcon(R.drawable.icon);

        Button btnDialOK = (Button) baseLayout.findViewById(R.id.cmdDialOK);
        datePicker = (DatePicker) baseLayout.findViewById(R.id.dpYmd);

        datePicker.init(startYear, startMonth, startDay, null);


        btnDialOK.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                startYear = datePicker.getYear();
                startMonth = datePicker.getMonth();
                startDay = datePicker.getDayOfMonth();


                // The Calendar starts at now and only year, month and day are replaced, so the
                // formatted text depends only on the picked date.
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(Calendar.YEAR, datePicker.getYear());
                selectedDate.set(Calendar.MONTH, datePicker.getMonth());
                selectedDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                String selectedDateText = sdf.format(selectedDate.getTime());

                Button btnYMD = (Button) findViewById(R.id.btnYMD);

                btnYMD.setText(selectedDateText);

                // Dropping the dashes leaves eight digits in yyyyMMdd order; even the largest such
                // value, 99991231, fits in an int, so parseInt cannot overflow here.
                int selectedDateInt = Integer.parseInt(selectedDateText.replace("-","").toString());

                // 선택한 날짜(yyyyMMdd)를 서버로 요청
                MainTabSingleton.getInstance().sendMessageArgs(25, 4, selectedDateInt);

                if( pickerDialog != null ) {
                    pickerDialog.dismiss();
                }

            }
        } );

        Button btnDialCancel = (Button) baseLayout.findViewById(R.id.cmdDialCancel);

        btnDialCancel.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if( pickerDialog != null ) {
                    pickerDialog.dismiss();
                }
            }
        } );

        // Kept in a field so both button handlers can dismiss it; each call creates a new dialog
        // and replaces it.
        pickerDialog = builder.create();
        pickerDialog.show();

        //팝업창 너비를 화면 너비에 맞춘다.
        WindowManager.LayoutParams params = pickerDialog.getWindow().getAttributes();
        params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        pickerDialog.getWindow().setAttributes(params);
    }

    /**
     * Fetches the session singletons and creates the loader helper; resetData and refreshReport
     * dereference sender and dataLoader, so this must run first.
     */
    public void initData() {

        this.appSession = GlobalRepository.getInstance();
        this.reportStore = this.appSession.getController();
        this.sender = this.appSession.getDispatchClient();
        this.dataLoader = new ProgressDialogHelper();
    }

    /**
     * The empty check runs after the redraw, so the centred toast appears over the already empty
     * list.
     */
    protected void refreshReport() {

        resetData();

        dataLoader.dismiss();

        refreshList();


        if (orderStore.getOrders().size() == 0) {

            Toast toast = Toast.makeText(this, "자료가 없습니다.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }
    }

    protected void resetData() {

        // Passing null detaches whatever callback the dispatch client held.
        sender.attachCallback(null);
    }

    public void refreshList() {

        // Re-enables the list; the adapter check skips the redraw when no adapter has been built
        // yet.
        ListView lvOrders = (ListView) findViewById(R.id.ListView01);
        lvOrders.setEnabled(true);

        if( adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set before the rest of setup so getInstance returns this screen while it is being built.
        instance = this;

        setContentView(R.layout.rider_order);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initData();

        ListView lvOrders = (ListView) findViewById(R.id.ListView01);

        // Keys and view ids pair by position: State fills tvState, Time fills tvTime, and so on
        // through DMemo and tvDMemo.
        String[] from = new String[] {"State", "Time", "Money", "Receipts", "MoneyType", "SMemo", "DMemo"};

        adapter = new EndOrderAdapter(this, orderStore.getOrders(),
                R.layout.row_endorder, from,
                new int[] { R.id.tvState, R.id.tvTime, R.id.tvMoney, R.id.tvReceipts, R.id.tvMoneyType, R.id.tvSMemo, R.id.tvDMemo, R.id.tvTaxPay });

        lvOrders.setAdapter(adapter);

        Calendar currentTime = Calendar.getInstance();

        String dateText = String.format("%04d%02d%02d", currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH) + 1, currentTime.get(Calendar.DAY_OF_MONTH));

        // The picker first opens on today.
        startYear = currentTime.get(Calendar.YEAR);
        startMonth = currentTime.get(Calendar.MONTH);
        startDay = currentTime.get(Calendar.DAY_OF_MONTH);


        Button btnYMD = (Button) findViewById(R.id.btnYMD);

        btnYMD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDatePicker();

            }
        });


        btnYMD.setText(FormatUtils.getCurrentDateDashed());

    }

    @Override
    protected void onDestroy() {

        // Empties the shared store so a later screen does not start with this screen's orders.
        orderStore.clearOrders();

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        // The list is redrawn from the store every time the screen returns to the foreground.
        getWindow().setTitle("완료 목록 조회");
        refreshList();

        super.onResume();
    }

}
