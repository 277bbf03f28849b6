/*
 * Runs HTTP GET and POST requests one at a time on its own HandlerThread and reports each result
 * to a Listener. Messages with what 0 carry a URL string and go to executeGet; any other what
 * carries a String array of URL and body and goes to executePost. Both open a connection with
 * timeouts and client headers, read the response, and call onSuccess with the body stream only for
 * status 200, onFailure otherwise. The stream is closed once the listener returns, so onSuccess
 * must read it before returning.
 */
package com.nhn.android.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpSender {
    private Handler handler;
    private HandlerThread handlerThread;
    Listener listener;
    private String cookie;
    int threadPriority;
    String threadName;

    public interface Listener {
        void onSuccess(String url, InputStream data);

        void onFailure(String url);
    }

    /**
     * The fields are set before startHandlerThread, which reads threadName and threadPriority.
     */
    public HttpSender(int priority, Listener listener, String threadName) {
        this.threadPriority = priority;
        this.listener = listener;
        this.threadName = threadName;
        startHandlerThread();
    }

    private void writeBytes(OutputStream outputStream, byte[] bytes) throws IOException {
        // Closing the buffered wrapper also closes the connection's output stream, which finishes
        // the body before the response is read.
        outputStream = new BufferedOutputStream(outputStream);
        outputStream.write(bytes, 0, bytes.length);
        outputStream.flush();
        outputStream.close();
    }

    private void handleFailure(String url, int responseCode) {
        if (listener != null)
            listener.onFailure(url);

    }

    private void handleResponse(String url, int responseCode, InputStream inputStream) {
        // Only exactly 200 counts as success; 201 or 204, for example, go to onFailure.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            notifySuccess(url, inputStream);
        } else {
            handleFailure(url, responseCode);
        }
    }

    private void notifySuccess(String url, InputStream inputStream) {
        if (listener != null)
            listener.onSuccess(url, inputStream);

    }

    private void setRequestHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (!TextUtils.isEmpty(cookie))
            connection.setRequestProperty("Cookie", cookie);

    }

    private void startHandlerThread() {
        handlerThread = new HandlerThread(threadName);
        // A priority of -1 leaves the thread's default priority.
        if (threadPriority != -1)
            handlerThread.setPriority(threadPriority);

        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            // handleMessage runs on the handler thread, so listener callbacks arrive there, not on
            // the caller's thread.
            @Override
            public void handleMessage(Message message) {
                if (message.what == 0)
                    executeGet((String) message.obj);
                else
                    executePost(((String[]) message.obj)[0],
                            ((String[]) message.obj)[1]);
            }
        };
    }

    private HttpURLConnection openConnection(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) (new URL(url)).openConnection();
            // Connect and read each time out after 10 seconds. User-Agent and Referer come from
            // the strings stored in NMapDataConfig by DataManager.initialize.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", NMapDataConfig.getUserAgent());
            connection.setRequestProperty("Referer", NMapDataConfig.getReferer());
        } catch (MalformedURLException e) {
            Log.e("HttpSender", e.getMessage(), e);
            connection = null;
        } catch (IOException e) {
            // A bad URL or an I/O failure yields null, which the callers report through onFailure.
            Log.e("HttpSender", e.getMessage(), e);
            connection = null;
        } finally {
            if (connection != null)
                connection.disconnect();

        }

        return connection;
    }

    /**
     * Ends the handler thread once the requests already queued have run.
     */
    public void release() {
        handlerThread.quitSafely();
    }

    public void cancelPendingRequests() {
        try {
            // Drops queued messages that have not started; a request already running on the thread
            // still finishes and calls back.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enqueueGet(String url) {
        // what 0 routes the URL to executeGet on the handler thread.
        Message.obtain(handler, 0, url).sendToTarget();
    }

    void executePost(String url, String postData) {
        // A null URL returns without any callback.
        if (url != null) {
            HttpURLConnection connection = openConnection(url);
            if (connection != null) {
                InputStream inputStream = null;
                try {
                    setRequestHeaders(connection);
                    // setDoOutput makes HttpURLConnection send a POST; a null body skips writing.
                    connection.setDoOutput(true);
                    if (postData != null) {
                        byte[] data = postData.getBytes("UTF-8");
                        // The fixed length is the UTF-8 byte count, not the character count: "a=한"
                        // is 3 characters but 5 bytes.
                        connection.setFixedLengthStreamingMode(data.length);
                        writeBytes(connection.getOutputStream(), data);
                    }
                    // getInputStream throws for statuses from 400 up, so those reach the catch and
                    // onFailure instead of handleResponse.
                    inputStream = connection.getInputStream();
                    handleResponse(url, connection.getResponseCode(), inputStream);
                } catch (IOException e) {
                    Log.e("HttpSender", e.getMessage(), e);
                    if (listener != null)
                        listener.onFailure(url);

                } finally {
                    if (inputStream != null)
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                }
            } else if (listener != null) {
                listener.onFailure(url);
            }
        }
    }

    void executeGet(String url) {
        if (url != null) {
            HttpURLConnection connection = openConnection(url);
            if (connection != null) {
                InputStream inputStream = null;
                try {
                    // GET sends no Content-Type or Cookie, since only executePost calls
                    // setRequestHeaders.
                    inputStream = connection.getInputStream();
                    handleResponse(url, connection.getResponseCode(), inputStream);
                } catch (IOException e) {
                    Log.e("HttpSender", e.getMessage(), e);
                    if (listener != null)
                        listener.onFailure(url);

                } finally {
                    if (inputStream != null)
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                }
            } else if (listener != null) {
                listener.onFailure(url);
            }
        }
    }
}
