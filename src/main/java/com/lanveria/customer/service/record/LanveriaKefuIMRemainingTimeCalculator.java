/*
 * Holds the external storage root captured at construction and decides whether recording may start
 * by checking its usable space. The file limit and the bit rate are kept as set.
 */
package com.lanveria.customer.service.record;

import android.os.Environment;

import java.io.File;

/**
 * 录音前检查外部存储的剩余空间;记下码率和文件大小上限。
 */
public class LanveriaKefuIMRemainingTimeCalculator {

	/** 剩余空间少于这么多字节就不录音 */
	private static final long MIN_FREE_BYTES = 64 * 1024;

	private File mSDCardDirectory;
	private File mFileLimit;
	private long mMaxBytes;
	private int mBytesPerSecond;

	public LanveriaKefuIMRemainingTimeCalculator() {
		mSDCardDirectory = Environment.getExternalStorageDirectory();
	}

	public void setFileSizeLimit(File file, long maxBytes) {
		mFileLimit = file;
		mMaxBytes = maxBytes;
	}

	public void reset() {
		mFileLimit = null;
		mMaxBytes = 0;
	}

	public boolean diskSpaceAvailable() {
		// Needs strictly more than 65,536 usable bytes.
		return mSDCardDirectory.getUsableSpace() > MIN_FREE_BYTES;
	}

	public void setBitRate(int bitRate) {
		// Integer division: 12650 bits per second gives 1581 bytes, dropping the remainder.
		mBytesPerSecond = bitRate / 8;
	}
}
