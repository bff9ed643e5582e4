/*
 * Checks SDK start-up and its public setters under Robolectric. Each test gets fresh singletons
 * and a recording host from TestHost.init, then checks the host's call log or the values the SDK
 * and SettingsHelper return.
 */
package com.brilanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BrilanexInitTest {

    @Test
    public void initReportsSuccessAndStoresTheToken() throws Exception {
        TestHost host = TestHost.init("demo-app-key");
        assertTrue(Brilanex.isInitialized());
        // singletonList means exactly one callback had arrived when init returned, with no looper
        // idling in between.
        assertEquals(Collections.singletonList("success"), host.calls);
        assertEquals("demo-app-key", SettingsHelper.getInstance().getApplicationKey());
    }

    @Test
    public void initWithoutTokenFails() throws Exception {
        TestHost host = TestHost.init("");
        assertEquals(1, host.calls.size());
        assertTrue(host.calls.get(0).startsWith("failed:"));
    }

    @Test
    public void raisedErrorReachesTheHost() throws Exception {
        TestHost host = TestHost.init("demo-app-key");
        Brilanex.getInstance().raiseError(R.string.network_communication_error, false);
        // The error is checked after the main looper runs; index 1 is used because index 0 holds
        // the init callback.
        TestHost.idleMain();
        assertTrue(host.calls.get(1).startsWith("error:"));
    }

    @Test
    public void settingsCallsLandWhereTheCodeReadsThem() throws Exception {
        TestHost.init("demo-app-key");
        Brilanex.setCustomAdLabel(" zeta ,Alpha,beta");
        // Worked example: the labels are trimmed and sorted, so " zeta ,Alpha,beta" becomes
        // "Alpha,beta,zeta", with uppercase A sorting first.
        assertEquals("Alpha,beta,zeta", Brilanex.getInstance().customAdLabel);
        Brilanex.addScannerParams("webad_env", "0");
        assertEquals(SettingsHelper.BrilanexAdEnv.values()[0], SettingsHelper.getInstance().getBrilanexAdEnv());
        Brilanex.setBrilanexLogoVisible(false);
        // The default passed is true, so a false result shows that the setter wrote the
        // preference.
        assertFalse(SettingsHelper.getInstance().getBooleanPref(true, "showPoweredByBrilanex"));
        Brilanex.setAppUserId("user-7");
        assertEquals("user-7", Brilanex.getInstance().getAppUserId());
    }

    @Test
    public void modeChangeReachesTheModeCallback() throws Exception {
        TestHost host = TestHost.init("demo-app-key");
        Brilanex.setMode(null, SettingsHelper.ScannerViewMode.Troubleshoot);
        assertEquals(SettingsHelper.ScannerViewMode.Troubleshoot, Brilanex.getMode());
        // The expected string shows that a freshly initialised SDK starts in Normal mode.
        assertTrue(host.calls.contains("mode:Normal->Troubleshoot"));
    }
}
