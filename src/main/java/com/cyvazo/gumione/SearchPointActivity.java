/*
 * Searches named points on the dispatch server and lets the user pick one as the current position.
 * A query of 2 to 10 characters, or a choice in the group spinner, clears the shared ResultCache
 * and sends a request. handleLogin later copies the repository's item list into the cache and
 * refreshes the list. Tapping a result stores its name and coordinates in the controller's queue-2
 * PointInfo, sends a location update and closes the screen.
 */
package com.cyvazo.gumione;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvazo.tools.ProgressDialogHelper;
import com.cyvazo.tools.SimpleSpinner;

import app.packet.PacketQueryPoint;
import app.dispatch.socket.DispatchClient;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchPointActivity extends BaseActivity
{
	protected GlobalRepository repository = null;
	protected PlaybackState pointManager = null;
	protected DispatchClient requestSender = null;
	protected ProgressDialogHelper dialogHelper = null;
	protected ColoredListAdapter pointAdapter = null;
	/**
	 * ResultCache is a singleton, so its records outlive this screen unless they are cleared,
	 * which onDestroy does.
	 */
	protected ResultCache pointRecords = ResultCache.getInstance();
	/**
	 * Read from the locate_type intent extra, defaulting to 0. In onResume, 0 selects one window
	 * title and any other value selects the other.
	 */
	protected int locateType = 0;
	protected SimpleSpinner groupSpinner = null;
	protected ArrayList<String> groupNames;
	protected ArrayList<String> groupIds;
	
	protected void startSearch()
	{
		EditText sEdFind = (EditText)findViewById(R.id.etFind);
		
		Editable strFind = sEdFind.getText();
		String s = strFind.toString();
		
		// Single quotes are removed before the length check, so "ab'" counts as 2 characters and
		// is accepted.
		s = s.replace("'", "");
		
		if(s.length() < 2)
		{
			Toast.makeText(this,"검색어를 2자 이상 입력하십시오.",Toast.LENGTH_LONG).show();

		}
		else if(s.length() > 10)
		{
			Toast.makeText(this,"검색어를 10자 이하로 입력하십시오.",Toast.LENGTH_LONG).show();
		}
		else
		{
			resetResults();
			// The query packet is the one held by the repository, so paging in the click handler
			// resends the same text with an incremented count.
			PacketQueryPoint p = repository.getPointQuery();
			// Count starts at 0 for a new search; the _id 0 row increments it for each further
			// batch.
			p.setCount(0);
			p.setText(s);
			strFind.clear();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(sEdFind.getWindowToken(),0);
			requestSender.sendPacket(p);
			dialogHelper.show(this,"","잠시만 기다려 주십시오.");
		}
	}
	
	public void resetResults()
	{
		((ListView)findViewById(R.id.ListView01)).setEnabled(false);
		// The shared cache is cleared before refreshList, so the adapter shows an empty list while
		// the new results are awaited.
		pointRecords.clear();
		refreshList();	
	}
	
	public void initManagers()
	{
		repository = GlobalRepository.getInstance();
		pointManager = repository.getController();
		requestSender = repository.getDispatchClient();
		
		// 진행상황표시창
		dialogHelper = new ProgressDialogHelper();	
	}
	
	public void refreshList()
	{
		((ListView)findViewById(R.id.ListView01)).setEnabled(true);

		if(pointAdapter != null)
		{
			pointAdapter.notifyDataSetChanged();
		}

	}
	
	@Override protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_point);
		
		AppSingleton.getInstance().sendEmpty( 2180 );
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		initManagers();
		
		ListView lst = (ListView)findViewById(R.id.ListView01);
		 Intent i = getIntent();
		 locateType = i.getIntExtra("locate_type", 0);
		 String strGroup = i.getStringExtra("pointgroup");
		 
		 Log.e("PointGroup",strGroup);
		 
		 String[] from = new String[]{"text1", "text2"};
		 pointAdapter = new ColoredListAdapter(this, pointRecords.getRecords(),
					android.R.layout.simple_list_item_2, from,
					new int[] { android.R.id.text1, android.R.id.text2 });
		
			lst.setAdapter(pointAdapter);

		lst.setOnItemClickListener( new AdapterView.OnItemClickListener() 
		{
			protected int sVal = 0;
			
			@Override
			public void onItemClick(AdapterView< ? > parent,View view,int position,long id) 
			{
				HashMap<String,String> json = (HashMap<String,String>)parent.getItemAtPosition(position);
				// Each row map must hold a decimal _id string for this parse.
				sVal = Integer.parseInt(json.get("_id"));

				try
				{
					// _id 0 marks the row that asks for more results. The last cached record is
					// dropped and the stored query is resent with its count incremented, and the
					// screen stays open.
					if(sVal == 0)
					{
						pointRecords.removeLast();
						PacketQueryPoint p = repository.getPointQuery();
						
						p.incrementCount();
						requestSender.sendPacket(p);

						dialogHelper.show(SearchPointActivity.this, null, "등록된 거점을 조회합니다. 잠시만 기다려 주십시오.");
					}
					else
					{
						PointItem item = pointRecords.findItemById(sVal);
						if(item != null)
						{
							// The memo set here is what getDisplayText, used for tvNowPoint, shows
							// instead of the type message.
							PointInfo p = pointManager.getQueue(2);
							p.setMemo( item.getPointName() ); // 거점명 
							// The item's coordinates go in unscaled, so they are taken as
							// microdegrees; this call also stamps updateTime.
							p.setMicroCoords(item.getLatitude(),item.getLongitude());

							requestSender.sendLocationUpdate();
							
							pointManager.label = item.getPointName();
							pointManager.latitude = item.getLatitude();
							pointManager.longitude = item.getLongitude();	
						}
						
						finish();
					}
				}
				catch(Exception ex)
				{
					Log.e("SearchPointActivity", ex.getMessage());
				}
			}
		} );
		
		groupSpinner = (SimpleSpinner)findViewById(R.id.spinnerPointGroup);
		
		groupSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) 
			{
				int[] adapter = getResources().getIntArray(R.array.distance_help_order_view);
				int n = adapter[position];
			}
			@Override
				public void onNothingSelected(android.widget.AdapterView<?> parent) 
			{}
		});
		
		groupNames = new ArrayList<String>();
		groupIds = new ArrayList<String>();
		
		// strGroup is a '|'-separated list of id/name pairs. For example, "3/North|7/South" gives
		// ids [3, 7] and names [North, South], matched by index to the spinner positions. An entry
		// without a '/' throws ArrayIndexOutOfBoundsException.
		String temp[] = strGroup.split("\\|");
		for(int j=0; j<temp.length; j++)
		{
			String temp2[] = temp[j].split("\\/");
			groupIds.add(temp2[0].toString());
			groupNames.add(temp2[1].toString());
		}
	
		ArrayAdapter dataAdapter = new ArrayAdapter (this, android.R.layout.simple_spinner_item, groupNames);
		dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		groupSpinner.setAdapter(dataAdapter);
		
		// Picking a group clears the results and asks the server for that group's points, using
		// the id at the same position.
		groupSpinner.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
		
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
			{	
				resetResults();
				String strGroupIdx = groupIds.get(position).toString();
				
				requestSender.selectPointGroup( Integer.parseInt(strGroupIdx) );	
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
		});

		
		Button sBtn = (Button)findViewById(R.id.btnFind);
		sBtn.setBackgroundResource(R.drawable.button_bg_emerald);
		
		sBtn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				startSearch();
			}
		} );
		

		EditText sEdFind = (EditText)findViewById(R.id.etFind);
		
		sEdFind.setOnEditorActionListener( new TextView.OnEditorActionListener()
		{
			
			
			@Override
			public boolean onEditorAction(TextView v, int action, KeyEvent k) 
			{
				if(action == EditorInfo.IME_ACTION_SEARCH)
				{
					startSearch();
				}
				
				return false;
			}
		} );
		
		sBtn = (Button)findViewById(R.id.btnGPS);
		sBtn.setBackgroundResource(R.drawable.button_bg_sudong);

		sBtn.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Modes 1 and 3 switch to mode 2 and any other mode switches to mode 1. Either
				// choice is saved through setGpsMode before the location update is sent and the
				// screen closes.
				int mode = pointManager.getMode();
				AppPreferences appPrefs = new AppPreferences(SearchPointActivity.this);
				
				if(mode == 1 || mode == 3)
				{
					appPrefs.setGpsMode(2);
				}
				else
				{
					appPrefs.setGpsMode(1);
				}
				
				requestSender.sendLocationUpdate();
				finish();
			}
		} );


		sBtn = (Button)findViewById(R.id.btnClose);
		sBtn.setBackgroundResource(R.drawable.button_bg_pink);
		
		sBtn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		} );
		
		TextView txtnowpoint = (TextView)findViewById(R.id.tvNowPoint);
		// Any exception while getting queue 2 or its text falls back to the not-set label.
		try
		{
			String strTmp = pointManager.getQueue(2).getDisplayText();
			txtnowpoint.setText("현재위치 : "  + strTmp );
		}
		catch(Exception ex)
		{
			txtnowpoint.setText("현재위치 : " + "미설정상태");
		}
	}

	@Override protected void onDestroy() 
	{
		// Clears the singleton cache so the next time this screen opens it starts empty.
		pointRecords.clear();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
	}
	
	@Override protected void onResume()
	{
		if(locateType  == 0)
		{
			getWindow().setTitle("거점 검색");
		}
		else
		{
			getWindow().setTitle("픽업 거점 검색");
		}
		
		refreshList();
		super.onResume();
	}
	
	@Override
	public void handleLogin(Message msg) 
	{
		// Dismisses the progress dialog shown by startSearch or by the paging click.
		dialogHelper.dismiss();
		
		// Rows are copied from the repository's list into the cache. That list is then cleared so
		// the same rows are not added again on the next call.
		ArrayList<PointItem> rows = repository.getItemList();
		
		for(int i = 0;i < rows.size();i++)
			pointRecords.addItem(rows.get(i));
		
		rows.clear();
		
		refreshList();
		
		if(pointRecords.getRecords().size() == 0)
		{
			Toast toast = Toast.makeText(this, "자료가 없습니다. 거점 검색어를 2자이상 다시 입력하십시오.", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 10);
			toast.show();
			
			EditText sEdFind = (EditText)findViewById(R.id.etFind);
		}

		super.handleLogin(msg);
	}
}
