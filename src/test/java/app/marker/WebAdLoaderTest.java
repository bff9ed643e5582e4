package app.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.activities.BrilanexAdActivity;
import com.brilanex.app_sdk.views.ViewWebviewIad;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.ScannerRun;
import com.brilanex.sdk.TestHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import stubs.device.CameraStandIn;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebAdLoaderTest {

    /**
     * %s takes the marker id. The query's customLabel and appUserId match asUser7WithLabelGold, so
     * that helper must run before the load for the recorded request to equal this path.
     */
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
        // A marker whose content load fails starts no activity.
        assertNull(shadowOf(run.controller.get()).getNextStartedActivity());
        // the error ends the load, so the scanner takes frames again and finds the marker again
        run.play("marker.png", 4);
        assertTrue(run.server.awaitEvents("DetectedMarker", 2, 5000).size() >= 2);
    }

    @Test
    public void scannedImmediateActionEndsTheLoadAndScanningResumes() throws Exception {
        ScannerRun run = ScannerRun.open();
        // A marker whose content is an immediate link opens its url directly, and the progress bar
        // is expected to be hidden afterwards.
        run.play("marker_link.png", 4);
        assertEquals("https://www.example.com/spring-sale", shadowOf(run.controller.get()).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, run.view(R.id.progressBar).getVisibility());
        run.play("marker_link.png", 4);
        assertTrue(run.server.awaitEvents("DetectedMarker", 2, 5000).size() >= 2);
    }

    @Test
    public void performMarkerOpensTheAdViewerAsAReplay() throws Exception {
        ScannerRun run = ScannerRun.open();
        asUser7WithLabelGold();
        // The map passed here is expected back as the ReplayMarker event's customPropertiesMap,
        // and the ViewContent event reports the origin as Replay.
        Brilanex.performMarker("33123456123", run.controller.get(), Collections.singletonMap("campaign", "spring"));
        ScannerRun.settle();
        assertTrue(run.server.requests().contains("GET cms.brilanex.com " + String.format(CONTENT, "33123456123")));
        Map<String, Object> replay = props(run.server.awaitEvents("ReplayMarker", 1, 5000).get(0));
        assertEquals("{campaign=spring}", String.valueOf(replay.get("customPropertiesMap")));
        Map<String, Object> view = props(run.server.awaitEvents("ViewContent", 1, 5000).get(0));
        assertEquals("Replay", view.get("MarkerOrigin"));
        assertEquals("Spring collection page", view.get("contentName"));
        // The host's recorded calls must include the content callback for this marker id.
        assertTrue(run.host.calls.contains("content:33123456123"));

        // The viewer is built from the intent that performMarker started, so it shows what a real
        // open would show.
        BrilanexAdActivity ad = Robolectric.buildActivity(BrilanexAdActivity.class,
                shadowOf(run.controller.get()).getNextStartedActivity()).setup().get();
        WebView web = ((ViewWebviewIad) ad.findViewById(R.id.brilanexAd)).webView;
        // The viewer url carries the marker id in its fragment and the same app key, label and
        // user id as the content request.
        assertEquals("https://consume.adviewer.example/viewer/index.html#/33123456123?appKey=demo-app-key&sdk-viewer=true"
                + "&customLabel=gold&appUserId=user-7&viewerVersion=2", shadowOf(web).getLastLoadedUrl());
        // The viewer's client intercepts the page's content request and returns a response whose
        // body is the JSON read below.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                "https://cms.brilanex.com" + String.format(CONTENT, "33123456123"));
        // The \A delimiter makes the Scanner return the whole stream as a single token.
        assertEquals("page-1", new JSONObject(new Scanner(page.getData()).useDelimiter("\\A").next()).getString("indexPage"));
    }

    @Test
    public void immediateActionsRunWithoutTheViewer() throws Exception {
        StandInServer.start().reset();
        TestHost host = TestHost.init("demo-app-key");
        // Installs an app that can view https urls, so the link action has somewhere to go.
        CameraStandIn.installApp(RuntimeEnvironment.getApplication(), Intent.ACTION_VIEW, "https");
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();

        Brilanex.performMarker("33123456654", app);
        ScannerRun.settle();
        assertEquals("https://www.example.com/spring-sale", shadowOf(app).getNextStartedActivity().getDataString());
        // This marker's action is data: it is expected to reach the host's detect callback and
        // start no activity.
        Brilanex.performMarker("33321321321", app);
        ScannerRun.settle();
        assertTrue(host.calls.contains("detect:Brilanex:coupon=SPRING-25:null"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void immediateActionPageWithoutActionsEndsTheLoadWithAnError() throws Exception {
        StandInServer.start().reset();
        TestHost.init("demo-app-key");
        MarkerData marker = new MarkerData();
        marker.markerId = "33123456987";
        List<Throwable> errors = new ArrayList<>();
        // loadWebAd reports through its callback. This marker's page has no actions, so exactly
        // one non-null error is expected.
        WebAdLoader.loadWebAd(marker, Robolectric.buildActivity(Activity.class).setup().get(), (result, error) -> errors.add(error));
        ScannerRun.settle();
        assertEquals(1, errors.size());
        assertNotNull(errors.get(0));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> props(Map<String, Object> event) {
        return (Map<String, Object>) event.get("event_properties");
    }
}
