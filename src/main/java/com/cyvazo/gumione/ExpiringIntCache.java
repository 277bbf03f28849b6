/*
 * Records, per int key, the wall-clock time of the last markTime call. isFresh reports whether
 * that time is at most maxage seconds old.
 */
package com.cyvazo.gumione;

import java.util.HashMap;

public class ExpiringIntCache  {
	protected HashMap<Integer, Long> timestamps = null;
	
	public ExpiringIntCache() {
		timestamps = new HashMap<Integer, Long>(); 
	}
	
	public boolean isFresh(int key, long maxage) {
		boolean exists = timestamps.containsKey(key);
		if (exists) {
			long recent = timestamps.get(key);
			// The division truncates to whole seconds. Example: an entry marked 1999 ms ago gives
			// 1, so with maxage 1 it is still fresh. A key that was never marked is never fresh.
			long seconds = (System.currentTimeMillis() - recent) / 1000;
			if (seconds > maxage) {
				exists = false;
			}
		}
		return exists;
	}
	
	public void clear() {
		timestamps.clear();
	}
	
	public boolean contains(int int_key) {
		return timestamps.containsKey(int_key);
	}
	
	public String describe() {
		return timestamps.toString();
	}
	
	public void markTime(int key) {
		if (contains(key)) {
			timestamps.remove(key);
		}
		long recent = System.currentTimeMillis();
		timestamps.put(key, recent);	
	}
}
