/*
 * Adapts a result callback to Runnable for posting to a handler; running it reports a null result
 * and a null error.
 */
package com.brilanex.app_sdk.data.plugins;

import app.marker.ResultCallback;

public final class CallbackRunnable implements Runnable
{
    public final ResultCallback callback;

    public CallbackRunnable (ResultCallback iAreaActionListener)
    {
        this.callback = iAreaActionListener;
    }

    @Override
    public final void run()
    {
        callback.onResult(null,null);
    }
}
