package app.endpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brilanex.sdk.Brilanex;
import com.brilanex.sdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private StandInServer collector;

    @Before
    public void start() {
        collector = StandInServer.start();
        // Clearing the recorded requests makes counts and request checks see only this test's
        // traffic.
        collector.reset();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> properties(Map<String, Object> event) {
        // Events carry their fields under event_properties; this unwraps that map for the
        // assertions.
        return (Map<String, Object>) event.get("event_properties");
    }

    @Test
    public void profileValueReachesTheCollectorWithTheCommonFields() throws Exception {
        TestHost.init("demo-app-key");
        Brilanex.setAppUserId("user-7");
        // The assertion below expects this label back as [a, b], split at the comma and sorted.
        Brilanex.setCustomAdLabel("b,a");
        Brilanex.setUserInfo(Collections.singletonMap("email", "ann@example.com"));
        Brilanex.setDynamicProfileValue("tier", "gold");

        List<Map<String, Object>> events = collector.awaitEvents("PROFILE_MANAGEMENT", 1, 5000);
        assertEquals(1, events.size());
        Map<String, Object> event = properties(events.get(0));
        // The profile value is expected as a single SET update inside Parameters, alongside the
        // common fields set just above.
        assertEquals("{profile_updates=[{property=tier, operation=SET, value=gold}]}", String.valueOf(event.get("Parameters")));
        assertEquals("demo-app-key", event.get("AppKey"));
        assertEquals("1.0.0", event.get("SdkVersion"));
        assertEquals("user-7", event.get("appUserId"));
        assertEquals("[a, b]", String.valueOf(event.get("customTags")));
        assertTrue(String.valueOf(event.get("customProperties")).contains("ann@example.com"));
    }

    @Test
    public void collectorUrlFollowsTheAdEnvironment() throws Exception {
        TestHost.init("demo-app-key");
        // With webad_env set to "0", requests are expected to go to a host starting with
        // events-gateway. and never to events.example.
        Brilanex.setScannerParams(Collections.singletonMap("webad_env", "0"));
        Brilanex.setDynamicProfileValue("tier", "gold");
        assertEquals(1, collector.awaitEvents("PROFILE_MANAGEMENT", 1, 5000).size());
        assertTrue(collector.requests().stream().anyMatch(r -> r.startsWith("POST events-gateway.")));
        assertFalse(collector.requests().stream().anyMatch(r -> r.startsWith("POST events.example")));
    }

    @Test
    public void hostActivityResumeAndPauseAreSent() throws Exception {
        TestHost.init("demo-app-key");
        // setup drives the activity through resume and pause follows, so exactly one event of each
        // kind is expected.
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertEquals(1, collector.awaitEvents("ActivityResumed", 1, 5000).size());
        assertEquals(1, collector.awaitEvents("ActivityPaused", 1, 5000).size());
    }
}
