/*
 * Tells whether the internal data partition or mounted external storage has room for a given
 * number of bytes, reading free blocks with StatFs; unmounted external storage counts as zero
 * bytes.
 */
package com.nhn.android.data;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {

	private static File getStorageRoot(boolean hasExtStorage) {
		File folder = null;
		if (hasExtStorage) {
			if ( isExternalStorageMounted() ) {
				folder = Environment.getExternalStorageDirectory();
			}
		} else {
			folder = Environment.getDataDirectory();
		}
		return folder;
	}

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (state.compareTo(Environment.MEDIA_MOUNTED) == 0) ? true : false;
	}
	
	public static boolean hasFreeSpace(long requiredSpace, boolean hasExtStorage) {
		long availableSpace = getAvailableBytes(hasExtStorage);
		final long spaceMargin = 1024*1024;
		// One megabyte is held back: with 5 MB free, a request for 4 MB fails because 4 MB is not
		// above 4 MB, and a request for 3 MB passes.
		availableSpace -= spaceMargin;
		return (availableSpace > requiredSpace);
	}
	

	private synchronized static long getAvailableBytes(boolean hasExtStorage) {
		
		File root = getStorageRoot(hasExtStorage);
		if (root==null) return 0;
		
		StatFs statFs = new StatFs(root.getPath());
		long bytesPerBlock = statFs.getBlockSize();
		
		long availableBlocks = statFs.getAvailableBlocks();

		long availableBytes = bytesPerBlock * availableBlocks;
		return availableBytes;
	}
}
