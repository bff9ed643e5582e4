package app.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brilanex.app_sdk.activities.BrilanexAdActivity;
import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.ScannerRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WebAdLoaderTest {

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ScannerRun run = ScannerRun.open();
        Brilanex.setAppUserId("user-7");
        Brilanex.setCustomAdLabel("gold");
        run.play("marker.png", 4);
        ScannerRun.settle();
        System.out.println("REQ " + run.server.requests());
        System.out.println("EV " + run.server.events());
        System.out.println("CALLS " + run.host.calls);
        Brilanex.performMarker("33123456123", run.controller.get());
        ScannerRun.settle();
        Intent next = Shadows.shadowOf(run.controller.get()).getNextStartedActivity();
        System.out.println("NEXT " + next);
        System.out.println("REQ " + run.server.requests());
        System.out.println("EV " + run.server.events());
        System.out.println("CALLS " + run.host.calls);
    }
}
