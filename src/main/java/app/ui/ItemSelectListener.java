/*
 * Turns a click on a list dialog item into a string result. The dialog closes, and the adapter
 * entry at that position is passed to the optional callback as its toString text.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import app.marker.ResultCallback;

import com.brilanex.app_sdk.data.cms_objects.Marker;

public final class ItemSelectListener implements DialogInterface.OnClickListener {

    public final ArrayAdapter mArrayAdapter;

    public final ResultCallback callback;

    public ItemSelectListener(ArrayAdapter arrayAdapter, ResultCallback callback){
        this.mArrayAdapter = arrayAdapter;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface,
                        int position) {
        dialogInterface.dismiss();
        // The cast requires every adapter entry to be a Marker.
        final String ret = ((Marker)(mArrayAdapter.getItem(position))).toString();
        //in case caller need callback.
        if (callback!=null) {
            callback.onResult(ret, null);
        }
    }
}
