/*
 * Starts WebViewActivity with a url extra and checks three things: the WebView loads that URL, a
 * link to the action host whose path is a Base64-encoded action starts the matching activity, and
 * the back button finishes the screen.
 */
package com.brilanex.app_sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import com.brilanex.app_sdk.R;
import com.brilanex.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loadsTheUrlAndHandlesActionsAndBack() throws Exception {
        TestHost.init("demo-app-key");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "https://www.example.com/brilanex");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://www.example.com/brilanex", Shadows.shadowOf(web).getLastLoadedUrl());

        // The action comes from BrilanexAdActivityTest's helper; its title parameter reappears as
        // the started activity's title extra.
        String action = BrilanexAdActivityTest.action("ADD_TO_CALENDAR", "{'title':'Sale'}");
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://action.adviewer.example/" + Base64.getEncoder().encodeToString(action.getBytes()));
        assertEquals("Sale", Shadows.shadowOf(activity).getNextStartedActivity().getStringExtra("title"));

        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
