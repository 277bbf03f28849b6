/*
 * Keeps one lazily created, process-wide list of record maps. addRecord stores the id as text and
 * formats Price and SumCoin with the default locale's grouping, so 3500 becomes "3,500" where
 * commas group. getRecords returns the live list itself.
 */
package com.cyvazo.gumione;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class RiderTongjangStore {
	
	protected static RiderTongjangStore instance = null;
	protected ArrayList<HashMap<String, String>> records = null;
	
	protected RiderTongjangStore()	
	{
		records = new ArrayList<HashMap<String, String>>();
	}
	
	public static RiderTongjangStore getInstance()
	{
		if(instance == null)
			instance = new RiderTongjangStore();
		return instance;
	}
	
	public void  clearRecords()
	{
		records.clear();
	}
	
	public  ArrayList<HashMap<String, String>> getRecords()
	{
		return records;
	}
	
	public void  addRecord(int nId, String strType, String strTime, int nPrice, int nSumCoin, String strRemark)
	{
		NumberFormat fmt = NumberFormat.getInstance();
		HashMap<String, String> m = new HashMap<String, String>();

		// The key here is "id", not "_id" as in EndOrderStore.
		m.put("id", nId + "");
		m.put("Type", strType);
		m.put("Time", strTime);
		m.put("Price", fmt.format(nPrice));
		m.put("SumCoin", fmt.format(nSumCoin));
		m.put("Remark", strRemark);
		records.add(m);
	}
}
