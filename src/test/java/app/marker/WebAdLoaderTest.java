package app.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.BrilanexAdActivity;
import com.brilanex.app_sdk.activities.BrilanexSdk;
import com.brilanex.app_sdk.views.ViewWebviewIad;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.BrilanexMarkerContentCallback;
import com.brilanex.sdk.ScannerRun;
import com.brilanex.sdk.TestHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebAdLoaderTest {

    private static final String CONTENT = "/rest/api/v1/content/marker/%s?appKey=demo-app-key&customLabel=gold&appUserId=user-7";

    private static void asUser7WithLabelGold() {
        Brilanex.setAppUserId("user-7");
        Brilanex.setCustomAdLabel("gold");
    }

    @Test
    public void scannedMarkerWithoutContentEndsInErrorAndScanningResumes() throws Exception {
        ScannerRun run = ScannerRun.open();
        asUser7WithLabelGold();
        run.play("marker.png", 4);
        assertTrue(run.server.requests().contains("GET cms.brilanex.com " + String.format(CONTENT, "33123545326")));
        assertEquals(1, run.server.awaitEvents("ErrorMarkerContent", 1, 5000).size());
        assertNull(Shadows.shadowOf(run.controller.get()).getNextStartedActivity());
        // the error ends the load, so the scanner takes frames again and finds the marker again
        assertTrue(run.server.awaitEvents("DetectedMarker", 2, 5000).size() >= 2);
    }

    @Test
    public void performMarkerOpensTheAdViewerAsAReplay() throws Exception {
        ScannerRun run = ScannerRun.open();
        asUser7WithLabelGold();
        JSONObject[] metadata = new JSONObject[1];
        Field callback = BrilanexSdk.class.getDeclaredField("markerContentCallback");
        callback.setAccessible(true);
        callback.set(Brilanex.getInstance(), (BrilanexMarkerContentCallback) (marker, json) -> metadata[0] = json);

        Brilanex.performMarker("33123456123", run.controller.get(), Collections.singletonMap("campaign", "spring"));
        ScannerRun.settle();
        assertTrue(run.server.requests().contains("GET cms.brilanex.com " + String.format(CONTENT, "33123456123")));
        Map<String, Object> replay = run.server.awaitEvents("ReplayMarker", 1, 5000).get(0);
        assertEquals("{campaign=spring}", String.valueOf(props(replay).get("customPropertiesMap")));
        List<Map<String, Object>> views = run.server.awaitEvents("ViewContent", 1, 5000);
        assertEquals("Replay", props(views.get(0)).get("MarkerOrigin"));
        assertEquals("Spring collection page", props(views.get(0)).get("contentName"));
        assertEquals("WEB_AD", metadata[0].getString("contentType"));

        Intent intent = Shadows.shadowOf(run.controller.get()).getNextStartedActivity();
        BrilanexAdActivity ad = Robolectric.buildActivity(BrilanexAdActivity.class, intent).setup().get();
        WebView web = ((ViewWebviewIad) ad.findViewById(R.id.brilanexAd)).webView;
        assertEquals("https://consume.adviewer.example/viewer/index.html#/33123456123?appKey=demo-app-key&sdk-viewer=true"
                + "&customLabel=gold&appUserId=user-7&viewerVersion=2", Shadows.shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = Shadows.shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                "https://cms.brilanex.com" + String.format(CONTENT, "33123456123"));
        String json = new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next();
        assertEquals("page-1", new JSONObject(json).getString("indexPage"));
    }

    @Test
    public void immediateActionsRunWithoutTheViewer() throws Exception {
        StandInServer.start().reset();
        TestHost host = TestHost.init("demo-app-key");
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();

        Brilanex.performMarker("33123456654", app);
        ScannerRun.settle();
        assertEquals("https://www.example.com/spring-sale", Shadows.shadowOf(app).getNextStartedActivity().getDataString());
        Brilanex.performMarker("33321321321", app);
        ScannerRun.settle();
        assertTrue(host.calls.contains("detect:Brilanex:coupon=SPRING-25:null"));
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> props(Map<String, Object> event) {
        return (Map<String, Object>) event.get("event_properties");
    }
}
