/*
 * Base for marker plugins, which act on an action set id and may report completion to a listener.
 */
package com.brilanex.app_sdk.data.plugins;

import com.brilanex.app_sdk.activities.ActivityInterface;

import app.marker.ResultCallback;

public abstract class Plugin
{

    public enum PlugType
    {
        Unknown, InteractiveAd, Unknown2, Unknown3, Voucher;

        public static PlugType get(int x)
        {
            PlugType[] values = PlugType.values();
            // Maps an ordinal to its constant, so 4 gives Voucher; negative or too large values
            // give Unknown.
            return (x >= 0 && x < values.length) ? values[x] : Unknown;
        }
    }

    protected final String TAG = this.getClass().getName();

    abstract public void handle(ActivityInterface iActivityInterface, String iActionSetId, ResultCallback<Void> iAreaActionListener);

}
