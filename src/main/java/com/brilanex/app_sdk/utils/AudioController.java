/*
 * Keeps one shared MediaPlayer and one MediaRecorder for the app. Creating and tearing down the
 * player are posted to GlobalData's handler, so they run in the order requested; the resume check
 * in startPlaying and every recording call run on the caller's thread. mCurrentPlayingFile records
 * which file the live player has prepared: it is set when preparation finishes, cleared on stop,
 * and compared on the next play request so a match resumes instead of reloading. togglePlayPause
 * pauses when playing and otherwise starts or resumes the given file.
 */
package com.brilanex.app_sdk.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.loggers.Log;

import java.io.IOException;

public class AudioController {

	private static final String TAG = "AudioController";

	public void startPlaying(final String fileName, final PlayerListener listener) {
		// The same file is already prepared, so it resumes if paused instead of being reloaded.
		if ((mPlayer != null) && (fileName != null) && (fileName.equals(mCurrentPlayingFile))) {
			if (!isPlaying()) {
				mPlayer.start();
			}
			return;
		}
		// stopPlaying posts the teardown before this setup is posted to the same handler, so the
		// old player is released before mPlayer is replaced.
		stopPlaying();
		GlobalData.getInstance().handler.post(new Runnable() {
			@Override
			public void run () {
				mPlayer = new MediaPlayer();
				try {
					// mPlayer is assigned just above; setupPlayerListener does nothing while
					// mPlayer is null.
					setupPlayerListener(listener);
					mPlayer.setDataSource(fileName);
					// Playback starts only when asynchronous preparation finishes, and the
					// caller's onPrepared is called after start. The file counts as loaded only
					// from then on, so a request while preparing doesn't start it early.
					mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mCurrentPlayingFile = fileName;
							mPlayer.start();
							if (mListener != null) {
								mListener.onPrepared(mp);
							}
						}
					});
					// Returns at once. An IOException from setDataSource is the only failure
					// caught here, and it reaches the listener with what and extra both -1.
					mPlayer.prepareAsync();
					 } catch (IOException e) {
					 if (listener != null) {
						 listener.onError(mPlayer, -1, -1);
					 }
					 Log.errorWithThrowable(TAG, "prepare() failed", e);
					 }
			}
		});
	}

	public void stopPlaying () {
		// Cleared at once, so a request made before the posted stop runs loads the file anew.
		mCurrentPlayingFile = null;
		GlobalData.getInstance().handler.post(new Runnable() {
			@Override
			public void run() {
				destroyCurrentPlayer();
			}
		});
	}

	private void destroyCurrentPlayer() {
		if (mPlayer == null) {
			return;
		}
		try {
			// stop or reset can throw when the player's state does not allow them, for example
			// while it is still preparing; release and nulling still run after the catch.
			mPlayer.stop();
			mPlayer.reset();
			mCurrentPlayingFile = null;
		} catch (Exception e) {
			Log.errorWithThrowable(TAG, "destroyCurrentPlayer error", e);
		}
		mPlayer.release();
		mPlayer = null;
	}

	private static AudioController mInstance;
	private MediaRecorder mRecorder = null;
	private MediaPlayer   mPlayer 	= null;
	private PlayerListener mListener;
	private String mCurrentPlayingFile;

	/**
	 * Created on the first call and not synchronized.
	 */
	public static AudioController getInstance() {
		if (mInstance == null) {
			mInstance = new AudioController();
		}
		return mInstance;
	}

	/**
	 * Default constructor is private, thus preventing instantiation outside of this class
	 */
	private AudioController() {
	}

	public interface PlayerListener extends MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{

	}

	/**
	 * Register listener for callbacks
	 */
	private void setupPlayerListener(PlayerListener listener) {
		if (mPlayer != null) {
			mListener = listener;
			// The prepared listener is set in startPlaying instead, so playback can start before
			// the call is forwarded.
			mPlayer.setOnBufferingUpdateListener(listener);
			mPlayer.setOnCompletionListener(listener);
			mPlayer.setOnErrorListener(listener);
		}
	}


	/**
	 * Returns 0 when paused as well as when stopped; otherwise it returns the position in
	 * milliseconds from getCurrentPosition.
	 */
	public synchronized double getPlayerPosition() {
		if (mPlayer == null || !mPlayer.isPlaying()) {
			return 0;
		}
		return mPlayer.getCurrentPosition();
	}


	public boolean isPlaying() {
		try {
			return  ((mPlayer != null) && (mPlayer.isPlaying()));
		} catch (Exception e) {
			Log.errorWithThrowable(TAG, "isPlaying error", e);
		}
		return false;
	}

	 public void pause() {
		 if (!isPlaying()) {
			 return;
		 }
		 try {
			 mPlayer.pause();
		 } catch (Exception e) {
			 Log.errorWithThrowable(TAG, "Pause failed", e);
		 }
	}

	/**
	 * Unlike stopPlaying, this tears the player down at once on the caller's thread rather than
	 * through the handler.
	 */
	public void releaseResources()
	{
		if (mRecorder != null) {
			try {
				mRecorder.stop();
				mRecorder.reset();
			} catch (Exception e) {
				Log.errorWithThrowable(TAG, "releaseResources recorder error", e);
			}
			mRecorder.release();
			mRecorder = null;
		}

		if (mPlayer != null) {
			try {
				mPlayer.stop();
				mPlayer.reset();
			} catch (Exception e) {
				Log.errorWithThrowable(TAG, "releaseResources player error", e);
			}
			mPlayer.release();
			mPlayer = null;
		}
	}


	/**
	 * @return false when the recorder could not be prepared, so nothing is being recorded
	 */
	public boolean startRecording(String fileName){
		// A name ending in .amr records AMR narrowband; any other name, such as clip.m4a, records
		// AAC in an MPEG-4 container. A null fileName throws NullPointerException here.
		int outFmt = MediaRecorder.OutputFormat.AMR_NB;
		int audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
		if (!fileName.endsWith(".amr")) {
			outFmt = MediaRecorder.OutputFormat.MPEG_4;
			audioEncoder = MediaRecorder.AudioEncoder.AAC;
		}
	    mRecorder = new MediaRecorder();
	    // MediaRecorder needs the source, then the output format, then the output file and
	    // encoder, all before prepare; another order throws IllegalStateException.
	    mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
	    mRecorder.setOutputFormat(outFmt);
	    mRecorder.setOutputFile(fileName);
	    mRecorder.setAudioEncoder(audioEncoder);
	    // Only IOException gives false; runtime exceptions from prepare or start reach the caller.
	    try {
	        mRecorder.prepare();
	        mRecorder.start();
	    } catch (IOException e) {
			Log.errorWithThrowable(TAG, "prepare() failed", e);
			return false;
	    }
		return true;
	}

	public void stopRecording(){
		if (mRecorder != null) {
			try {
				// stop throws a RuntimeException when nothing valid was recorded, so it is caught;
				// release runs either way.
				mRecorder.stop();
				mRecorder.reset();
			} catch (Exception e) {
				e.printStackTrace();
			}

			mRecorder.release();
			mRecorder = null;
		}
	}


	public void togglePlayPause(String path, PlayerListener callback) {
		if (isPlaying()) {
			pause();
		}
		else {
			startPlaying(path, callback);
		}
	}



}
