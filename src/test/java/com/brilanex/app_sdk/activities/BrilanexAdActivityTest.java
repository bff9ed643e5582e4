package com.brilanex.app_sdk.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.util.Base64;

import stubs.device.CameraStandIn;
import stubs.server.StandInServer;

/** The ad viewer opened for marker 33123456123, and what the page's requests make of it. */
@RunWith(RobolectricTestRunner.class)
public class BrilanexAdActivityTest {

    private TestHost host;
    private Intent viewer;
    private BrilanexAdActivity ad;
    private WebView web;

    private void open() throws Exception {
        StandInServer.start().reset();
        host = TestHost.init("demo-app-key");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GlobalData.getRequiredPermissions());
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        Brilanex.performMarker("33123456123", app);
        // After settle, the viewer intent is expected to have been started, so it can be read
        // right away.
        ScannerRun.settle();
        viewer = shadowOf(app).getNextStartedActivity();
        show();
    }

    private void show() {
        ad = Robolectric.buildActivity(BrilanexAdActivity.class, viewer).setup().get();
        web = ((ViewWebviewIad) ad.findViewById(R.id.brilanexAd)).webView;
    }

    static String action(String type, String params) {
        // Single quotes keep the Java literals readable and are swapped for double quotes. For
        // example, action("URL", "{'url':'x'}") gives {"actionType":"URL","params":{"url":"x"}}.
        return ("{'actionType':'" + type + "','params':" + params + "}").replace('\'', '"');
    }

    /** The page calls brilanexAction.postMessage(json). */
    private void post(String json) throws Exception {
        // The viewer registers an object under brilanexAction; its postMessage is found and called
        // by reflection, as the page's script would call it. setAccessible lets the call go
        // through when the bridge's class is not public.
        Object bridge = shadowOf(web).getJavascriptInterface("brilanexAction");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, json);
        ScannerRun.settle();
    }

    private boolean navigate(String url) {
        // True means the client took the url over instead of letting the web view load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private Intent next() {
        // Each call removes the oldest intent the viewer started, so calls must follow the order
        // in which the actions start activities.
        return shadowOf(ad).getNextStartedActivity();
    }

    @Test
    public void phoneAsksForCallPermissionThenDials() throws Exception {
        open();
        post(action("PHONE", "{'phone':'+15550100'}"));
        ShadowActivity.PermissionsRequest request = shadowOf(ad).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Discarding that intent leaves the dial intent next in line.
        next(); // the system's permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Dialling happens only once the granted result is fed back to the viewer.
        ad.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
    }

    @Test
    public void pageActionsOpenTheirApps() throws Exception {
        open();
        CameraStandIn.installApp(RuntimeEnvironment.getApplication(), Intent.ACTION_VIEW, "https");
        post(action("URL", "{'url':'https://www.example.com/spring'}"));
        assertEquals("https://www.example.com/spring", next().getDataString());
        String calendar = action("ADD_TO_CALENDAR", "{'title':'Sale','date':1700000000000}");
        // An action can also arrive as a navigation to a url whose last segment is the action's
        // JSON in Base64; true means the viewer handled it.
        assertTrue(navigate("http://action.example/" + Base64.getEncoder().encodeToString(calendar.getBytes())));
        assertEquals("Sale", next().getStringExtra("title"));
        post(action("NAVIGATE", "{'address':'1 Main St'}"));
        // The address is expected as the q parameter of a navigation app url, left unencoded.
        assertEquals("waze://?q=1 Main St", next().getDataString());
        assertTrue(navigate("intent://tracks:12345"));
        assertEquals("soundcloud://tracks:12345", next().getDataString());
        post(action("SAVE_CONTACT", "{'firstName':'Dana','lastName':'Demo','phone':'+15550101'}"));
        assertEquals("Dana Demo", next().getStringExtra("name"));
        post(action("DATA", "{'data':'coupon=SPRING-25'}"));
        // A DATA action reaches the host as a detect call that carries the data string.
        assertTrue(host.calls.contains("detect:Brilanex:coupon=SPRING-25:null"));
    }

    @Test
    public void pageLeavesToTheCameraOrBack() throws Exception {
        open();
        // This host opens the scanner activity, while back-to-iad.com below finishes the viewer.
        navigate("https://back-to-camera.com/");
        assertEquals(BrilanexScannerActivity.class.getName(), next().getComponent().getClassName());
        post(action("CLOSE_AD", "{}"));
        assertTrue(ad.isFinishing());
        // The viewer is rebuilt after each finish, so every way out is tried from an open viewer.
        show();
        navigate("https://back-to-iad.com/");
        assertTrue(ad.isFinishing());
        show();
        ad.findViewById(R.id.back_btn).performClick();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void fileChooserAndFullScreenVideo() throws Exception {
        open();
        // Installing an image capture app lets the chooser offer a camera intent.
        CameraStandIn.installApp(RuntimeEnvironment.getApplication(), MediaStore.ACTION_IMAGE_CAPTURE, null);
        // as on a device, the public Pictures folder lies in the external storage folder
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("Pictures").getParentFile().toPath());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri[][] chosen = new Uri[1][];
        WebChromeClient.FileChooserParams images = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return true; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        chrome.onShowFileChooser(web, value -> chosen[0] = value, images);
        Intent chooser = shadowOf(ad).getNextStartedActivityForResult().intent;
        // The camera intent is the first of the chooser's initial intents, and its output uri must
        // come from the SDK's file provider.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.brilanex.app_sdk.provider", output.getAuthority());
        // With null result data, the page is expected to receive the camera's output uri.
        shadowOf(ad).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(output, chosen[0][0]);
        // a camera app that answers with an empty intent
        chrome.onShowFileChooser(web, value -> chosen[0] = value, images);
        chooser = shadowOf(ad).getNextStartedActivityForResult().intent;
        output = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // An empty intent carries no data uri, so the viewer is expected to fall back to the
        // output uri again.
        shadowOf(ad).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{output}, chosen[0]);

        View video = new FrameLayout(ad);
        // Showing the full-screen view hides the ad view; hiding the full-screen view shows the ad
        // view again.
        chrome.onShowCustomView(video, () -> { });
        assertEquals(View.GONE, ad.findViewById(R.id.brilanexAd).getVisibility());
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, ad.findViewById(R.id.brilanexAd).getVisibility());

        // the system recreates the viewer while the chooser is open
        chrome.onShowFileChooser(web, value -> chosen[0] = value, images);
        chooser = shadowOf(ad).getNextStartedActivityForResult().intent;
        // recreate yields a new activity instance, and the chooser result that arrives there must
        // not finish it.
        ad = Robolectric.buildActivity(BrilanexAdActivity.class, viewer).setup().recreate().get();
        shadowOf(ad).receiveResult(chooser, Activity.RESULT_OK, null);
        assertFalse(ad.isFinishing());
    }
}
