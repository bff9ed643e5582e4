/*
 * Form screen for a troubleshooting report. It receives a map wrapped in ObjectWrapperForBinder
 * under "troubleshootInfo" and prefills name and email from it. On save it writes the three fields
 * back into that map and calls processTroubleshootInfo on the ScannerActivityBase stored under
 * "delegate". It then finishes with RESULT_OK.
 */
package com.brilanex.app_sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.utils.ObjectWrapperForBinder;

import java.util.Map;
import java.util.Objects;

public class TroubleshootInfoActivity extends AppActivity {
    EditText fullName;
    EditText emailAddress;
    EditText description;

    private Map<String, Object> troubleshootInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshoot_info);

        fullName = (EditText)findViewById(R.id.fullName);
        emailAddress = (EditText)findViewById(R.id.emailAddress);
        description = (EditText)findViewById(R.id.description);

        // Requires the extras to hold a wrapper under "troubleshootInfo"; without extras the
        // lookup throws.
        ObjectWrapperForBinder wrapper = (ObjectWrapperForBinder)getIntent().getExtras().getBinder("troubleshootInfo");
        troubleshootInfo = (Map<String,Object>)wrapper.getData();

        // A missing or null entry leaves the field empty.
        if (troubleshootInfo.get("fullName") != null) {
            fullName.setText(Objects.requireNonNull(troubleshootInfo.get("fullName")).toString());
        }

        if (troubleshootInfo.get("email") != null) {
            emailAddress.setText(Objects.requireNonNull(troubleshootInfo.get("email")).toString());
        }
    }

    public void onSave(View view) {
        troubleshootInfo.put("fullName", fullName.getText().toString());
        troubleshootInfo.put("email", emailAddress.getText().toString());
        // All three keys are always overwritten, with empty strings for blank fields.
        troubleshootInfo.put("description", description.getText().toString());

        ScannerActivityBase delegate = (ScannerActivityBase) troubleshootInfo.get("delegate");

        // Throws if the map carries no "delegate" entry, before any result is set.
        Objects.requireNonNull(delegate).processTroubleshootInfo();

        // TroubleshootScreenshotActivity finishes on any result, so this closes both screens.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
