/*
 * Keeps one shared pair of parallel lists of the same length. One list holds point items, and the
 * other holds the row maps built from them for a list view. addItem and removeLast change both
 * together, so an index means the same entry in each.
 */
package com.cyvazo.gumione;

import java.util.ArrayList;
import java.util.HashMap;

public class ResultCache {
	protected static ResultCache	instance;
	
	protected ArrayList<HashMap<String, String>> records = null;
	protected ArrayList<PointItem> items;

	protected ResultCache() {
		records = new ArrayList<HashMap<String, String>>();
		items = new ArrayList<PointItem>();
	}
	
	public static ResultCache getInstance() {
		if (instance == null) 
			instance = new ResultCache();
		
		return instance;
	}
	
	public void clear() {
		records.clear();
		items.clear();
	}
	
	/**
	 * Linear scan returning the first item whose row number equals id, or null when none matches.
	 */
	public PointItem findItemById(int id) {
		PointItem sel = null;
		int i;
		
		for (i = 0; i < items.size(); i++) {
			sel = items.get(i);
			if (id == sel.getRownum()) 
				break;
		}
		
		return (i < items.size()) ? sel : null;
	}
	
	public ArrayList<HashMap<String, String>> getRecords() {
		return records;
	}

	// 항목 추가한다.
	public void addItem(PointItem item) {
		items.add(item);

		// 행 번호가 없으면 "더 보기" 행을 추가한다.
		HashMap<String, String> newRow = new HashMap<String, String>();
		// Rows with a positive row number show name and address; zero or negative ones become a
		// placeholder row with _id "0".
		if (item.getRownum() > 0) {
			newRow.put("_id", "" + item.getRownum());
			newRow.put("text1", item.getPointName());
			newRow.put("text2", item.getPointAddr());
		} else {
			newRow.put("_id", "0");
			newRow.put("text1", "[더 보기]...");
			newRow.put("text2", "다음 페이지를 조회합니다.");
		}
		records.add(newRow);
	}

	// 맨 끝 항목을 하나 지운다.
	public void removeLast() {
		// Uses the records count for both lists, relying on them staying the same length.
		int pos = records.size();
		if (pos > 0) {
			records.remove(pos -1);
			items.remove(pos -1);
		}
	}
}
