/*
 * Runs queued data requests as HTTP/1.1 GET exchanges over non-blocking socket channels that share
 * one selector, and delivers each result or numeric error code to the request object's
 * callbackFunc. run waits on the request queue, then runLoop repeats three steps: it fills the
 * sessions vector from the session pool up to maxSessions, lets processSessions start connects and
 * apply timeouts and retries, and lets selectKeys finish connects, send requests and read replies.
 * Received bytes collect in each session's byte array; parseStatusLine, checkComplete and readBody
 * find the header end, Content-Length or chunked framing, and HttpResponse.parse builds the
 * result. Cancellations enqueued from other threads are drained by notifyCancelled at many points
 * in these loops.
 */
package com.nhn.android.data;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.util.Assertion;
import com.nhn.android.util.EmulatorChecker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Selector driven HTTP/1.1 client thread that runs the queued data requests.
 */

public class NetworkThread extends Thread {

	/**
	 * Cleared when the constructor cannot open a selector; run then fails every request with 1029
	 * instead of calling runLoop, and connect skips selector registration.
	 */
	private boolean selectorReady = true;

	/**
	 * Public and static, yet the constructor rewrites it to 5 or 1 after the pools below are
	 * already sized from its earlier value.
	 */
	public static int maxSessions = 5;
	/**
	 * Active sessions in dispatch order; processSessions walks it by index, so a removal shifts
	 * later sessions down by one.
	 */
	private final Vector<NWSession> sessions;
	private final RequestQueue requestQueue;
	/**
	 * Filled by enqueueCancel from any thread and drained on this thread by notifyCancelled.
	 */
	private final RequestQueue cancelQueue;
	private final SessionPool sessionPool;

	private AddressResolver addressResolver;

	private static final String CRLF = "\r\n";
	private static final String CHUNKED = "chunked";

	private Selector selector = null;

	private final BufferPool bufferPool;

	/**
	 * Size of each pooled ByteBuffer and also the first size and later growth step of a session's
	 * receive array in appendData.
	 */
	public static int bufferSize = 8192;

	/**
	 * Shared by every buildRequest call; between calls it holds only the four-character "GET "
	 * prefix.
	 */
	private final StringBuilder requestBuilder = new StringBuilder();
	/**
	 * Volatile because shutdown clears it from another thread; run checks it each pass and
	 * readSession checks it before delivering a success.
	 */
	private volatile boolean running = true;

