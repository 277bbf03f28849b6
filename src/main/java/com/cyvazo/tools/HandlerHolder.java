package com.cyvazo.tools;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Registry of the screens' handlers. Each entry is a (tag, Handler) pair; a handler registered
 * again is moved to the end, so the last entry is the screen that registered most recently.
 * Every send/post delivers its own Message(what, arg1, arg2, obj) to all registered handlers,
 * because several screens share one tag ("CommonActivity") and each must get the message.
 * With no handler registered a message is dropped. Callable from any thread.
 */
public class HandlerHolder {

	/**
	 * Handlers are matched by identity. tag may be null and is returned as given.
	 */
	protected static class Entry {
		final String tag;
		final Handler handler;

		Entry(String tag, Handler handler) {
			this.tag = tag;
			this.handler = handler;
		}
	}

	protected final ArrayList<Entry> entries = new ArrayList<Entry>();

	public synchronized void registerHandler(Handler handler, String tag) {
		if (handler == null)
			return;

		// Removing first keeps each handler in the list once and moves a re-registered one to the
		// end.
		removeEntry(handler);
		entries.add(new Entry(tag, handler));
	}

	public synchronized void unregisterHandler(Handler handler) {
		removeEntry(handler);
	}

	/**
	 * Callers hold the lock, since only the synchronized methods call this.
	 */
	protected void removeEntry(Handler handler) {
		// Walks backwards so remove(i) does not skip the next entry.
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (entries.get(i).handler == handler)
				entries.remove(i);
		}
	}

	/**
	 * @return the tag of the most recently registered handler, or null when none is registered
	 */
	public synchronized String getTopActivity() {
		if (entries.isEmpty())
			return null;
		return entries.get(entries.size() - 1).tag;
	}

	/**
	 * @return the most recently registered handler, the one a message would reach last, or null
	 *         when a message would be dropped
	 */
	public synchronized Handler peekMessage() {
		if (entries.isEmpty())
			return null;
		return entries.get(entries.size() - 1).handler;
	}

	/**
	 * A copy taken under the lock lets deliver send without holding it, so handlers may register
	 * or unregister meanwhile.
	 */
	protected synchronized Handler[] handlers() {
		Handler[] list = new Handler[entries.size()];
		for (int i = 0; i < list.length; i++)
			list[i] = entries.get(i).handler;
		return list;
	}

	/**
	 * Gives each registered handler its own copy of the message.
	 */
	public void deliver(int what, int arg1, int arg2, Object obj, long delayMillis) {
		for (Handler handler : handlers()) {
			// Each handler needs its own Message, because one Message cannot sit in two queues.
			Message msg = Message.obtain(handler, what, arg1, arg2, obj);
			// A zero or negative delay sends at once.
			if (delayMillis > 0)
				handler.sendMessageDelayed(msg, delayMillis);
			else
				handler.sendMessage(msg);
		}
	}

	/**
	 * The senders below differ only in which of arg1, arg2 and obj they fill. Each one goes to
	 * every registered handler.
	 */
	public void sendEmpty(int what) {
		deliver(what, 0, 0, null, 0);
	}

	public void postEmpty(int what) {
		deliver(what, 0, 0, null, 0);
	}

	public void setState(int what) {
		deliver(what, 0, 0, null, 0);
	}

	public void sendCommand(int what) {
		deliver(what, 0, 0, null, 0);
	}

	public void sendEvent(int what) {
		deliver(what, 0, 0, null, 0);
	}

	public void showDialog(int what) {
		deliver(what, 0, 0, null, 0);
	}

	public void setScreenId(int what) {
		deliver(what, 0, 0, null, 0);
	}

	public void sendEvent(int what, Object obj) {
		deliver(what, 0, 0, obj, 0);
	}

	public void postObject(int what, Object obj) {
		deliver(what, 0, 0, obj, 0);
	}

	public void postEmptyDelayed(int what, long delayMillis) {
		deliver(what, 0, 0, null, delayMillis);
	}

	public void sendEventArgs(int what, int arg1, int arg2) {
		deliver(what, arg1, arg2, null, 0);
	}

	public void sendIntRequest(int what, int arg1, int arg2) {
		deliver(what, arg1, arg2, null, 0);
	}

	public void sendMessageArgs(int what, int arg1, int arg2) {
		deliver(what, arg1, arg2, null, 0);
	}

	/**
	 * The text travels in obj, and arg2 is always 0.
	 */
	public void sendTextRequest(int what, int arg1, String text) {
		deliver(what, arg1, 0, text, 0);
	}

	public void sendTextMessage(int what, int arg1, String text) {
		deliver(what, arg1, 0, text, 0);
	}

	public void sendCommand(int what, int arg1, String text) {
		deliver(what, arg1, 0, text, 0);
	}
}
