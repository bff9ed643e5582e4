package com.brilanex.app_sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.views.ViewWebviewIad;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexScannerActivity;
import com.brilanex.sdk.ScannerRun;
import com.brilanex.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.util.Base64;

import stubs.server.StandInServer;

/** The ad viewer opened for marker 33123456123, and what the page's requests make of it. */
@RunWith(RobolectricTestRunner.class)
public class BrilanexAdActivityTest {

    private TestHost host;
    private BrilanexAdActivity ad;
    private WebView web;

    private void open() throws Exception {
        StandInServer.start().reset();
        host = TestHost.init("demo-app-key");
        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(GlobalData.getRequiredPermissions());
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        Brilanex.performMarker("33123456123", app);
        ScannerRun.settle();
        ad = Robolectric.buildActivity(BrilanexAdActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        web = ((ViewWebviewIad) ad.findViewById(R.id.brilanexAd)).webView;
    }

    /** The page's JS bridge: brilanexAction.postMessage(json). */
    private void post(String json) throws Exception {
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("brilanexAction");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, json);
        ScannerRun.settle();
    }

    /** The page navigating to a URL. */
    private boolean navigate(String url) {
        return Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static String actionUrl(String json) {
        return "http://action.example/" + Base64.getEncoder().encodeToString(json.getBytes());
    }

    private Intent next() {
        return Shadows.shadowOf(ad).getNextStartedActivity();
    }

    @Test
    public void phoneAsksForCallPermissionThenDials() throws Exception {
        open();
        post("{\"actionType\":\"PHONE\",\"params\":{\"phone\":\"+15550100\"}}");
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(ad).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        next();
        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ad.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
    }

    @Test
    public void pageActionsOpenTheirApps() throws Exception {
        open();
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);

        post("{\"actionType\":\"URL\",\"params\":{\"url\":\"https://www.example.com/spring\"}}");
        assertEquals("https://www.example.com/spring", next().getDataString());
        assertTrue(navigate(actionUrl("{\"actionType\":\"ADD_TO_CALENDAR\",\"params\":{\"title\":\"Sale\",\"date\":1700000000000}}")));
        Intent calendar = next();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Sale", calendar.getStringExtra("title"));
        post("{\"actionType\":\"NAVIGATE\",\"params\":{\"address\":\"1 Main St\"}}");
        assertEquals("waze://?q=1 Main St", next().getDataString());
        post("{\"actionType\":\"SAVE_CONTACT\",\"params\":{\"firstName\":\"Dana\",\"lastName\":\"Demo\",\"phone\":\"+15550101\"}}");
        Intent contact = next();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals("Dana Demo", contact.getStringExtra("name"));
        post("{\"actionType\":\"DATA\",\"params\":{\"data\":\"coupon=SPRING-25\"}}");
        assertTrue(host.calls.contains("detect:Brilanex:coupon=SPRING-25:null"));
        assertTrue(StandInServer.start().awaitEvents("BrilanexAdAction", 5, 5000).size() >= 5);
    }

    @Test
    public void pageLeavesToTheCameraOrBack() throws Exception {
        open();
        navigate("https://back-to-camera.com/");
        assertEquals(BrilanexScannerActivity.class.getName(), next().getComponent().getClassName());
        post("{\"actionType\":\"CLOSE_AD\",\"params\":{}}");
        assertTrue(ad.isFinishing());
    }

    @Test
    public void fileChooserAndFullScreenVideo() throws Exception {
        open();
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        // as on a device, the public Pictures folder lies in the external storage folder
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("Pictures").getParentFile().toPath());
        WebChromeClient chrome = Shadows.shadowOf(web).getWebChromeClient();
        Uri[][] chosen = new Uri[1][];
        chrome.onShowFileChooser(web, (ValueCallback<Uri[]>) value -> chosen[0] = value, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return true; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        Intent chooser = Shadows.shadowOf(ad).getNextStartedActivityForResult().intent;
        Intent cameraIntent = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.brilanex.app_sdk.provider", output.getAuthority());
        Shadows.shadowOf(ad).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(output, chosen[0][0]);

        View video = new FrameLayout(ad);
        chrome.onShowCustomView(video, () -> { });
        assertEquals(View.GONE, ad.findViewById(R.id.brilanexAd).getVisibility());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.brilanexAd).getVisibility());
    }
}
