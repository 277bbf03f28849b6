/*
 * Starts a set number of NetworkThread workers on one request queue, passes a data object to every
 * worker through enqueueCancel, and shuts them all down. startThreads must run before stopAll or
 * distribute, because it creates the worker list.
 */
package com.nhn.android.data;

import java.util.ArrayList;

public class NWThreadPool {
	/**
	 * Static, so the count given to the most recent constructor applies to every pool.
	 */
	public static int threadCount;
	private ArrayList<NetworkThread> threads;
	private RequestQueue dataQueue;
	
	public NWThreadPool(int count) {
		threadCount = count;
	}

	public synchronized void stopAll() {
		for (int i=threads.size()-1; i>=0; i-- ) {
			NetworkThread worker = threads.get(i);
			worker.shutdown();
			threads.remove(i);
		}	
		dataQueue.enqueue("stop");
	}
	
	public synchronized void distribute(IDataObject obj) {
		for (int i=threads.size()-1; i>=0; i--) {
			NetworkThread th = threads.get(i);
			th.enqueueCancel(obj);
		}
	}
	
	public void startThreads(RequestQueue dataQueue) {
		this.dataQueue = dataQueue;
		threads = new ArrayList<NetworkThread>();
		for (int i=0; i<threadCount; i++) {
			NetworkThread th = new NetworkThread(dataQueue);
			th.setName("NWThread_"+i);
			th.start();
			threads.add(th);
		}
	}
	
}
