package com.nhn.android.data;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A fixed set of reusable I/O buffers of one size.
 */
public class BufferPool {
	private final ArrayList<ByteBuffer> freeBuffers;

	public BufferPool(int count, int bufferSize) {
		freeBuffers = new ArrayList<ByteBuffer>(count);
		for (int i = 0; i < count; i++) {
			freeBuffers.add(ByteBuffer.allocate(bufferSize));
		}
	}

	/**
	 * Returns a cleared buffer, or null when all of them are in use.
	 */
	public synchronized ByteBuffer obtain() {
		int count = freeBuffers.size();
		if (count == 0) {
			return null;
		}
		ByteBuffer buffer = freeBuffers.remove(count - 1);
		// clear resets position and limit to the full capacity but leaves the old bytes in place.
		buffer.clear();
		return buffer;
	}

	public synchronized void release(ByteBuffer buffer) {
		if (buffer != null && !freeBuffers.contains(buffer)) {
			freeBuffers.add(buffer);
		}
	}
}
