/*
 * Scanner screen: the base activity's setup runs first, then the scanner layout is shown as the
 * content view.
 */
package com.brilanex.sdk;

import android.os.Bundle;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.AppActivity;

public class BrilanexScannerActivity extends AppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_brilanex_scanner);
    }
}
