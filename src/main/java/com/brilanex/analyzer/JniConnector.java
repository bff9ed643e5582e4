/*
 * Bridges Java to the native BrilanexAnalyzer library. The class initializer loads the library
 * once, a lazily created shared instance exposes it, and public wrappers forward to private native
 * methods. setParams, release, getCoreLog and checkAvailable catch any Throwable, log it and fall
 * back (no action, empty text or false), so a missing or broken library does not reach their
 * callers. analyze and analyzeProcessed forward without catching, and checkLink logs and rethrows
 * for callers that must fail when the link is broken.
 */
package com.brilanex.analyzer;

import com.brilanex.app_sdk.loggers.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class JniConnector {

    static {
		// A load failure is only logged, so the class still initializes; later native calls then
		// throw UnsatisfiedLinkError, which the catching wrappers below turn into log entries.
		try {
            System.loadLibrary("BrilanexAnalyzer");
		} catch(UnsatisfiedLinkError ule) {
            Log.error("JniConnector", "Native code library failed to load.\n" + ule);
        }
	}

	/**
	 * Creates the shared instance on the first call and returns the stored field afterwards; the
	 * field is public, so code that assigns it changes what this returns.
	 */
	public static JniConnector getInstance() {
		if (instance==null) instance = new JniConnector();
		return instance;
	}
	public static JniConnector instance;

	private native void analyzeBuffer(ByteBuffer inBuffImage, ByteBuffer bufImage, int[] cvps4Marker32bytes, int Width, int Height, boolean test);
	private native void analyzeProcessedBuffer(ByteBuffer img, ByteBuffer imgFiltered, int[] bytesArray4Marker, int width, int height);
	private native void destroy();
	public native String getCompilationType();
	private native byte[] getCoreLogBuffer();
	private native int getCoreLogBufferSize(ByteBuffer dummy);
	private native boolean isAvailable();
	private native void setDetectParams(float[] params, int paramsCount);

	/**
	 * Only checks that isAvailable returns without throwing; its boolean result is ignored. Any
	 * Throwable, including a link error, is wrapped in a checked Exception that callers must
	 * handle.
	 */
	public final void checkLink() throws Exception {
		try {
			isAvailable();
			Log.debug("JniConnector", "JniLink OK, CompilationType:" + getInstance().getCompilationType());
		} catch(Throwable e) {
			Log.errorWithThrowable("JniConnector", "isJniLinkOK JNI error", e);
			throw new Exception(e);
		}
	}

	/**
	 * Always calls the native analyzer with its last flag false; native errors are not caught
	 * here.
	 */
	public final void analyze(ByteBuffer inBuffImage, ByteBuffer bufImage, int[] cvps4Marker32bytes, int Width, int Height) {
		analyzeBuffer(inBuffImage, bufImage, cvps4Marker32bytes, Width, Height, false);
	}

    /**
     * Passes the detection parameters array to the native analyzer.
     * @param params - parameters array.
     * @param paramsCount - array size.
     */
	public final void setParams(float[] params, int paramsCount) {
		try {
			setDetectParams(params, paramsCount);
		} catch (Throwable e) {
			Log.errorWithThrowable("JniConnector", "setDetectParams JNI error", e);
		}
	}

	public final void release() {
		try {
			destroy();
		} catch (Throwable e) {
			Log.errorWithThrowable("JniConnector", "destroy JNI error", e);
		}
	}

	public final void analyzeProcessed(ByteBuffer img, ByteBuffer imgFiltered, int[] bytesArray4Marker, int width, int height) {
		analyzeProcessedBuffer(img, imgFiltered, bytesArray4Marker, width, height);
	}

    public final String getCoreLog() {
        String rc;
        try {
            // The native size is the total byte count of the log buffer and sets both the row
            // stride and the builder capacity.
            final int size = getCoreLogBufferSize(null);
            // The buffer is read as rows whose length is the square root of the size, e.g. a size
            // of 400 gives 20 rows of 20 bytes; a size of 0 skips the loop and yields an empty
            // string.
            final int step = (int) Math.sqrt(size);
            StringBuilder sb = new StringBuilder(size);
            byte[] buffer = getCoreLogBuffer();
            for (int i = 0; i < size; i += step) {
                // copyOfRange pads with zero bytes past the end of the array, and trim strips
                // those together with spaces, so blank rows are dropped by the check below.
                String line = new String(Arrays.copyOfRange(buffer, i, i + step)).trim();
                if (line.length() > 0) {
                    sb.append(line + "\n");
                }
            }
            rc = sb.toString();
        } catch (Throwable e) {
            Log.errorWithThrowable("JniConnector", "getCoreLog JNI error", e);
            rc = "";
        }
        return rc;

    }

    /**
     * Returns false instead of throwing when the native library is missing or the call fails.
     */
    public final boolean checkAvailable() {
        boolean rc;
        try {
            rc = isAvailable();
        } catch (Throwable e) {
            Log.errorWithThrowable("JniConnector", "analyzeBuffer JNI error", e);
            rc = false;
        }
        return rc;
    }
}
