package com.nhn.android.data;

/**
 * A request handled by the data engine: DataManager queues it, DataPollingThread offers it to the
 * IDataProcess and NetworkThread fetches its URL. The reply comes back through callbackFunc.
 */
public interface IDataObject {

	/**
	 * Receives the reply: an InputStream (HttpResponse) over the body on success, null with an
	 * error code (1024 and up) on failure. A cancel request receives the network thread's session
	 * list instead.
	 */
	public void callbackFunc(Object response, int offscreen, int responseCode);

	/** The Cookie header value, or null to send none. */
	public String getCookie();

	/**
	 * Higher values are dequeued first; equal values keep their queue order.
	 */
	public int getPriority();

	/** Identifies the request for DataManager.cancelRequest and removeRequest. */
	public int getRequestKey();

	/** Groups requests for DataManager.cancelRequestsByType. */
	public int getRequestType();

	public String getRequestUrl();

	/** The max-age the reply's Cache-Control header gave, in seconds. */
	public void setCacheControl(long cacheTime);
}
