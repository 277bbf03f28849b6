/*
 * An accept thread takes each connection and starts a daemon worker for it. The worker reads the
 * request line, skips the headers, records the target and asks the Responder for a Reply. It then
 * writes the status line, headers and body in one write and closes the socket. A body is
 * gzip-compressed before it is framed, so Content-Length and chunk sizes count compressed bytes.
 * close() shuts only the listening socket, which ends the accept loop. Workers already running
 * finish on their own.
 */
package com.nhn.android.data;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * A small HTTP/1.1 server on 127.0.0.1 for the tests of the data engine and the map parts. It writes
 * its header names in their usual case ("Content-Length"), which NetworkThread matches
 * case-sensitively; com.sun.net.httpserver writes "Content-length". Each connection gets one reply
 * and is closed.
 */
public final class LoopbackHttpServer implements Closeable {

    /** A reply: status and body, sent plain, gzip-encoded and/or chunked. */
    public static final class Reply {
        /**
         * Read by serve on the worker thread. gzip and chunked start false and are set only
         * through the methods below.
         */
        final int status;
        final byte[] body;
        boolean gzip;
        boolean chunked;

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public Reply(int status, String body) {
            this(status, body.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Returns this, so a reply can be built and flagged in one expression.
         */
        public Reply gzip() {
            gzip = true;
            return this;
        }

        public Reply chunked() {
            chunked = true;
            return this;
        }
    }

    /** Computes the reply to a GET of pathAndQuery ("/tile?x=1"). */
    public interface Responder {
        Reply reply(String pathAndQuery);
    }

    private final ServerSocket serverSocket;
    private final Responder responder;
    /** The request targets received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public LoopbackHttpServer(Responder responder) throws IOException {
        this.responder = responder;
        // Port 0 lets the system choose a free port. The socket is bound to the loopback address
        // only, with a backlog of 50 pending connections.
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "LoopbackHttpServer");
        // A daemon thread, so a server left open does not keep the JVM running after the tests.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** http://127.0.0.1:port/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                // accept() throws once close() has shut the socket, and the return below ends the
                // loop.
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            });
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Reads one byte at a time, drops every '\r' and stops at '\n', so "GET / HTTP/1.1\r\n" gives
     * "GET / HTTP/1.1" and a blank "\r\n" gives "". It returns null only when the stream ends
     * before any byte was read.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return (c == -1 && line.length() == 0) ? null : line.toString();
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            String line;
            // Skips header lines up to the empty line that ends them, or up to the end of the
            // stream.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                // headers are not needed
            }
            // The second space-separated token: "GET /tile?x=1 HTTP/1.1" gives "/tile?x=1".
            String target = requestLine.split(" ")[1];
            // Recorded before the Responder runs, so a target whose reply is delayed already
            // appears in requests while the delay lasts.
            requests.add(target);
            Reply reply = responder.reply(target);
            byte[] body = reply.body;
            if (reply.gzip) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(zipped);
                gz.write(body);
                gz.close();
                body = zipped.toByteArray();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StringBuilder head = new StringBuilder();
            // The reason text is "OK" for 200 and "Error" for any other status.
            head.append("HTTP/1.1 ").append(reply.status).append(reply.status == 200 ? " OK" : " Error").append("\r\n");
            head.append("Content-Type: application/octet-stream\r\n");
            if (reply.gzip) {
                head.append("Content-Encoding: gzip\r\n");
            }
            // A chunked reply sends Transfer-Encoding instead of Content-Length, never both.
            head.append(reply.chunked ? "Transfer-Encoding: chunked\r\n" : "Content-Length: " + body.length + "\r\n");
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
            if (reply.chunked) {
                // Chunks of at most 3000 bytes, each preceded by its size in hex. A 7000-byte body
                // goes out as bb8, bb8 and 3e8, followed by the terminating 0 chunk.
                for (int off = 0; off < body.length; off += 3000) {
                    int n = Math.min(3000, body.length - off);
                    out.write((Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body, off, n);
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                }
                out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else {
                out.write(body);
            }
            OutputStream os = socket.getOutputStream();
            os.write(out.toByteArray());
            os.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                // The socket is closed whatever happened, which matches the "Connection: close"
                // header sent with every reply.
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
