/*
 * Keeps one shared list of summary rows for a list view. addRecord stores every number as display
 * text: counts and amounts are locale-formatted, and the id is a plain decimal.
 */
package com.cyvazo.gumione;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class SummaryCache {
	protected static SummaryCache	instance;
	
	protected ArrayList<HashMap<String, String>> records = null;
	
	protected SummaryCache() {
		records = new ArrayList<HashMap<String, String>>();
	}
	
	public static SummaryCache getInstance() {
		if (instance == null) 
			instance = new SummaryCache();
		
		return instance;
	}
	
	public void clear() {
		records.clear();
	}
	
	public ArrayList<HashMap<String, String>> getRecords() {
		return records;
	}
	
	// 항목 추가한다.
	public void addRecord(int id, String date, int cnt, int cost, int receipts, int taxpay) {
		// Default-locale grouping, e.g. 1234567 becomes "1,234,567" under an English locale.
		NumberFormat formatter = NumberFormat.getInstance();
		HashMap<String, String> record = new HashMap<String, String>();

		record.put("id", "" + id);
		record.put("date", date);
		record.put("cnt", formatter.format(cnt));
		record.put("cost", formatter.format(cost));
		record.put("receipts", formatter.format(receipts));
		record.put("taxpay", formatter.format(taxpay));
		
		records.add(record);
	}
}
