/*
 * Lists monthly summary records held in the shared SummaryCache and lets the user choose a month
 * to query. Confirming a month in the picker sends the screen's opening month and the chosen month
 * as two lines of text through MainTabSingleton. A message with what == 1 on refreshHandler runs
 * refreshReport, which detaches the dispatch callback, dismisses the loader and redraws the list.
 * initData runs in onCreate and must come before refreshReport, which uses sender and dataLoader;
 * destroying the screen clears the cache and the static instance.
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

public class RiderMonthReport extends Activity {

    /**
     * Static handle so code outside the activity can reach the live screen. It holds the most
     * recently created instance until that one is destroyed.
     */
    protected static RiderMonthReport instance;
    public static RiderMonthReport getInstance() {
        return instance;
    }

    protected GlobalRepository appSession = null;
    protected PlaybackState reportStore = null;
    protected DispatchClient sender = null;

    /**
     * The picker of the dialog that is currently open; replaced each time showDatePicker runs.
     */
    DatePicker datePicker;
    private int startYear;  // 시작 날짜 (년)
    private int startMonth;	// 시작 날짜 (월)
    private int startDay;	// 시작 날짜 (일)

    /**
     * These seed the picker, so reopening it shows the last confirmed choice; the month is
     * zero-based, as in Calendar and DatePicker.
     */
    private int selectedYear;  // 선택한 날짜 (년)
    private int selectedMonth;	// 선택한 날짜 (월)
    private int selectedDay;	// 선택한 날짜 (일)

    /**
     * startDateText stays at the month the screen opened in, while selectedDateText follows each
     * confirmed pick; both are yyyy-MM.
     */
    private String startDateText = "";
    private String selectedDateText = "";

    protected ProgressDialogHelper dataLoader = null;

    /**
     * Only what == 1 triggers a refresh; every message then goes to the default handling as well.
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

    protected MonthReportAdapter adapter = null;
    /**
     * Shared singleton cache; the adapter is built over its record list and onDestroy clears it.
     */
    protected SummaryCache monthStore = SummaryCache.getInstance();
    private Dialog dialog = null;

    private Dialog pickerDialog = null;

    /**
     * The dialog cannot be cancelled by back or an outside touch, so it closes only through its OK
     * or Cancel button; its width is widened after show().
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

        // Opens on the last confirmed selection, or on today before the first pick.
        datePicker.init(selectedYear, selectedMonth, selectedDay, null);


        btnDialOK.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                selectedYear = datePicker.getYear();
                selectedMonth = datePicker.getMonth();
                selectedDay = datePicker.getDayOfMonth();


                // The Calendar starts at the current moment and only year, month and day are
                // replaced, so the yyyy-MM text depends only on the picked year and month: month
                // index 2 formats as 03.
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(Calendar.YEAR, datePicker.getYear());
                selectedDate.set(Calendar.MONTH, datePicker.getMonth());
                selectedDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");

                selectedDateText = sdf.format(selectedDate.getTime());

                Button btnYMD = (Button) findViewById(R.id.btnYMD1);
                btnYMD.setText(selectedDateText);

                // 선택한 기간을 서버로 요청
                String contents = startDateText + "\n" + selectedDateText;

                // Nothing here waits for a reply; the list changes only when refreshReport runs
                // later.
                MainTabSingleton.getInstance().sendTextMessage(25, 8, contents);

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
        // and overwrites the field.
        pickerDialog = builder.create();
        pickerDialog.show();

        //팝업창 너비를 화면 너비에 맞춘다.
        WindowManager.LayoutParams params = pickerDialog.getWindow().getAttributes();
        params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        pickerDialog.getWindow().setAttributes(params);
    }


    /**
     * Fetches the session singletons and creates the loader helper; resetData and refreshReport
     * dereference sender and dataLoader, so this must run before them.
     */
    public void initData() {

        this.appSession = GlobalRepository.getInstance();
        this.reportStore = this.appSession.getController();
        this.sender = this.appSession.getDispatchClient();
        this.dataLoader = new ProgressDialogHelper();
    }

    /**
     * After redrawing, a centred short toast reports when the cache holds no records.
     */
    protected void refreshReport() {

        resetData();

        dataLoader.dismiss();

        refreshList();

        if (monthStore.getRecords().size() == 0) {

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
        ListView lvReport = (ListView) findViewById(R.id.lvMonthReport);
        lvReport.setEnabled(true);

        if( adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set first so getInstance returns this screen during the rest of setup; onDestroy clears
        // it only if it still points here, so a newer instance is not wiped.
        instance = this;

        setContentView(R.layout.month_report);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initData();

        ListView lvReport = (ListView) findViewById(R.id.lvMonthReport);

        String[] from = new String[] {"text1", "text2"};

        // Each record's text1 and text2 values fill the two text views of the two-line list item.
        adapter = new MonthReportAdapter(this, monthStore.getRecords(),
                android.R.layout.simple_list_item_2, from,
                new int[] { android.R.id.text1, android.R.id.text2 });

        lvReport.setAdapter(adapter);

        Calendar currentTime = Calendar.getInstance();
        Calendar.getInstance();

        // Start and selected values both begin at today, so the first picker opens on the current
        // date.
        startYear = currentTime.get(Calendar.YEAR);
        startMonth = currentTime.get(Calendar.MONTH);

        selectedYear = currentTime.get(Calendar.YEAR);
        selectedMonth = currentTime.get(Calendar.MONTH);

        startDay = currentTime.get(Calendar.DAY_OF_MONTH);
        selectedDay  = currentTime.get(Calendar.DAY_OF_MONTH);

        Button btnYMD = (Button) findViewById(R.id.btnYMD1);

        btnYMD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDatePicker();

            }
        });


        btnYMD.setText(FormatUtils.getCurrentYearMonth());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");

        // Both texts begin as the current month, so a first request before any new pick would span
        // a single month.
        startDateText = sdf.format(currentTime.getTime());
        selectedDateText = sdf.format(currentTime.getTime());

    }

    @Override
    protected void onDestroy() {

        // Clearing the shared cache means the next visit starts from an empty list.
        monthStore.clear();
        if (instance == this)
            instance = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        // The list is redrawn from the cache on every resume.
        getWindow().setTitle("입출금 집계내역");
        refreshList();

        super.onResume();
    }

}
