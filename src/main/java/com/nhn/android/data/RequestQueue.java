/*
 * Holds pending requests for producer and consumer threads. Every method synchronizes on this
 * queue, enqueue wakes threads blocked in waitUntilNotEmpty, and dequeueHighestPriority takes the
 * IDataObject with the highest priority. The queue holds at most 200 items.
 */
package com.nhn.android.data;

import java.util.ArrayList;

public class RequestQueue {
    private final ArrayList<Object> queue;

    public RequestQueue(String name) {
        queue = new ArrayList<Object>();
    }

    public synchronized boolean waitUntilNotEmpty()
            throws InterruptedException {
        // Loops because wait can return spuriously or after another consumer has already emptied
        // the list. It only ever returns true.
        while (queue.size() == 0)
            wait();

        return true;
    }

    public synchronized boolean removeByKey(int key) {
        // Scans from the end, so with duplicate keys only the most recently added match is removed
        // per call.
        for (int index = queue.size() - 1; index >= 0; index--) {
            Object object = queue.get(index);
            if (object instanceof IDataObject && ((IDataObject) object).getRequestKey() == key) {
                queue.remove(index);
                return true;
            }
        }
        return false;
    }

    public synchronized boolean enqueue(Object object) {
        // At 200 items, the oldest IDataObject with request type 12 is evicted to make room. If
        // there is none, the new item is rejected and false is returned.
        if (queue.size() == 200) {
            for (int i = 0; i < queue.size(); i++) {
                Object queued = queue.get(i);
                if ((queued instanceof IDataObject)
                        && ((IDataObject) queued).getRequestType() == 12) {
                    queue.remove(i);
                    break;
                }
            }

            if (queue.size() == 200) {
                return false;
            }
        }
        queue.add(object);
        notifyAll();
        return true;
    }

    public synchronized Object dequeueHighestPriority() {
    	int queueSize = queue.size();
        if (queueSize == 0) {
            return null;
        }
        int index = 0;
        Object object = queue.get(0);
        if (object instanceof IDataObject) {
            // Ties keep the earlier item, since only a strictly higher priority moves the index:
            // priorities 2, 5, 5 take index 1. If the head is not an IDataObject, it is returned
            // without scanning.
            int highestPriority = ((IDataObject) object).getPriority();
            for (int i = 1; i < queueSize; i++) {
                object = queue.get(i);
                if (object instanceof IDataObject) {
                    int priority = ((IDataObject) object).getPriority();
                    if (highestPriority < priority) {
                        highestPriority = priority;
                        index = i;
                    }
                }
            }
        }
        return queue.remove(index);
    }

    public synchronized void removeByType(int requestType) {
        // Iterating backwards keeps the indices still to visit valid as matches are removed.
        for (int index = queue.size() - 1; index >= 0; index--) {
            Object object = queue.get(index);
            if ((object instanceof IDataObject)
                    && ((IDataObject) object).getRequestType() == requestType) {
                queue.remove(index);
            }
        }
    }

    public synchronized void clear() {
        for (int index = queue.size() - 1; index >= 0; index--) {
            queue.remove(index);
        }
    }

}
