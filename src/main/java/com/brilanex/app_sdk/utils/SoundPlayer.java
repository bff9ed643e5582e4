/*
 * Plays one asset file through a MediaPlayer that is kept between calls. Each playFromAssets call
 * stops and drops a player that is still playing. When no player is held, it builds one and
 * prepares it from the asset descriptor, then starts it once without looping.
 */
package com.brilanex.app_sdk.utils;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.brilanex.app_sdk.data.GlobalData;

public class SoundPlayer
{
    private MediaPlayer mMediaPlayer;
    private String mFilename;

    public SoundPlayer(String filename)
    {
        mFilename = filename;
    }

    public void playFromAssets()
    {
        try
        {
            // A player that has finished is not playing, so it is kept and restarted from its
            // prepared state instead of being rebuilt.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
        catch (Exception e)
        {
            mMediaPlayer = null;
            e.printStackTrace();
        }

        try {

            if (mMediaPlayer == null)
            {
                mMediaPlayer = new MediaPlayer();
                AssetFileDescriptor descriptor = GlobalData.getInstance().context.getAssets().openFd(mFilename);
                mMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();

                mMediaPlayer.prepare();
            }
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();
        }
        catch (Exception e)
        {
            // The failed player is dropped, so the next call opens and prepares a new one.
            if (mMediaPlayer != null)
                mMediaPlayer.release();
            mMediaPlayer = null;
            e.printStackTrace();
        }
    }
}
