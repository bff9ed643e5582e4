/*
 * Passes completion on to a wrapped callback, replacing whatever result and error arrive with
 * nulls; a null wrapped callback makes it do nothing.
 */
package com.brilanex.app_sdk.data.plugins;

import app.marker.ResultCallback;

public final class ForwardingCallback implements ResultCallback<Void>
{
    public final ResultCallback callback;

    @Override
    public final void onResult(Void result, Throwable iThrowable)
    {
        if (null != callback)
        {
            callback.onResult(null, null);
        }
    }
    public ForwardingCallback(ResultCallback iCallback)
    {
        callback = iCallback;
    }

}
