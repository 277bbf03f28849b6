/*
 * Keeps the app's private preferences file and the shared controller in step. Each setter updates
 * the controller first and then saves the value. applyDefaults runs the other way: at load time it
 * copies stored values into the controller. Integer settings are kept as strings, written by
 * putIntPref and parsed back by getIntPref, so every integer key must be written and read through
 * these two methods.
 */
package com.cyvazo.gumione;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppPreferences extends BaseRepositoryHolder
{
	protected SharedPreferences prefs = null;
	
	public AppPreferences(Context c)
	{
		// Uses the same file name Android gives an app's default shared preferences; for example,
		// package "a.b" reads "a.b_preferences".
		String applicationName = c.getPackageName( ) + "_preferences";
		prefs = c.getSharedPreferences(applicationName,Context.MODE_PRIVATE);
	}
	
	public boolean getBooleanPref(String key, boolean defValue)
	{
		return prefs.getBoolean(key,defValue);
	}
	
	public int getIntPref(String key, String defValue)
	{
		// The default is a string too, so "500" parses to 500. A stored value that is not a
		// decimal integer makes parseInt throw NumberFormatException, and a key saved with a
		// non-string type makes getString throw ClassCastException.
		String sVal = prefs.getString(key,defValue);
		return Integer.parseInt(sVal);
	}
	
	/**
	 * Loads the stored settings into the shared PlaybackState (controller), with built-in defaults
	 * for keys never saved. The first exception stops the rest from loading and is only logged.
	 */
	public void applyDefaults()
	{
		try
		{
			controller.setAssignBroadcasting(getBooleanPref("pref_key_server_assignment_broadcasting",true));
			controller.setOrderDing(getIntPref("pref_key_order_ding","2"));
			controller.setOrderOkDing(getIntPref("pref_key_order_ok_ding","0"));
			controller.setOrderOkVibrate(getBooleanPref("pref_key_order_ok_vibrator",true));
			
			controller.setServerAssignment(getBooleanPref("pref_key_server_assignment",false));
			
			controller.setAssignDistance(getIntPref("pref_key_assign_length","500"));
			
			controller.setAlignedOffset(getIntPref("pref_key_assign_order_cost","0"));
			
			controller.setOutsideCall(getBooleanPref("pref_key_assign_outside_call",false));
			
			controller.setViewDistance(getIntPref("pref_key_order_view_km_distance","444444444")); 
			
			controller.setToastAlive(getBooleanPref("pref_key_toastalive",true));
			
			// Mode is fixed at 1 here and is not read from pref_key_use_gps_position, the key that
			// setGpsMode writes.
			controller.setMode(1);
			
			// 카바 앱 설정
			repository.setCabaRiderMode(getBooleanPref("pref_key_cabarider",false));
			controller.setCabaCancelView(getBooleanPref("pref_key_cabacancelview",true));
			
			// This runs the other way: the current controller flag is written back to the
			// preferences.
			if(controller.isAvailable())
				putBooleanPref("pref_key_money_by_serverorder",true);
			else
				putBooleanPref("pref_key_money_by_serverorder",false);
				
		}
		catch(Exception ex)
		{
			Log.e("PreferenceSetting","환경설정 오류;"+ex.getMessage());
		}
	}
	
	public void putBooleanPref(String key, boolean value)
	{
		SharedPreferences.Editor editor = prefs.edit( );
		editor.putBoolean(key,value);
		// commit() writes synchronously on the calling thread before it returns.
		editor.commit();
	}
	
	public void putIntPref(String key, int value)
	{
		SharedPreferences.Editor editor = prefs.edit( );
		// The int is saved as its decimal text, so 500 is stored as "500" and getIntPref can parse
		// it back.
		editor.putString(key,String.valueOf(value));
		editor.commit();
	}
	
	public void setKmDistance(int value)
	{
		controller.setViewDistance(value);
		putIntPref("pref_key_order_view_km_distance",value);
	}
	
	public void setGpsMode(int newValue)
	{
		// Any value other than 1 selects mode 2 and stores false.
		if(newValue==1)
		{
			controller.setMode(1);
			putBooleanPref("pref_key_use_gps_position",true);
		}
		else
		{
			controller.setMode(2);
			putBooleanPref("pref_key_use_gps_position",false);
		}
	}
	
	public void setAssignLength(int m)
	{
		controller.setAssignDistance(m);
		putIntPref("pref_key_assign_length",m);
	}
	
	public void setServerAssignment(boolean enable)
	{
		controller.setServerAssignment(enable);
		putBooleanPref("pref_key_server_assignment",enable);
	}
	
	public void disableServerAssignment()
	{
		setServerAssignment(false);
	}
}
