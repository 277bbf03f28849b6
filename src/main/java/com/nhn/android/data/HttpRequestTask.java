package com.nhn.android.data;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nhn.android.maps.nmapdata.DataError;
import com.nhn.android.maps.nmapmodel.ResultModel;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * AsyncTask를 대신하여 요청 URL을 여러 스레드에 나누어 처리하기 위해 사용하는 java.util.concurrent.Executor
 * 환경에서 http 요청을 처리하는 AsyncTask 클래스입니다.
 *
 */

public abstract class HttpRequestTask<Result extends ResultModel> {
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * Example: with 4 processors there are 5 core threads and at most 9 threads, and idle extra
	 * threads exit after 10 seconds.
	 */
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAX_POOL_SIZE = 2*CPU_COUNT + 1;
	/**
	 * The queue holds only five waiting tasks. Once all MAX_POOL_SIZE threads are busy and the
	 * queue is full, DiscardOldestPolicy silently drops the oldest queued fetch, and its handler
	 * gets no message at all.
	 */
	private static final BlockingQueue<Runnable> POOL_QUEUE = new LinkedBlockingQueue<Runnable>(5);
	public static final Executor EXECUTOR = new ThreadPoolExecutor(
			CORE_POOL_SIZE,
			MAX_POOL_SIZE,
			10,
			TimeUnit.SECONDS,
			POOL_QUEUE,
			new ThreadPoolExecutor.DiscardOldestPolicy()
			);
	
	private boolean cancelled;
	private Handler handler;
	private int what;
	
	public HttpRequestTask(Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}
	
	/**
	 * HTTP 데이터를 읽어들이는 스레드의 interrupt의 상태를 점검하여 이후 동작을 취소합니다. 
	 * @throws InterruptedException
	 */
	private void checkCancelled() throws InterruptedException {
		// Checked only before connecting and before reading, so an in-flight read is never
		// interrupted. The cancelled flag is never set inside this class.
		if (cancelled) throw new InterruptedException();
	}
	
	/**
	 * url 주소를 접속하여 HTTP로 데이터를 읽어들이고 결과를 handler로 통지하는 알고리즘을 구현합니다.
	 * 별도의 스레드풀을 이용하는 fetchAsync() 와는 달리 동기화 환경에서 동작하고 결과를 바로 얻기 때문에 반드시 별도 스레드 안에서 호출되어야합니다.
	 */
	private void fetchUrl(String url) {
		InputStream inputStream = null;
		HttpURLConnection conn = null;
		try {
			checkCancelled();
			
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection(); 

			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.connect();

			// Any status other than 200 is reported to the handler as DataError 1030.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Message.obtain(handler, what, new DataError(1030, null)).sendToTarget();
			}
			else {
				checkCancelled();
				
				inputStream = conn.getInputStream();
				Result result = parseStream(inputStream);
				Message msg;
				if (result.errInfo != null)
					msg = Message.obtain(handler, what, new DataError(result));
				else 
					msg = Message.obtain(handler, what, result);
				msg.sendToTarget();
			}

		}
		catch (InterruptedException e) {
			// A cancelled fetch sends nothing to the handler.
			Log.d("HttpAsyncTask", "interrupted");
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any other failure, parse errors included, is also reported as 1030.
			Message.obtain(handler, what, new DataError(1030, null)).sendToTarget();
		}
		finally {
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * 요청한 url 데이터를 읽고 구문 분석한 결과를 리턴합니다.
	 */
	protected abstract Result parseStream(InputStream in);
	/**
	 * 지정한 URL을 HTTP 접속하여 인터넷으로부터 데이터를 비동기적으로 읽어들이고 결과를 handler로 리턴합니다.
	 * 
	 * java.util.concurrent.Executor 객체를 이용하여 스레드 풀을 관리합니다.
	 */
	public void fetchAsync(final String url) {

		EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {

				fetchUrl(url);

			}

		});

	}
}
