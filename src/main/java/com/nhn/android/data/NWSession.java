/*
 * Holds the state of one HTTP request for a network thread. bindDataObject copies the request URL
 * from an IDataObject and parses it into a URL and a port. The public fields carry the socket,
 * buffer, header and progress values. reset returns the fields to their starting values so that
 * the session can be used again.
 */
package com.nhn.android.data;

import android.util.Log;

import java.net.URL;
import java.nio.channels.SocketChannel;

public class NWSession {
	private int state = 0;
	private URL url;
	
	public int getState() {
		return state;
	}
	public void setState(int st) {
		state = st;
	}
	
	public String requestUrl;
	public String requestText;
	/**
	 * Default for URLs without an explicit port; bindDataObject and reset both come back to 80.
	 */
	public int port = 80;
	public SocketChannel channel;
	public byte[] buffer = null;
	public int capacity = 0;
	public int length = 0;
	public int contentSized = 0;
	public int contentLength = 0;
	public int headerLength = 0;
	public boolean connected = false;
	public int statusCode = 0;
	public boolean chunked = false;
	public boolean headersParsed = false;
	public long lastActivityTime = 0;
	public int resetCount = 0;
	public int connectFailures = 0;
	public long connectTime = 0;
	public long bytesReceived = 0;
	public IDataObject dataObject;
	public boolean cancelled = false;
	public boolean gzipped = false;
	
	public void bindDataObject(IDataObject obj) {
		// requestUrl is set before parsing so the log line below can show the URL that failed.
		requestUrl = obj.getRequestUrl();
		try {
			setUrl(new URL(obj.getRequestUrl()));
		} catch (Exception e) {
			Log.e("NWSession", "makeInfo url " + requestUrl);
			// no URL to fetch: the network thread fails the request (schemeCode sees none)
			setUrl(null);
			requestUrl = null;
		}
		dataObject = obj;
		
		// getPort() is -1 when the URL has no explicit port (or there is no URL), so it falls
		// back to 80.
		port = url != null ? url.getPort() : -1;
		if (port<=0) port = 80;
	}

	public void setUrl(URL url) {
		this.url = url;
	}
	public URL getUrl() {
		return url;
	}
	
	/**
	 * The channel reference is only dropped here and is not closed, so any closing has to happen
	 * before reset.
	 */
	public void reset() {
		setUrl(null);
		state = 0;
		requestUrl = null;
		port = 80;
		channel = null;
		buffer = null;
		capacity = 0;
		length = 0;
		contentSized = 0;
		contentLength = 0;
		headerLength = 0;
		connected = false;
		statusCode = 0;
		chunked = false;
		headersParsed = false;
		lastActivityTime = 0;
		resetCount = 0;
		connectFailures = 0;
		connectTime = 0;
		bytesReceived = 0;
		requestUrl = null;
		dataObject = null;
		cancelled = false;
		gzipped = false;
		requestText = null;
	}
	
}
