/*
 * Exposes the camera scan activity, unchanged, under a public SDK class name.
 */
package com.brilanex.sdk;

import com.brilanex.app_sdk.activities.CameraScanActivity;

public class BrilanexScannerFragment extends CameraScanActivity {
}
