package com.nhn.android.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * The body of a received HTTP reply, read as a stream. A gzip-encoded body is inflated first.
 */
public class HttpResponse extends InputStream {

	/** The number of body bytes the stream gives. */
	public int length;

	private final ByteArrayInputStream body;

	private HttpResponse(byte[] data, int offset, int length) {
		this.body = new ByteArrayInputStream(data, offset, length);
		this.length = length;
	}

	/**
	 * Wraps the body that follows hdrLen header bytes in buffer; bodyLen is its length as
	 * received.
	 */
	public static HttpResponse parse(byte[] buffer, int hdrLen, int bodyLen, boolean gzip)
		throws IOException {
		if (!gzip) {
			// Not gzip: the stream reads the caller's array in place, without a copy, from hdrLen
			// for bodyLen bytes.
			return new HttpResponse(buffer, hdrLen, bodyLen);
		}

		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(buffer, hdrLen, bodyLen));
		// Starting capacity is twice the compressed size, e.g. 1000 bytes gives 2000; the output
		// grows beyond that as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(bodyLen * 2);
		byte[] chunk = new byte[4096];
		try {
			int n;
			while ((n = in.read(chunk)) != -1) {
				out.write(chunk, 0, n);
			}
		} finally {
			// Runs even when a corrupt body throws, so the inflater is always released.
			in.close();
		}
		byte[] inflated = out.toByteArray();
		return new HttpResponse(inflated, 0, inflated.length);
	}

	@Override
	public int read() {
		return body.read();
	}

	@Override
	public int read(byte[] b, int off, int len) {
		return body.read(b, off, len);
	}

	@Override
	public int available() {
		return body.available();
	}

	@Override
	public long skip(long n) {
		return body.skip(n);
	}
}
