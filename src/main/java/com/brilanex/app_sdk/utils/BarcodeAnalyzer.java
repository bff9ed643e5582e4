/*
 * Decodes barcodes from camera frames on one background thread, with a shared instance that hands
 * results back by polling. analyze copies a frame into a reused direct buffer under mLock and
 * wakes the thread. The thread turns the buffer into an ARGB_8888 bitmap, runs the vision
 * detector, and keeps the first barcode's text and format. fetchLastResult returns that text once
 * and clears it. Nothing is decoded until setDetectionType picks a type other than the current
 * one, since that builds the detector and starts the thread.
 */
package com.brilanex.app_sdk.utils;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.brilanex.app_sdk.data.GlobalData;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BarcodeAnalyzer {

	public static final String TAG = "BarcodeAnalyzer";

	private 	Detector<?> 	mDetector;
	public 		int 	lastFormat;

	/**
	 * True while the thread is decoding; analyze reads it under mLock to drop frames that arrive
	 * in the meantime.
	 */
	private boolean 			mIsProcessing = false;
	private final Object 		mLock 		  = new Object();
	private AnalyzerThread 		mThread;
	private ByteBuffer 			mBuffer;

	private String 				mLastResult;

	private int 				mWidth;
	private int 				mHeight;

	/**
	 * None is the starting type, so calling setDetectionType(None) first returns without building
	 * a detector.
	 */
	private DetectionType mDetectionType = DetectionType.None;

	public enum DetectionType  {
		None(-1),
		BarcodeOnly(Barcode.CODE_128 | Barcode.CODE_39 | Barcode.CODE_93 | Barcode.CODABAR | Barcode.EAN_13
				| Barcode.EAN_8 | Barcode.ITF | Barcode.UPC_A | Barcode.UPC_E),
		QRCodeOnly(Barcode.DATA_MATRIX | Barcode.QR_CODE | Barcode.PDF417 | Barcode.AZTEC),
		All(Barcode.ALL_FORMATS);
		final int flags;

		DetectionType(int flags) {
			this.flags = flags;
		}
	}

	private Bitmap getBitmap(Buffer buffer, int width, int height) {
		// Rewinding makes the copy start at byte 0. The buffer needs width × height × 4 bytes for
		// ARGB_8888, for example 1,228,800 for 640 × 480, or copyPixelsFromBuffer throws.
		buffer.rewind();
		Bitmap destination = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		destination.copyPixelsFromBuffer(buffer);
		return destination;
	}

	private static BarcodeAnalyzer sharedInstance;

	public static BarcodeAnalyzer getInstance() {
		if (sharedInstance == null) {
			sharedInstance = new BarcodeAnalyzer();
		}

		return sharedInstance;
	}

	private void init(DetectionType type) {
		mDetectionType = type;
		mDetector = new BarcodeDetector.Builder(GlobalData.getInstance().context).setBarcodeFormats(mDetectionType.flags).build();
		reset();
	}

	private void initThread() {
		// The old thread is signalled and interrupted but not waited for; setDetectionType joins
		// it before this point is reached.
		if (mThread != null) {
			mThread.mShouldRun = false;
			mThread.interrupt();
			mThread = null;
		}
		mThread = new AnalyzerThread();
		mThread.start();
	}

	private synchronized void setLastResult(String result) {
		mLastResult = result;
	}

	public void analyze(ByteBuffer buffer, int width, int height) {
		synchronized (mLock) {
			// Frames that arrive while a frame is being decoded, or before setDetectionType has set
			// mDetector, are dropped, not queued.
			if (mIsProcessing || mDetector == null || !mDetector.isOperational()) {
				return;
			}

			// A new frame size or buffer capacity discards the copy buffer, and one matching the
			// incoming capacity is allocated.
			if (width != mWidth || height != mHeight) {
				mBuffer = null;
			}
			if (mBuffer != null && mBuffer.capacity() != buffer.capacity()) {
				mBuffer = null;
			}
			if (mBuffer == null) {
				mWidth = width;
				mHeight = height;
				mBuffer = ByteBuffer.allocateDirect(buffer.capacity());
				buffer.rewind();
			} else {
				mBuffer.clear();
				buffer.rewind();
			}
			// Copies from the source's position, set to 0 by the rewinds above, up to its limit,
			// then wakes the analyzer thread waiting on mLock.
			mBuffer.put(buffer);
			mLock.notifyAll();
		}

	}

	/**
	 * Each result is returned once; later calls return null until the thread decodes another
	 * frame.
	 */
	public synchronized String fetchLastResult() {
		String result = null;
		if (mLastResult!= null) {
			result = mLastResult;
			mLastResult = null;
		}
		return result;
	}

	public class AnalyzerThread extends Thread {
		boolean mShouldRun = true;

		private AnalyzerThread() {
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			while (mShouldRun) {
				synchronized (mLock) {
					try {
						// Cleared before wait releases mLock, so analyze accepts a frame only
						// while this thread waits; it is set again once woken, while the lock is
						// still held.
						mIsProcessing = false;
						mLock.wait();
						mIsProcessing = true;
					} catch (Exception e) {
						// An interrupt, as sent by initThread or setDetectionType, ends the loop.
						mShouldRun = false;
						mIsProcessing = false;
						continue;
					}
				}
				if (!mShouldRun) {
					continue;
				}
				Bitmap tempBitmap = null;
				try {
					// mBuffer is read outside the lock; mIsProcessing keeps analyze from writing
					// to it until the next wait.
					tempBitmap = getBitmap(mBuffer, mWidth, mHeight);
					Frame frame = new Frame.Builder().setBitmap(tempBitmap).build();
					SparseArray<Barcode> barcodes = (SparseArray<Barcode>) mDetector.detect(frame);
					// Only the first barcode found is kept, even when the frame holds several.
					if (barcodes != null && barcodes.size() > 0 && barcodes.valueAt(0) instanceof Barcode) {
						Barcode barcode = barcodes.valueAt(0);
						lastFormat = barcode.format;
						setLastResult(barcode.displayValue);
					}
					tempBitmap.recycle();
				} catch (Throwable throwable) {
					Log.e(TAG, "Exception thrown from receiver.", throwable);
					if (tempBitmap != null && !tempBitmap.isRecycled()) {
						tempBitmap.recycle();
					}
				}
			}
		}
	}

	/**
	 * Starts a fresh analyzer thread and discards any result not yet fetched.
	 */
	public synchronized void reset() {
		initThread();
		mLastResult = null;
	}

	/**
	 * Passing the current type does nothing. Otherwise the old thread is stopped and waited for, then
	 * a new detector and thread are set up before the old detector is released.
	 */
	public void setDetectionType(DetectionType type) {
		if (type == mDetectionType) {
			return;
		}
		Detector<?> prev = mDetector;
		if (mThread != null) {
			// The old thread may be decoding a frame with the old detector from the shared buffer.
			mThread.mShouldRun = false;
			mThread.interrupt();
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "Interrupted while waiting for the analyzer thread.", e);
			}
		}
		// init builds the detector for the new type, then its reset starts a new thread and drops
		// the last result from the old type.
		init(type);
		if (prev != null) {
			prev.release();
		}
	}

}
