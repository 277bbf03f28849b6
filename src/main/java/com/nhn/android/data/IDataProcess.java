package com.nhn.android.data;

/**
 * Handles a data request on the data thread before the network sees it.
 */
public interface IDataProcess {

	/**
	 * Returns true when the request was answered here; false hands it on to the network queue.
	 */
	public boolean processData(Object object, DataManager dataManager);
}
