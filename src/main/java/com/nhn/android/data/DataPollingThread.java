/*
 * Runs a loop on its own thread that waits on the data manager's data queue, takes the
 * highest-priority entry and hands each IDataObject to the processor; entries the processor
 * reports as not handled are put on the network queue. requestStop sets a flag and enqueues a
 * marker so that a waiting loop wakes up and returns.
 */
package com.nhn.android.data;

public class DataPollingThread extends Thread {
	private final DataManager dataManager;
	private IDataProcess processor;
	private volatile boolean stopRequested;

	public DataPollingThread(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	public void requestStop() {
		stopRequested = true;
		dataManager.dataQueue.enqueue("stop"); // wake up!
	}
	
	public void setProcessor(IDataProcess processor) {
		this.processor = processor;
	}

	@Override
	public void run() {

		for (;;) {

			boolean hasData = true;
			try {
				hasData = dataManager.dataQueue.waitUntilNotEmpty();
			} catch (Exception e) {
				hasData = false;
			}

			try {
				// The flag is checked after each wake-up and before dequeuing, so the stop marker
				// is left in the queue rather than processed.
				if (stopRequested) return;
				if (!hasData) continue;

				Object obj = dataManager.dataQueue.dequeueHighestPriority();
				// Entries that are not IDataObject, such as a string marker, are dequeued and
				// dropped.
				if (obj != null && obj instanceof IDataObject && processor != null) {
					boolean processed = processor.processData(obj, dataManager);
					if (!processed) {
						dataManager.networkQueue.enqueue(obj);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void start() {
		// Cleared before super.start(), so a requestStop() made before start() is undone here,
		// but not one made while the thread starts.
		stopRequested = false;
		super.start();
	}
}