	public NetworkThread(RequestQueue requestQueue) {
		this.requestQueue = requestQueue;
		cancelQueue = new RequestQueue("CancelQueue");
		sessions = new Vector();
		// Both pools take maxSessions as it stands before the try block resets it.
		bufferPool = new BufferPool(maxSessions, bufferSize);
		sessionPool = new SessionPool(maxSessions);
		addressResolver = new AddressResolver();

		try {
			selector = openSelector();
			// On API level 8 or later, wakeup makes the next select call return at once instead of
			// blocking.
			if(Build.VERSION.SDK_INT >= 8) {
				selector.wakeup();
			}
			selectorReady = true;
			maxSessions = 5;
		} catch (Exception e) {
			e.printStackTrace();
			selectorReady = false;
			maxSessions = 1;

			if(selector != null && selector.isOpen()) {
				try {
					selector.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			selector = null;
		}
	}

	/**
	 * Copies dataSize bytes from buffer into session.buffer at session.length and returns 0, or
	 * 1025 on failure. The array is always one byte longer than capacity. The first call allocates
	 * bufferSize + 1 bytes. The first time data would reach capacity, the array is resized once
	 * from the parsed lengths; after that it grows by bufferSize each time. Example: capacity
	 * 8192, length 8000, dataSize 500, contentLength 20000, headerLength 300 gives newSize 20801
	 * and capacity 20800.
	 */
	private int appendData(NWSession session, ByteBuffer buffer, int dataSize) {
		final String TAG = "NWTHREAD";
		if (session == null)
			return 1025;
		if (buffer == null)
			return 1025;

		if (session.capacity != 0) {
			// Growth also triggers when the data would exactly fill capacity, because the test is
			// >=.
			if (session.length + dataSize >= session.capacity) {
				if (session.contentSized == 0) {
					int contentLength = session.contentLength;
					int newSize = contentLength + session.headerLength + dataSize + 1;
					// The sized growth needs a non-negative length, a positive newSize (no int
					// overflow), a size under 5 MiB, and either an unknown length (0) or a size
					// larger than the data needs; any other case is logged and fails with 1025.
					if (contentLength > -1 && newSize > 0
						&& newSize < 5 * 1024 * 1024
						&& (contentLength == 0 || newSize > session.length + dataSize)) {
						byte[] temp;
						// A contentLength of 0 means no Content-Length was parsed, such as a
						// chunked reply, so a fixed 150 KiB array is used.
						if (contentLength == 0) {
							newSize = 150 * 1024;
							temp = new byte[newSize];
							session.capacity = newSize;
						} else {
							temp = new byte[newSize];
							session.capacity = newSize - 1;
						}
						System.arraycopy(session.buffer, 0, temp, 0,
							session.length);
						session.buffer = temp;
						session.contentSized = 1;
					} else {
						Log.e(TAG, "abnormal content length : "
							+ session.contentLength + " " + session.headerLength + " "
							+ dataSize + " " + session.requestUrl);
						return 1025;
					}
				} else {
					// After the one sized growth, each further growth adds bufferSize bytes and
					// copies the whole array again.
					byte[] temp = new byte[session.length + bufferSize + 1];
					System
						.arraycopy(session.buffer, 0, temp, 0, session.length);
					session.capacity = session.length + bufferSize;
					session.buffer = temp;
				}
			}
		} else {
			int initialSize = bufferSize;
			session.buffer = new byte[initialSize + 1];
			session.capacity = initialSize;
			session.contentSized = 0;
		}
		// Even after growth, a negative size or a chunk that would not fit in the array fails with
		// 1025 before any copy.
		if (dataSize < 0 || dataSize > session.buffer.length - session.length) {
			return 1025;
		}
		buffer.get(session.buffer, session.length, dataSize);
		session.length += dataSize;
		return 0;
	}

	/**
	 * Called by selectKeys for a readable key in state 4; checkState with opType 2 runs one
	 * readResponse. On 1026, a status outside 200 to 299 is reported as 1025 with no data, while a
	 * 2xx reply is parsed and reported with 1030 unless the session was cancelled or the thread is
	 * stopping. 1025 is reported as such. Both outcomes remove and release the session, and the
	 * caller then cancels the key. Any other code returns at once and leaves the session
	 * registered.
	 */
	private int readSession(NWSession session, SelectionKey key)
		throws IOException {
		int result;
		result = checkState(session, 2);
		if (Assertion.checkNotNull(session.dataObject) == false) {
			return 1025;
		}

		if (Assertion.checkNotNull(session.channel) == false) {
			return 1025;
		}

		if (result == 1026) {
			if (session.statusCode < 200 || session.statusCode >= 300) {
				if (session.dataObject != null) {
					session.dataObject.callbackFunc(null, 0, 1025);
				}
			} else {
				if (running) {
					if (session.dataObject != null) {
						HttpResponse ret;
						ret = buildResponse(session);
						// Pending cancellations are drained right before the cancelled flag is
						// read.
						notifyCancelled();
						if (!session.cancelled) {
							session.dataObject.callbackFunc(ret, ret.length, 1030);
						}
					}
				}
			}
		} else if (result == 1025) {
			if (session.dataObject != null) {
				session.dataObject.callbackFunc(null, 0, 1025);
			}
		} else {
			return result;
		}

		sessions.remove(session);
		releaseSession(session);
		return result;
	}

	/**
	 * Parses the hex digits in [start, end) as a chunk size; a byte that is not a hex digit adds a
	 * 0 digit. Example: "1a" gives 1 * 16 + 10 = 26.
	 */
	private int parseHexLength(byte[] array, int start, int end) {
		int result = 0;
		for (int idx = start; idx < end; idx++) {
			int digit = 0;
			if (array[idx] >= '0' && array[idx] <= '9')
				digit = array[idx] - '0';
			if (array[idx] >= 'a' && array[idx] <= 'f')
				digit = array[idx] - 'a' + 10;
			if (array[idx] >= 'A' && array[idx] <= 'F')
				digit = array[idx] - 'A' + 10;
			// Checks before multiplying that result * 16 + digit stays within Integer.MAX_VALUE,
			// and returns -1 otherwise so readBody rejects the chunk.
			if (result > (Integer.MAX_VALUE - digit) / 16) {
				return -1;
			}
			result = result * 16 + digit;
		}
		return result;
	}

	private void addSession(NWSession session) {
		sessions.add(session);
	}

	private void onHeadersParsed(NWSession session, ParseState state) {
	}

	private void logDebug(String msg) {

	}

	/**
	 * Drops a session without any callback: closes its channel, removes it, returns it to the pool
	 * and cancels its key.
	 */
	private void closeSession(SelectionKey key, NWSession session)
		throws IOException {
		if (session.channel != null) {
			session.channel.close();
			session.channel = null;
		}
		sessions.remove(session);
		releaseSession(session);
		key.cancel();
	}

	/**
	 * Fails every session with 1034 through closeAll, then cancels the current key and each
	 * remaining selected key, removing them from the selected set.
	 */
	private void cancelAllKeys(Iterator<SelectionKey> iter, SelectionKey key) {
		closeAll();

		while (true) {
			key.cancel();
			if (iter.hasNext() == false) {
				break;
			}
			key = iter.next();
			iter.remove();
		}
	}

	/**
	 * Reports errorCode and drops the session; returning false tells processSessions that the
	 * entry was removed, so its index must not advance.
	 */
	private boolean failSession(NWSession session, int errorCode) {
		if (session.dataObject != null) {
			session.dataObject.callbackFunc(null, 0, errorCode);
		}
		sessions.remove(session);
		releaseSession(session);
		return false;
	}

	/**
	 * Returns true to keep the session, or false after removing and releasing it. A cancelled
	 * session is closed and dropped without a callback. After 15 s without activity, a session in
	 * state 1 is retried from state 0 until its third connect failure, which reports 1029. A
	 * session in state 4 goes through retryWithReset, and any other state reports 1035. A connect
	 * older than 60 s also reports 1035, whatever the recent activity.
	 */
	private boolean checkTimeout(NWSession session, long curTime) {

		if (session.cancelled == true) {
			if (session.channel != null) {
				try {
					session.channel.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				session.channel = null;
			}
		} else if ((curTime - session.lastActivityTime) >= 15000) {
			if (session.getState() == 1) {
				session.connectFailures++;
				int errorCode;
				// connectFailures persists across passes. Example: timeouts one and two reset the
				// session to state 0, and the third reports 1029.
				if (session.connectFailures < 3) {
					session.requestText = null;
					if (session.channel != null) {
						try {
							session.channel.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						session.channel = null;
					}

					session.setState(0);
					return true;
				}
				if (session.dataObject != null) {
					errorCode = 1029;
					session.dataObject.callbackFunc(null, 0, errorCode);
				}
			} else if (session.getState() == 4) {
				int ret = retryWithReset(session);
				// 1036 means retryWithReset has already reconnected the session, so it stays in
				// the list.
				if (ret == 1036) {
					return true;
				}

				if (session.dataObject != null) {
					session.dataObject.callbackFunc(null, 0, ret);
				}

			} else {
				if (session.dataObject != null) {
					session.dataObject.callbackFunc(null, 0, 1035);
				}
			}
		} else {
			// connectTime is 0 until connect runs and after retryWithReset clears it, so the 60 s
			// cap counts from the latest connect.
			if ((session.connectTime != 0)
				&& ((curTime - session.connectTime) >= 60000)) {
				if (session.dataObject != null) {
					session.dataObject.callbackFunc(null, 0, 1035);
				}
			} else {
				return true;
			}
		}

		sessions.remove(session);
		releaseSession(session);
		return false;
	}

	/**
	 * Compares nCompare bytes of s1 from f1 with s2 from f2, and returns false instead of reading
	 * past either array.
	 */
	private boolean regionMatches(byte[] s1, byte[] s2, int f1, int f2,
		int nCompare) {
		if (s1.length - f1 < nCompare) {
			return false;
		}

		if (s2.length - f2 < nCompare) {
			return false;
		}

		for (int i = 0; i < nCompare; i++) {
			if (s1[f1 + i] != s2[f2 + i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Dispatches on the session state and operation: opType 0 connects a state 0 session, 1 writes
	 * the request in state 1 or 2, and 2 reads in state 4. Every other pairing returns 0. connect
	 * results map -1 to 1031, 1 to 0, 2 to 1033, and anything else to 1029.
	 */
	private int checkState(NWSession session, int opType) {
		switch (session.getState()) {
			case 0: {
				if (opType == 0) {

					int ret = connect(session);
					if (ret == -1) {
						return 1031;
					} else if (ret == 1) {
						return 0;
					} else if (ret == 2) {
						return 1033;
					} else {
						return 1029;
					}
				}
			}
			break;
			case 1:
			case 2: {
				if (opType == 1) {
					if (!writeRequest(session)) {
						return 1028;
					}
				}
			}
			break;
			case 4: {
				if (opType == 2) {
					return readResponse(session);
				}
			}
		}
		return 0;
	}

	/**
	 * Returns "\r\nCookie: " plus the cookie, or an empty string. The leading CRLF ends the
	 * previous header line, because buildRequest does not end User-Agent or Referer with CRLF.
	 */
	private String buildCookieHeader(IDataObject object) {
		StringBuilder cookieBuilder = new StringBuilder();
		if (object != null && object.getCookie() != null) {
			cookieBuilder.append("\r\nCookie: ");
			cookieBuilder.append(object.getCookie());
		}

		return cookieBuilder.toString();
	}

	/**
	 * On an emulator it sets the IPv4 preference property before opening; failures while checking
	 * or setting it are printed and ignored, and only Selector.open can throw.
	 */
	private Selector openSelector() throws IOException {
		Selector selector = null;
		try {
			if (EmulatorChecker.isEmulator()) {
				System.setProperty("java.net.preferIPv6Addresses", "false");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		selector = Selector.open();
		return selector;
	}

	/**
	 * Reads a number from the Cache-Control line: 15 skips "Cache-Control: ". The scan records the
	 * last '=' before the first '\r'. Example: "Cache-Control: max-age=300\r" stops at '\r', and
	 * the digits after '=' are read right to left, giving 3 * 100 + 0 * 10 + 0 = 300 for
	 * setCacheControl. Nothing is set when no '\r' has arrived yet or the line has no '='.
	 */
	private void parseCacheControl(NWSession session, ParseState state) {
		int idx = state.cacheControlPos + 15;
		long ret = 0;
		long mag = 1;
		int begin = 0;
		int end = 0;
		int i = idx;
		int last = session.length;
		begin = end = idx;

		while (i < last) {
			if (session.buffer[i] == '=') {
				end = i;
			}

			if (session.buffer[i] == '\r') {
				break;
			}

			i++;
		}

		if (i != last) {
			if (end != begin) {
				// digits between '=' and the end of the line
				for (i = i - 1; i > end; i--) {
					ret += (session.buffer[i] - '0') * mag;
					mag *= 10;
				}
				if (session.dataObject != null) {
					session.dataObject.setCacheControl(ret);
				}
			}
		}
	}

	/**
	 * Handles an invalid key: closes the channel, and if a data object exists reports 1034 and
	 * drops the session, returning false. It returns true when there is no data object, which
	 * selectKeys treats as fatal.
	 */
	private boolean abortSession(NWSession session) throws IOException {
		boolean b = true;
		if (session.channel != null) {
			session.channel.close();
			session.channel = null;
		}

		if (session.dataObject != null
			&& session.dataObject instanceof IDataObject) {
			session.dataObject.callbackFunc(null, 0, 1034);
			sessions.remove(session);
			releaseSession(session);
			b = false;
		}
		return b;
	}

	/**
	 * Like abortSession, but used after finishConnect fails: it reports 1029 and also cancels the
	 * key.
	 */
	private boolean abortKeySession(SelectionKey key, NWSession session)
		throws IOException {
		boolean b = true;

		if (session.channel != null) {
			session.channel.close();
			session.channel = null;
		}

		if (session.dataObject != null
			&& session.dataObject instanceof IDataObject) {
			session.dataObject.callbackFunc(null, 0, 1029);
			b = false;
			sessions.remove(session);
			releaseSession(session);
			key.cancel();
		}
		return b;
	}

	private int sessionCount() {
		return sessions.size();
	}

	/**
	 * 18 is the length of "Content-Encoding: "; the value counts as gzip only when its first four
	 * bytes are "gzip", checked within bounds by regionMatches.
	 */
	private void parseGzip(NWSession session, ParseState state) {
		int idx = state.gzipPos + 18;
		byte[] gzip = new String("gzip").getBytes();
		if (regionMatches(session.buffer, gzip, idx, 0, 4)) {
			session.gzipped = true;
		}
	}

	/**
	 * Drops the session without a callback and returns false, so processSessions keeps its index.
	 */
	private boolean removeSession(NWSession session) {
		sessions.remove(session);
		releaseSession(session);
		return false;
	}

	/**
	 * 19 skips "Transfer-Encoding: "; the seven value bytes are compared with "chunked" only when
	 * idx + 7 lies inside the received data.
	 */
	private void parseTransferEncoding(NWSession session, ParseState state) {
		int idx = state.transferEncodingPos + 19;
		byte[] chunk = CHUNKED.getBytes();

		if (idx + chunk.length < session.length) {
			if (session.buffer[idx] == chunk[0]
				&& session.buffer[idx + 1] == chunk[1]
				&& session.buffer[idx + 2] == chunk[2]
				&& session.buffer[idx + 3] == chunk[3]
				&& session.buffer[idx + 4] == chunk[4]
				&& session.buffer[idx + 5] == chunk[5]
				&& session.buffer[idx + 6] == 'd') {
				session.chunked = true;
			}
		}
	}

	/**
	 * Moves one queued request into a pooled session. It returns false when the queue yields
	 * nothing, the item is not an IDataObject, or the pool returns no session, and runLoop then
	 * stops filling.
	 */
	private boolean dispatchNext() {
		NWSession newSession;
		Object data = pollRequest();
		if (data != null) {
			if (data instanceof IDataObject) {
				newSession = sessionPool.obtain();
				if (newSession != null) {
					newSession.bindDataObject((IDataObject) data);
					addSession(newSession);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Handles a connect that returned 0. The third failure reports 1029, drops the cached address
	 * so the next request resolves the host again, and releases the session. Earlier failures
	 * close the channel and return to state 0, so the next processSessions pass connects again.
	 */
	private boolean retryOrFail(NWSession session) {
		session.connectFailures++;

		if (session.connectFailures >= 3) {
			if (session.dataObject != null) {

				session.dataObject.callbackFunc(null, 0, 1029);

			}

			sessions.remove(session);
			addressResolver
				.evict(session.getUrl().getHost(), session.port);
			releaseSession(session);
		} else {
			session.requestText = null;

			if (session.channel != null) {
				try {
					session.channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				session.channel = null;
			}

			session.setState(0);
			return true;
		}

		return false;
	}

	private int connect(NWSession session) {
		int scheme = schemeCode(session);
		// no URL fails the request at once (-1); an unresolved or failed connect reports 0,
		// which checkState retries
		int ret = 0;
		InetSocketAddress addr;
		if (scheme < 0) {
			return -1;
		}

		// A null address from the resolver leaves ret at 0, so checkState reports 1029 and
		// retryOrFail counts a failure.
		addr = addressResolver.resolve(session.getUrl().getHost(),
			session.port);
		if (addr != null) {
			try {
				// The non-blocking connect returns at once. The key for OP_CONNECT carries the
				// session as attachment, which is how selectKeys finds it when the connect
				// finishes.
				session.channel = SocketChannel.open();
				session.channel.configureBlocking(false);
				session.channel.connect(addr);
				session.lastActivityTime = SystemClock.elapsedRealtime();
				session.bytesReceived = session.connectTime = SystemClock
					.elapsedRealtime();
				session.setState(1);
				if (selectorReady) {
					SelectionKey key = session.channel.register(selector,
						SelectionKey.OP_CONNECT);
					key.attach(session);
				}
				ret = 1;
			} catch (Exception e) {
				// A failed open or connect drops the cached address and closes the half-made
				// channel.
				addressResolver.evict(session.getUrl().getHost(), session.port);
				if (session.channel != null) {
					try {
						session.channel.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}

					session.channel = null;
				}
			}
		}
		return ret;
	}

	/**
	 * Drains cancellations first, then takes the highest-priority request.
	 */
	private Object pollRequest() {
		notifyCancelled();
		Object object = requestQueue.dequeueHighestPriority();
		return object;
	}

	/**
	 * Reads the decimal value after "Content-Length: " (16 bytes) up to the first CR, right to
	 * left. Example: "Content-Length: 1234\r" gives 4 + 30 + 200 + 1000 = 1234. If no CR has
	 * arrived yet, contentLength stays unchanged.
	 */
	private void parseContentLength(NWSession session, ParseState state) {
		int size = session.length;
		int idx = state.contentLengthPos + 16;
		if (idx < size) {
			int lineEnd = idx;
			while (lineEnd < size) {
				if (session.buffer[lineEnd] == 0x0d)
					break;
				lineEnd++;
			}
			if (lineEnd == size)
				return;

			int contentLength = 0;
			int power = 1;
			for (int idy = lineEnd - 1; idy >= idx; idy--) {
				int ch = session.buffer[idy];
				contentLength += (ch - '0') * power;
				power *= 10;
			}
			session.contentLength = contentLength;
		}
	}

	/**
	 * Hands every queued cancel object the live sessions vector through callbackFunc with 0 and 0,
	 * until the cancel queue is empty; it runs before each dequeue, each session check and each
	 * selected key.
	 */
	private void notifyCancelled() {

		IDataObject curObj;

		while (true) {
			curObj = (IDataObject) cancelQueue.dequeueHighestPriority();
			if (curObj == null) {
				break;
			}

			curObj.callbackFunc(sessions, 0, 0);
		}
	}

	/**
	 * Walks cursor from its current value to session.length and records where each known header
	 * name starts, by its first byte plus the exact bytes after it. The match is case-sensitive
	 * and can hit anywhere, not only at a line start. The cursor + 12 test keeps the matchers'
	 * fixed reads, up to cursor + 12, inside the received data.
	 */
	private void scanHeaders(NWSession session, ParseState state) {

		int lineLength = 12;

		do {
			if (state.cursor >= session.length) {
				return;
			}

			if (session.buffer[state.cursor] == 'C') {

				if ((state.cursor + lineLength) < session.length) {

					if (isContentLength(session, state)) {
						state.contentLengthPos = state.cursor;
					} else if (isCacheControl(session, state)) {
						state.cacheControlPos = state.cursor;
					} else if (isSetCookie(session, state)) {
						state.setCookiePos = state.cursor;
						// The mark points 8 bytes past the matched 'C', just after "Cookie: ".
						state.addMark(state.cursor + 8);
					} else if (isContentEncoding(session, state)) {
						state.gzipPos = state.cursor;
					}
				}
			} else if (session.buffer[state.cursor] == 'T') {

				if ((state.cursor + lineLength) < session.length) {

					if (isTransferEncodingHeader(session, state)) {
						state.transferEncodingPos = state.cursor;
					}
				}
			} else if (session.buffer[state.cursor] == '\r') {
				if ((state.cursor + 3) <= session.length) {
					// Only the first CR LF CR LF is kept; parseStatusLine adds 4 to it to get
					// headerLength.
					if (state.endPos == 0) {
						if (isChunkTerminator(session, state)) {
							state.endPos = state.cursor;
						}
					}
				}
			}
			state.cursor++;
		} while (true);
	}

	/**
	 * Builds the request text, copies it into a pooled ByteBuffer and sends it with a single write
	 * call. It returns false when building fails, there is no channel, or the write throws; the
	 * buffer goes back to the pool in every case.
	 */
	private boolean writeRequest(NWSession session) {
		if (buildRequest(session) < 0) {
			return false;
		}

		if (session.channel == null) {
			return false;
		}

		byte[] src = session.requestText.getBytes();
		ByteBuffer buffer = null;

		// Spins until the pool hands out a buffer.
		while (buffer == null) {
			buffer = bufferPool.obtain();
		}

		buffer.clear();
		buffer.put(src);
		buffer.flip();

		boolean ret;
		try {
			session.channel.write(buffer);
			ret = true;
		} catch (Exception e) {
			ret = false;
		}

		buffer.flip();
		bufferPool.release(buffer);
		return ret;
	}

	/**
	 * The body passed to the parser is everything from headerLength up to length; for a chunked
	 * reply, readBody has already joined the chunks there.
	 */
	private HttpResponse buildResponse(NWSession session) throws IOException {

		return HttpResponse
			.parse(session.buffer, session.headerLength, session.length
				- session.headerLength, session.gzipped);
	}

	/**
	 * Serves sessions until none remain, then returns to run, which waits for more requests. Each
	 * pass fills free slots, processes sessions, and selects once. Any exception fails all
	 * sessions with 1034 and replaces the selector with a new one.
	 */
	private void runLoop() {
		try {
			do {
				while (sessionCount() < maxSessions) {
					if (dispatchNext() == false) {
						break;
					}
				}
				if (sessionCount() == 0) {
					break;
				}

				if (processSessions() == 0) {
					break;
				}
				selectKeys();
			} while (true);
		} catch (Exception e) {
			e.printStackTrace();
			closeAll();
			try {
				selector.close();
				selector = openSelector();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Matches CR LF CR LF at cursor; the caller has already seen '\r' at cursor and checked that
	 * the next three bytes fall within the received data.
	 */
	private boolean isChunkTerminator(NWSession session, ParseState state) {
		if (session.buffer[state.cursor + 1] == '\n') {
			if (session.buffer[state.cursor + 2] == '\r') {
				if (session.buffer[state.cursor + 3] == '\n') {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Performs one read per call into a pooled buffer. End of stream (-1) with headers received
	 * gives 1026 and state 5 when readBody succeeds and contentLength is positive, and 1025
	 * otherwise. End of stream before any headers gives 1024. Otherwise the bytes are appended and
	 * checkComplete decides: 1 means complete (1026), -1 means failure (1025), and 0 means more
	 * data is needed (1030). The channel is closed on end of stream and on every complete or
	 * failed read.
	 */
	private int readResponse(NWSession session) {
		final int REASON_OK = 1026;
		final int REASON_SOCKET = 1025;
		final int REASON_RECVTIMEOUT = 1024;
		final int REASON_INVALIDRESPONSE = 1030;
		final int STATE_RECVING = 5;

		int reason = REASON_SOCKET;
		int len = 0;
		ByteBuffer buffer = null;
		SocketChannel channel = session.channel;

		while (buffer == null) {
			buffer = bufferPool.obtain();
		}

		buffer.hasRemaining();
		try {
			len = channel.read(buffer);
			session.lastActivityTime = SystemClock.elapsedRealtime();
			if (len == -1) {
				if (session.buffer != null) {
					if (session.length <= 0 || session.headerLength <= 0) {
						reason = REASON_RECVTIMEOUT;
					} else {
						// This covers replies whose end is only known when the peer closes; for a
						// chunked body, readBody sets contentLength to the joined size.
						if (readBody(session) && session.contentLength > 0) {
							reason = REASON_OK;
							session.setState(STATE_RECVING);
						} else {
							reason = REASON_SOCKET;
						}
					}

				} else {
					reason = REASON_SOCKET;
				}
				channel.close();
			} else {
				buffer.flip();
				len = buffer.remaining();
				reason = appendData(session, buffer, len);
				buffer.clear();

				// appendData returns only 0 or 1025, so anything but 1025 means the data was
				// stored.
				if (reason != REASON_SOCKET) {
					boolean completed = false;

					switch (checkComplete(session)) {
						case 1:
							if (readBody(session) == false) {
								bufferPool.release(buffer);
								channel.close();
								return REASON_SOCKET;
							}
							completed = true;
							break;
						case -1:
							bufferPool.release(buffer);
							channel.close();
							return REASON_SOCKET;
						default:
					}

					if (completed) {
						reason = REASON_OK;
						session.setState(STATE_RECVING);
						channel.close();
					} else {
						// response not complete yet, keep receiving
						reason = REASON_INVALIDRESPONSE;
					}
				}
			}
		} catch (IOException e) {
			reason = REASON_SOCKET;
		}

		bufferPool.release(buffer);
		return reason;
	}

	/**
	 * Waits up to one second, then handles each selected key in turn: invalid, readable, then
	 * connectable. A plain continue moves to the next key. A break out of the labeled block or an
	 * exception cancels all sessions and keys and then leaves the loop through the final break.
	 */
	private void selectKeys() throws IOException {
		if (selector.select(1000L) <= 0) {
			return;
		}

		Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
		while (iter.hasNext()) {
			notifyCancelled();
			SelectionKey key = iter.next();
			iter.remove();

			try {
				// leaving this block drops every session and the remaining keys
				fatal: {
					if (!key.isValid()) {
						logDebug("key is not valid ");
						NWSession session = (NWSession) key.attachment();
						// With a data object, abortSession reports 1034 and only this key is
						// dropped; a session without one, or no attachment at all, is fatal.
						if (session != null) {
							if (!abortSession(session)) {
								key.cancel();
								continue;
							}
							logDebug("key invalid & data loss --> remove all session & keys");
						}
						break fatal;
					}

					if (key.isReadable()) {
						logDebug("isReadable");
						NWSession session = (NWSession) key.attachment();
						if (session == null) {
							logDebug("attachment session == null");
							break fatal;
						}
						if (session.channel == null) {
							logDebug("key is readable but session sock ch is null....session is not null "
								+ session.requestUrl);
							break fatal;
						}
						// Cancelled sessions are closed and dropped without any callback.
						if (session.cancelled) {
							logDebug("session canceled " + session.requestUrl);
							closeSession(key, session);
							continue;
						}
						// A readable key is ignored until its session has sent its request and
						// reached state 4.
						if (session.getState() != 4) {
							continue;
						}
						int ret = readSession(session, key);
						// On a complete (1026) or failed (1025) read, readSession has already
						// released the session, so only the key remains to cancel.
						if (ret == 1025 || ret == 1026) {
							key.cancel();
						}
						continue;
					}

					if (key.isConnectable()) {
						SocketChannel channel = (SocketChannel) key.channel();
						logDebug("isConnectable pending " + channel.isConnectionPending()
							+ " connected? " + channel.isConnected());
						// finishConnect completes the non-blocking connect; if it throws,
						// abortKeySession reports 1029, and a missing data object is treated as
						// fatal.
						if (channel.isConnectionPending()) {
							try {
								channel.finishConnect();
							} catch (Exception e) {
								NWSession session = (NWSession) key.attachment();
								if (session == null) {
									logDebug("Connec cahnnel finishException and attach session is null");
									break fatal;
								}
								if (!abortKeySession(key, session)) {
									continue;
								}
								logDebug("connect Exception --> abnormal & dataloss --> clear ALL!!");
								break fatal;
							}
						} else {
							logDebug("ch is not connted");
						}

						if (channel.isConnected()) {
							NWSession session = (NWSession) key.attachment();
							if (session != null) {
								if (session.cancelled) {
									logDebug("session canceled " + session.requestUrl);
								} else {
									// State 2 lets checkState with opType 1 write the request.
									// Registering the same channel again on the same selector
									// updates the existing key's interest set to OP_READ and its
									// attachment.
									session.setState(2);
									if (checkState(session, 1) != 1028) {
										session.lastActivityTime = SystemClock.elapsedRealtime();
										session.setState(4);
										channel.configureBlocking(false);
										channel.register(selector, SelectionKey.OP_READ)
											.attach(session);
										continue;
									}
									logDebug("Send_error");
									// A failed write reports 1028, and the session is closed and
									// dropped below.
									if (session.dataObject != null) {
										session.dataObject.callbackFunc(null, 0, 1028);
									}
								}
								closeSession(key, session);
								continue;
							}
							logDebug("channel is connected true but attach session is null");
						} else {
							logDebug("channel isConnected false!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						}
					}
					continue;
				}
				cancelAllKeys(iter, key);
			} catch (Exception e) {
				e.printStackTrace();
				cancelAllKeys(iter, key);
			}
			break;
		}
	}

	/**
	 * Checks that the 12 bytes after 'T' match the first 12 bytes of "ransfer-Encoding"; the
	 * caller has ensured cursor + 12 is in range.
	 */
	private boolean isTransferEncodingHeader(NWSession session, ParseState state) {
		byte[] target = "ransfer-Encoding".getBytes();
		if (session.buffer[state.cursor + 1] == target[0]) {
			if (session.buffer[state.cursor + 2] == target[1]) {
				if (session.buffer[state.cursor + 3] == target[2]) {
					if (session.buffer[state.cursor + 4] == target[3]) {
						if (session.buffer[state.cursor + 5] == target[4]) {
							if (session.buffer[state.cursor + 6] == target[5]) {
								if (session.buffer[state.cursor + 7] == target[6]) {
									if (session.buffer[state.cursor + 8] == target[7]) {
										if (session.buffer[state.cursor + 9] == target[8]) {
											if (session.buffer[state.cursor + 10] == target[9]) {
												if (session.buffer[state.cursor + 11] == target[10]) {
													if (session.buffer[state.cursor + 12] == target[11]) {
														return true;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Requires at least one session, because it starts with get(0); runLoop checks this first.
	 * Each handler returns true to keep the session, which advances i, or false after removing it,
	 * which lowers count while the next session shifts into slot i. Example: three sessions with
	 * the second removed: i becomes 1, count becomes 2, and get(1) is the former third. The
	 * remaining count is returned, and runLoop stops on 0.
	 */
	private int processSessions() {
		int count = sessions.size();
		int ret;
		int i;
		boolean bOk;
		NWSession session = sessions.get(0);
		// One timestamp serves all the timeout checks of this pass.
		long curTime = SystemClock.elapsedRealtime();
		i = 0;

		while (session != null) {

			notifyCancelled();
			// opType 0 only connects sessions in state 0; for any other state it returns 0, and
			// the session goes to checkTimeout.
			ret = checkState(session, 0);

			if (ret == 1031) {
				bOk = failSession(session, ret);
			} else if (ret == 1033) {
				bOk = removeSession(session);
			} else if (ret == 1029) {
				bOk = retryOrFail(session);
			} else {
				bOk = checkTimeout(session, curTime);

			}

			if (bOk) {
				i++;
			} else {
				count--;
			}

			if (i < count) {
				session = sessions.get(i);
			} else {
				session = null;
			}

		}

		return count;
	}

	/**
	 * Builds the request text into session.requestText and returns 0, or -1 when the session or
	 * its URL is null. Example result: "GET /a?b=1 HTTP/1.1\r\nHost: h\r\nUser-Agent: ua\r\n\r\n".
	 * A Referer line is added for one fixed host only, and the query is appended whenever
	 * requestUrl contains '?'.
	 */
	private int buildRequest(NWSession session) {
		final String HTTP_VERSION = "HTTP/1.1";
		if (session == null) {
			return -1;
		}

		if (session.requestUrl == null) {
			return -1;
		}
		final String headerEnd = CRLF + CRLF;
		int offset = session.requestUrl.indexOf("?");

		// "GET " is appended only while the builder is empty, which happens on the first call;
		// later calls reuse the prefix kept by setLength(4).
		if (requestBuilder.length() == 0) {
			requestBuilder.append("GET ");
		}
		requestBuilder.append(session.getUrl().getPath());

		if (offset > -1) {
			requestBuilder.append("?");
			requestBuilder.append(session.getUrl().getQuery());
		}
		requestBuilder.append(" " + HTTP_VERSION + CRLF);
		requestBuilder.append("Host: ");
		requestBuilder.append(session.getUrl().getHost());
		requestBuilder.append(CRLF);
		requestBuilder.append("User-Agent: ");
		requestBuilder.append(NMapDataConfig.getUserAgent());
		if (session.getUrl().getHost().equals("stats.portal.example")) {
			requestBuilder
					.append(CRLF +
							"Referer: ");
			requestBuilder.append(NMapDataConfig.getReferer());
		}

		String cookie = buildCookieHeader(session.dataObject);

		if (TextUtils.isEmpty(cookie) == false) {
			requestBuilder.append(cookie);
		}

		requestBuilder.append(headerEnd);
		session.requestText = requestBuilder.toString();
		// keep the leading "GET " for the next request
		requestBuilder.setLength(4);

		return 0;
	}

	/**
	 * Matches 'C' followed by "ookie", so both "Set-Cookie:" and any other "Cookie" token in the
	 * received bytes match.
	 */
	private boolean isSetCookie(NWSession session, ParseState state) {
		int idx;
		byte[] setCookie = "ookie".getBytes();
		idx = state.cursor;
		if (session.buffer[idx + 1] == setCookie[0]) {
			if (session.buffer[idx + 2] == setCookie[1]) {
				if (session.buffer[idx + 3] == setCookie[2]) {
					if (session.buffer[idx + 4] == setCookie[3]) {
						if (session.buffer[idx + 5] == 'e') {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns 1 when the whole reply has arrived, -1 on a framing error, and 0 to keep reading;
	 * headers are parsed again on each call until their end is found. With a Content-Length, the
	 * reply is complete once length reaches headerLength + contentLength. For a chunked reply,
	 * only the last seven bytes are searched for "\r\n0\r\n". A reply with neither framing stays
	 * pending until the peer closes, which readResponse handles.
	 */
	private int checkComplete(NWSession session) {
		int ret = 0;

		if (session.headersParsed == false) {
			ret = parseStatusLine(session);
			if (ret < 0) {
				return ret;
			}
		}

		if ((session.headerLength > 0) && (session.contentLength > 0)) {
			if (session.length >= session.headerLength + session.contentLength) {
				return 1;
			}
		} else {
			if ((session.headerLength > 0) && (session.length > session.headerLength)
				&& session.chunked) {
				int oldTail;
				// Example: a body ending "\r\n0\r\n\r\n" matches at length - 7, and i + 4 = length
				// - 3 stays inside the data.
				oldTail = session.length - 7;
				if (oldTail >= 0) {
					for (int i = oldTail; i + 4 < session.length; i++) {
						if (session.buffer[i] == '\r'
							&& session.buffer[i + 1] == '\n'
							&& session.buffer[i + 2] == '0'
							&& session.buffer[i + 3] == '\r'
							&& session.buffer[i + 4] == '\n') {
							return 1;
						}
					}
				} else {
					return -1;
				}
			}
		}

		return ret;
	}

	/**
	 * Takes sessions from the front of the vector, reporting 1034 to each one's data object, then
	 * removing and releasing it.
	 */
	private void closeAll() {
		int count;
		int i;
		NWSession session;

		if (sessionPool == null) {
			return;
		}

		count = sessions.size();
		for (i = 0; i < count; i++) {
			session = sessions.get(0);
			if (session != null && session.dataObject != null) {
				try {
					session.dataObject.callbackFunc(null, 0, 1034);
				} catch (Exception e) {
					e.printStackTrace();
				}
				sessions.remove(0);
				releaseSession(session);
			}
		}
	}

	/**
	 * Matches 'C' followed by the 12 bytes "ache-Control".
	 */
	private boolean isCacheControl(NWSession session, ParseState state) {
		int idx;
		byte[] cacheControl = "ache-Control".getBytes();
		idx = state.cursor;
		if (session.buffer[idx + 1] == cacheControl[0]) {
			if (session.buffer[idx + 2] == cacheControl[1]) {
				if (session.buffer[idx + 3] == cacheControl[2]) {
					if (session.buffer[idx + 4] == cacheControl[3]) {
						if (session.buffer[idx + 5] == cacheControl[4]) {
							if (session.buffer[idx + 6] == cacheControl[5]) {
								if (session.buffer[idx + 7] == cacheControl[6]) {
									if (session.buffer[idx + 8] == cacheControl[7]) {
										if (session.buffer[idx + 9] == cacheControl[8]) {
											if (session.buffer[idx + 10] == cacheControl[9]) {
												if (session.buffer[idx + 11] == cacheControl[10]) {
													if (session.buffer[idx + 12] == cacheControl[11]) {
														return true;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Takes the status code from bytes 9 to 11, for example "HTTP/1.1 404" gives 404, which
	 * readSession reports as 1025. Headers are scanned only once a '\r' has arrived. The scan
	 * starts again from byte 0 on each call until the blank line is found and headersParsed is
	 * set. It always returns 0.
	 */
	private int parseStatusLine(NWSession session) {
		// check if already parsed
		if (session.headersParsed == true) {
			return 0;
		}

		int idx = 0;
		int i;
		int flag = 1;

		session.statusCode = (session.buffer[9] - '0') * 100
			+ (session.buffer[10] - '0') * 10 + (session.buffer[11] - '0');

		for (i = idx; i < session.length;) {
			if (session.buffer[i] == '\r') {
				flag = 0;
				break;
			}
			i++;
		}

		if (flag == 1) {
			return 0;
		}
		int headersLen;
		ParseState state = new ParseState();
		scanHeaders(session, state);
		// A position of 0 means not found; byte 0 holds the status line, so no header can start
		// there.
		if (state.contentLengthPos != 0) {
			parseContentLength(session, state);
		}
		if (state.transferEncodingPos != 0) {
			parseTransferEncoding(session, state);
		}
		if (state.cacheControlPos != 0) {
			parseCacheControl(session, state);
		}

		if (state.gzipPos != 0) {
			parseGzip(session, state);
		}

		if (state.setCookiePos != 0) {
			onHeadersParsed(session, state);
		}

		if (state.endPos != 0) {
			// Adding 4 covers the CR LF CR LF, so headerLength is the offset of the first body
			// byte.
			headersLen = state.endPos + 4;
			session.headerLength = headersLen;
			session.headersParsed = true;
		}

		return 0;
	}

	/**
	 * Matches 'C', then "ontent-Lengt" from the array, then a literal 't' at offset 12.
	 */
	private boolean isContentLength(NWSession session, ParseState state) {
		byte[] contentLength = "ontent-Length".getBytes();

		int idx = state.cursor;
		if (session.buffer[idx + 1] == contentLength[0]) {
			if (session.buffer[idx + 2] == contentLength[1]) {
				if (session.buffer[idx + 3] == contentLength[2]) {
					if (session.buffer[idx + 4] == contentLength[3]) {
						if (session.buffer[idx + 5] == contentLength[4]) {
							if (session.buffer[idx + 6] == contentLength[5]) {
								if (session.buffer[idx + 7] == contentLength[6]) {
									if (session.buffer[idx + 8] == contentLength[7]) {
										if (session.buffer[idx + 9] == contentLength[8]) {
											if (session.buffer[idx + 10] == contentLength[9]) {
												if (session.buffer[idx + 11] == contentLength[10]) {
													if (session.buffer[idx + 12] == 't') {
														return true;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Finds the end of the headers and, for a chunked body, joins the chunks
	 * in place right after the headers.
	 */
	private boolean readBody(NWSession session) {
		int i;
		int j;

		// When the headers were never parsed, the first CR LF CR LF is searched directly; without
		// one, false is returned.
		if (session.headerLength == 0) {
			for (i = 0; i + 4 < session.length; i++) {
				if (session.buffer[i] == '\r' && session.buffer[i + 1] == '\n'
						&& session.buffer[i + 2] == '\r'
					&& session.buffer[i + 3] == '\n')

				{
					break;
				}
			}

			if (i + 4 >= session.length) {
				return false;
			}
			session.headerLength = i + 4;
		}

		// Each chunk is "hex size CR LF, data, CR LF". Each chunk's data is moved down to
		// headerLength + copied, and arraycopy handles the overlap. Example: headers of 100 bytes,
		// then "5\r\nhello\r\n0\r\n\r\n": size 5 is read at 100, "hello" moves from 103 to 100, i
		// jumps to 110, and the zero chunk sets contentLength 5 and length 105.
		if (session.chunked) {
			i = session.headerLength;
			int copied = 0;
			while (true) {
				if (i >= session.length) {
					break;
				}
				j = i;
				while (true) {
					if (session.buffer[j] == '\r') {
						break;
					}
					j++;

					if (j >= session.length) {
						break;
					}
				}

				if (j >= session.length) {
					break;
				}

				int blockSize = parseHexLength(session.buffer, i, j);
				i = j + 2;
				// Fails on an overflowing size or a chunk longer than the bytes received so far.
				if (blockSize < 0 || i > session.length
					|| blockSize > session.length - i) {

					return false;
				}

				if (blockSize == 0) {
					session.contentLength = copied;
					session.length = session.headerLength + copied;
					break;
				}

				System.arraycopy(session.buffer, i, session.buffer,
					session.headerLength + copied, blockSize);

				copied += blockSize;
				i = i + blockSize + 2;
			}
		}

		return true;
	}

	/**
	 * Compares the full 18-byte "Content-Encoding: " at cursor, with bounds checked by
	 * regionMatches.
	 */
	private boolean isContentEncoding(NWSession session, ParseState state) {
		String encode = "Content-Encoding: ";
		byte[] encodeByte = encode.getBytes();
		return regionMatches(session.buffer, encodeByte, state.cursor,
			0, encodeByte.length);
	}

	/**
	 * Callers remove the session from the vector first; this closes any channel, resets the
	 * session and returns it to the pool.
	 */
	private void releaseSession(NWSession session) {
		if (session.channel != null) {
			try {
				session.channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			session.channel = null;
		}

		session.reset();
		sessionPool.release(session);
	}

	/**
	 * Returns 1 for an "https:" prefix, 0 for any other URL, and -1 when there is no session or
	 * URL. Only the -1 changes what connect does.
	 */
	private int schemeCode(NWSession session) {
		if (session == null) {
			return -1;
		}

		if (session.requestUrl == null) {
			return -1;
		}

		return (session.requestUrl.substring(0, 6).compareTo("https:") == 0) ? 1
			: 0;
	}

	/**
	 * Runs after read inactivity in state 4. The third reset returns 1035. Earlier resets clear
	 * all receive and parse state and reconnect at once through checkState. They return 1036 to
	 * keep the session, or 1029 once connect has failed three times. A successful connect clears
	 * connectFailures.
	 */
	private int retryWithReset(NWSession session) {
		int ret;

		session.resetCount++;
		if (session.resetCount >= 3) {
			ret = 1035;
		} else {
			session.setState(0);
			session.requestText = null;

			if (session.channel != null) {
				try {
					session.channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				session.channel = null;
			}

			session.buffer = null;
			session.capacity = 0;
			session.length = 0;
			session.contentSized = 0;
			session.contentLength = 0;
			session.headerLength = 0;
			session.headersParsed = false;
			session.statusCode = 0;
			session.chunked = false;
			session.gzipped = false;
			session.connectTime = 0;
			session.lastActivityTime = SystemClock.elapsedRealtime();

			if (checkState(session, 0) == 1029) {
				session.connectFailures++;

				if (session.connectFailures >= 3) {
					ret = 1029;
				} else {
					ret = 1036;
				}
			} else {
				session.connectFailures = 0;
				ret = 1036;
			}
		}
		return ret;
	}

	/**
	 * Only clears the flag; run notices it on its next pass, and readSession stops delivering
	 * successful replies.
	 */
	public void shutdown() {
		running = false;
	}

	/**
	 * May be called from any thread; the request is delivered by notifyCancelled on this thread.
	 */
	public void enqueueCancel(IDataObject cancelRequest) {
		cancelQueue.enqueue(cancelRequest);
	}

	/**
	 * Loops while running: it waits for queued requests, then serves them through runLoop, or,
	 * without a selector, fails one request per pass with 1029. Exceptions in a pass are
	 * swallowed, and the selector is closed once the loop ends.
	 */
	@Override
	public void run() {
		while (running) {

			try {
				// A false return from the wait just starts another pass.
				if (!requestQueue.waitUntilNotEmpty())
					continue;
				if (running == false)
					break;
				if (selectorReady) {
					runLoop();
				} else {
					// without a selector no request can be served: fail it, so the queue drains
					Object data = requestQueue.dequeueHighestPriority();
					if (data instanceof IDataObject)
						((IDataObject) data).callbackFunc(null, 0, 1029);
				}
			} catch (Exception e) {

			}
		}
		if(selector != null && selector.isOpen()) {
			try {
				selector.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Scratch state for one header parse: the positions where known header names start in
	 * session.buffer (0 for absent), the scan cursor, and endPos for the blank line. marks
	 * collects the offsets of Cookie values.
	 */
	private class ParseState {
		public ParseState() {
			marks = new ArrayList<Integer>();
		}

		public int contentLengthPos = 0;
		public int transferEncodingPos = 0;
		public int endPos = 0;
		public int cacheControlPos = 0;
		public int setCookiePos = 0;
		public int gzipPos = 0;
		private ArrayList<Integer> marks = null;
		public int cursor = 0;

		public void addMark(int mark) {
			marks.add(mark);
		}
	}
}
