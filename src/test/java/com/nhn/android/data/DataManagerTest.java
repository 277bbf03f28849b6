/*
 * Drives DataManager, TileRequestDispatcher, HttpSender and HttpRequestTask against a
 * LoopbackHttpServer whose reply depends on the path. /missing gets a 404 and /error gets a 200
 * text error. /slow waits 2.5 s and then gets a normal body. Any other path gets the bodyOf text,
 * gzip-encoded or chunked when the path contains those words. setUp starts the server, finds a
 * port with no listener for a refused URL, turns the storage cache off and initializes the
 * DataManager singleton. tearDown releases the manager and closes the server. Replies arrive on
 * worker threads and the main looper, so each test stores them in a concurrent map and polls with
 * waitFor.
 */
package com.nhn.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.nmapdata.CacheStore;
import com.nhn.android.maps.nmapdata.DataError;
import com.nhn.android.maps.nmapdata.DataRequestFactory;
import com.nhn.android.maps.nmapdata.TileRequestDispatcher;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.nmapmodel.ResultModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/** The map data engine: DataManager, its network pool and DB cache, HttpSender and HttpRequestTask. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private LoopbackHttpServer server;
    private DataManager manager;
    /**
     * A loopback URL on a port that was bound and closed again in setUp, so connecting to it is
     * refused.
     */
    private String refusedUrl;

    /** The body the server sends for a target: the target, repeated (2000 times under /big). */
    private static byte[] bodyOf(String target) {
        StringBuilder body = new StringBuilder();
        // Counts down from 2000 under /big or from 2 otherwise. For example, "/plain" gives "2
        // /plain\n1 /plain\n", which is 18 bytes. A /big body is tens of kilobytes, so the server
        // sends it in several 3000-byte chunks.
        for (int i = target.contains("/big") ? 2000 : 2; i > 0; i--) {
            body.append(i).append(' ').append(target).append('\n');
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads until read() returns -1, 4 KB at a time. An IOException is rethrown as AssertionError,
     * so callbacks and lambdas without a throws clause can use it.
     */
    private static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls up to 2000 rounds, idling the main looper and sleeping 10 ms each round, and stops
     * once the map holds count entries. The final assertEquals also fails when more than count
     * replies arrived.
     */
    private static void waitFor(Map<?, ?> results, int count) throws InterruptedException {
        for (int i = 0; i < 2000 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, results.size());
    }

    @Before
    public void setUp() throws IOException {
        // Runs on the server's worker thread for each request. /slow only sleeps and then falls
        // through to the checks below, so it gets an ordinary body after 2.5 s.
        server = new LoopbackHttpServer(target -> {
            if (target.startsWith("/missing")) {
                return new LoopbackHttpServer.Reply(404, "no such tile");
            }
            if (target.startsWith("/slow")) {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    // reply now
                }
            }
            if (target.startsWith("/error")) {
                return new LoopbackHttpServer.Reply(200, "error 7 quota exceeded");
            }
            LoopbackHttpServer.Reply reply = new LoopbackHttpServer.Reply(200, bodyOf(target));
            // gzip and chunked combine, so "big/chunked/gzip" is compressed first and then sent in
            // chunks.
            if (target.contains("gzip")) {
                reply.gzip();
            }
            return target.contains("chunked") ? reply.chunked() : reply;
        });
        // Port 0 binds a free port. Its number is kept, and try-with-resources closes the socket,
        // so nothing listens there afterwards.
        try (ServerSocket closed = new ServerSocket(0)) {
            refusedUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/tile";
        }
        // Set before initialize, so the manager is set up with the storage cache turned off.
        NMapDataConfig.setCacheInStorage(false);
        manager = DataManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication(), DataRequestFactory.getInstance(),
                CacheStore.getInstance(), false);
    }

    @After
    public void tearDown() throws IOException {
        manager.release();
        server.close();
    }

    @Test
    public void fetchesTileRequestsOverHttpAndHandsBackBodyAndStatus() throws Exception {
        final Map<String, Object[]> results = new ConcurrentHashMap<>();
        // Results are keyed by request URL. Each entry holds the body bytes (null when no stream
        // came), the code and the length.
        NMapTileData.Callback callback = (stream, length, tile, code) -> results.put(tile.getRequestUrl(),
                new Object[] { stream == null ? null : readAll(stream), code, length });
        String[] targets = { "plain", "gzip", "big/chunked", "big/chunked/gzip", "missing" };
        for (int i = 0; i < targets.length; i++) {
            // Each target gets a distinct second argument i.
            manager.addDataRequest(new NMapTileData(server.baseUrl() + targets[i], i, 0, 1, callback));
        }
        manager.addDataRequest(new NMapTileData(refusedUrl, 9, 9, 1, callback));
        // Waits for the five server targets plus the refused URL.
        waitFor(results, targets.length + 1);

        // The bodies must arrive decoded and joined. A gzip or chunked reply compares equal to the
        // plain bodyOf bytes, and the length reported is the length of those decoded bytes, for
        // example 18 for "plain".
        for (String target : new String[] { "plain", "gzip", "big/chunked", "big/chunked/gzip" }) {
            Object[] result = results.get(server.baseUrl() + target);
            byte[] expected = bodyOf("/" + target);
            assertArrayEquals(target, expected, (byte[]) result[0]);
            assertEquals(1030, result[1]);
            assertEquals(expected.length, result[2]);
        }
        // A 404 delivers no stream and code 1025. A refused connection delivers no stream and code
        // 1029.
        assertNull(results.get(server.baseUrl() + "missing")[0]);
        assertEquals(1025, results.get(server.baseUrl() + "missing")[1]);
        assertNull(results.get(refusedUrl)[0]);
        assertEquals(1029, results.get(refusedUrl)[1]);
    }

    @Test
    public void cachesAFetchedTileAndReadsItBackOffline() throws Exception {
        final Map<String, Object[]> results = new ConcurrentHashMap<>();
        // The key includes the length argument, because the offline reads below pass 5 and 6 and
        // come back under url@5 and url/other@6.
        NMapTileData.Callback callback = (stream, length, tile, code) -> results.put(tile.getRequestUrl() + "@" + length,
                new Object[] { stream == null ? null : readAll(stream), code });
        // opened here first, so the data thread, which writes the tile, finds it in its slot
        CacheStore.TileCache cache = (CacheStore.TileCache) manager.getDBAdapter(CacheStore.DB_TILE_CACHE);
        String url = server.baseUrl() + "cached";
        TileRequestDispatcher.getProvider().loadTile(new NMapTileData(url, 1, 2, 1, callback));
        waitFor(results, 1);
        // The cache is polled separately, for up to 500 × 10 ms, because the written tile may
        // appear only after the callback has run.
        for (int i = 0; i < 500 && cache.get(url) == null; i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(bodyOf("/cached"), cache.get(url));

        // Only the first URL was cached. Its offline read returns the cached bytes with code 1030,
        // while the uncached "/other" read returns no stream and 1025.
        TileRequestDispatcher.getProvider().loadOfflineTile(5, 0, new NMapTileData(url, 1, 2, 1, callback));
        TileRequestDispatcher.getProvider().loadOfflineTile(6, 0, new NMapTileData(url + "/other", 1, 3, 1, callback));
        waitFor(results, 3);
        assertArrayEquals(bodyOf("/cached"), (byte[]) results.get(url + "@5")[0]);
        assertEquals(1030, results.get(url + "@5")[1]);
        assertNull(results.get(url + "/other@6")[0]);
        assertEquals(1025, results.get(url + "/other@6")[1]);
        // A single server request proves that both offline reads were answered without the
        // network.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void aRequestCancelledWhileInFlightGetsNoReply() throws Exception {
        final Map<String, Object> results = new ConcurrentHashMap<>();
        // Only the cancel-by-key request is built. It is a tile object whose callbackFunc receives
        // the session Vector, marks each session whose data object has the given key as cancelled,
        // and records the key. The other two creators return null.
        manager.setCancelRequestCreator(new DataManager.CancelSessionRequestCreator() {
            public IDataObject createCancelAllNetworkSessionRequest() {
                return null;
            }

            public IDataObject createCancelNetworkSessionRequestWithType(int requestType, boolean isCancelCallback) {
                return null;
            }

            public IDataObject createCancelNetworkSessionRequestWithKey(final int key, boolean isCancelCallback) {
                return new NMapTileData(null, 0, 0, 0, null) {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void callbackFunc(Object sessions, int offscreen, int responseCode) {
                        for (NWSession session : (Vector<NWSession>) sessions) {
                            // |= keeps a session that is already cancelled cancelled, whatever its
                            // key.
                            session.cancelled |= session.dataObject != null && session.dataObject.getRequestKey() == key;
                        }
                        results.put("cancel", key);
                    }
                };
            }
        });
        manager.addDataRequest(new NMapTileData(server.baseUrl() + "slow", 4, 4, 1,
                (stream, length, tile, code) -> results.put("reply", code)));
        // Waits until the server has received the slow request, so the request is in flight and no
        // longer queued when it is cancelled.
        for (int i = 0; i < 500 && server.requests.isEmpty(); i++) {
            Thread.sleep(10);
        }
        manager.cancelRequest(NMapTileData.tileKey(4, 4));   // neither queue holds it: its session is cancelled
        Thread.sleep(3500);   // past the slow reply
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(results, 1);   // the cancel alone: no reply
        // The map holds only the "cancel" entry, and its value is the cancelled key. A "reply"
        // entry would have made waitFor's count check fail.
        assertEquals(NMapTileData.tileKey(4, 4), results.get("cancel"));
    }

    /** Reads "error <code> <message>" as a server-reported error, anything else as text. */
    static class TextResult extends ResultModel {
        String text;
    }

    @Test
    public void httpSenderAndHttpRequestTaskReturnTheReplyOrAFailure() throws Exception {
        final Map<String, String> sent = new ConcurrentHashMap<>();
        // The listener stores the decoded body text on success and the word "failed" on failure,
        // keyed by URL.
        HttpSender sender = new HttpSender(-1, new HttpSender.Listener() {
            @Override
            public void onSuccess(String url, InputStream data) {
                sent.put(url, new String(readAll(data), StandardCharsets.UTF_8));
            }

            @Override
            public void onFailure(String url) {
                sent.put(url, "failed");
            }
        }, "HttpSenderTest");
        // Both GETs go through the same sender, and the 404 for "missing" must end in onFailure.
        sender.enqueueGet(server.baseUrl() + "sent");
        sender.enqueueGet(server.baseUrl() + "missing");
        waitFor(sent, 2);
        assertEquals(new String(bodyOf("/sent"), StandardCharsets.UTF_8), sent.get(server.baseUrl() + "sent"));
        assertEquals("failed", sent.get(server.baseUrl() + "missing"));

        final Map<Integer, Object> replies = new ConcurrentHashMap<>();
        // Each task posts its outcome with its index as msg.what, so the replies map is keyed 0 to
        // 3 in the order of urls.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.put(msg.what, msg.obj);
            }
        };
        String[] urls = { server.baseUrl() + "text", server.baseUrl() + "error", server.baseUrl() + "missing", refusedUrl };
        for (int what = 0; what < urls.length; what++) {
            new HttpRequestTask<TextResult>(handler, what) {
                @Override
                protected TextResult parseStream(InputStream in) {
                    TextResult result = new TextResult();
                    result.text = new String(readAll(in), StandardCharsets.UTF_8);
                    // A limit of 3 keeps spaces in the message: "error 7 quota exceeded" splits
                    // into "error", "7" and "quota exceeded". An ordinary body such as "2
                    // /text\n…" has "2" first and sets no error.
                    String[] error = result.text.split(" ", 3);
                    if (error[0].equals("error")) {
                        result.errInfo = new NMapError(Integer.parseInt(error[1]), error[2]);
                    }
                    return result;
                }
            }.fetchAsync(urls[what]);
        }
        waitFor(replies, urls.length);
        // A clean parse comes back as the TextResult itself. A parse that set errInfo comes back
        // as a DataError carrying that code and message, as in what 1.
        assertEquals(new String(bodyOf("/text"), StandardCharsets.UTF_8), ((TextResult) replies.get(0)).text);
        assertEquals(7, ((DataError) replies.get(1)).mErrCode);
        assertEquals("quota exceeded", ((DataError) replies.get(1)).mErrMsg);
        // The 404 and the refused URL both come back as DataError code 1030.
        assertEquals(1030, ((DataError) replies.get(2)).mErrCode);
        assertEquals(1030, ((DataError) replies.get(3)).mErrCode);
    }
}
