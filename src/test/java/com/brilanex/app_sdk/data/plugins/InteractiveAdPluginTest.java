/*
 * Opens AdScreen for markers in the StandInServer's app data and checks what InteractiveAdPlugin
 * shows and does. It checks the action set's image, and its buttons placed on a 320 by 568 design
 * scaled to the screen. It also checks what button actions do: return to the scanner, load another
 * set, pick a conditional set, or play a sound. start resets the server and the host before each
 * test. await settles background work until a condition holds, and pixel and buttons read the
 * screen's state.
 */
package com.brilanex.app_sdk.data.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brilanex.app_sdk.utils.AudioController;
import com.brilanex.app_sdk.utils.videocache.HttpProxyCacheServer;
import com.brilanex.sdk.BrilanexScannerActivity;
import com.brilanex.sdk.ScannerRun;
import com.brilanex.sdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.device.CameraStandIn;
import stubs.server.StandInServer;

/** Interactive ads from the stand-in app data, opened by the example caller AdScreen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InteractiveAdPluginTest {
    /**
     * The top-left pixel colors of the main, contact and hint set images, which pixel uses to tell
     * which set is shown.
     */
    private static final int MAIN = Color.rgb(40, 120, 200), CONTACT = Color.rgb(200, 120, 40), HINT = Color.rgb(40, 160, 80);
    /**
     * The hint set's sound URL, played through the local proxy cache.
     */
    private static final String TONE = "https://content.brilanex.com/3/images/iad-tone.wav";
    private StandInServer server;

    @Before
    public void start() throws Exception {
        // Each test starts from a reset server and a host registered with the demo key.
        server = StandInServer.start();
        server.reset();
        TestHost.init("demo-app-key");
        CameraStandIn.prepareDevice((Application) RuntimeEnvironment.getApplication());
    }

    /**
     * Starts AdScreen with the two IDs as extras, set up and visible so its root has a size for
     * placing buttons.
     */
    private static AdScreen open(String markerId, String appPlugMarkerId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdScreen.class)
                .putExtra(AdScreen.MARKER_ID, markerId).putExtra(AdScreen.APP_PLUG_MARKER_ID, appPlugMarkerId);
        return Robolectric.buildActivity(AdScreen.class, intent).setup().visible().get();
    }

    /** The marker fetch, the image loader's threads and the plugin's 200 ms poll run until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to ten settle rounds, then the condition must hold or the test fails here.
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++)
            ScannerRun.settle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Collects the Button children of the root in the order they were added, skipping the image
     * view.
     */
    private static List<Button> buttons(AdScreen ad) {
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < ad.getRootView().getChildCount(); i++) {
            View child = ad.getRootView().getChildAt(i);
            if (child instanceof Button) buttons.add((Button) child);
        }
        return buttons;
    }

    /** The left edge of the newest button, against x on the 320 wide design screen. */
    private static boolean newestButtonAt(AdScreen ad, int x) {
        List<Button> buttons = buttons(ad);
        // The expected margin rounds width * x / 320; on a 480 wide root, x = 10 gives 15.5, which
        // truncates to 15.
        return !buttons.isEmpty() && ((RelativeLayout.LayoutParams) buttons.get(buttons.size() - 1).getLayoutParams())
                .leftMargin == (int) (ad.getRootView().getWidth() * x / 320. + 0.5);
    }

    private static int pixel(AdScreen ad) {
        // 0 stands for no image yet, so a check against a set's color keeps waiting until the
        // image is drawn.
        return ad.isEmpty() ? 0 : ((BitmapDrawable) ad.getImageView().getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void showsTheSetImageAndScaledButtonsAndAButtonRunsItsAction() throws Exception {
        AdScreen ad = open("33654321456", "5001");
        await(() -> buttons(ad).size() == 3);
        assertEquals(MAIN, pixel(ad));
        assertFalse(ad.getProgressDialog().isShowing());
        Button close = buttons(ad).get(2); // "Close": ReturnToCamera
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) close.getLayoutParams();
        int width = ad.getRootView().getWidth(), height = ad.getRootView().getHeight();
        // Close sits at x 280 on the 320 wide design: a 480 wide root gives 420.5, truncated to
        // 420. Its height scales 30 of 568 the same way.
        assertEquals((int) (width * 280 / 320. + 0.5), place.leftMargin);
        assertEquals((int) (height * 30 / 568. + 0.5), place.height);
        // ReturnToCamera starts BrilanexScannerActivity from the ad screen.
        close.performClick();
        assertEquals(BrilanexScannerActivity.class.getName(),
                Shadows.shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadActionSetAndConditionSwitchTheSetAndGoBackFinishes() throws Exception {
        AdScreen ad = open("33654321456", "5001");
        await(() -> buttons(ad).size() == 3);
        buttons(ad).get(1).performClick(); // "Contact us": LoadActionSet 7002
        // Loading set 7002 shows the contact image and that set's own buttons, the newest placed
        // at x 10.
        await(() -> pixel(ad) == CONTACT && newestButtonAt(ad, 10));
        buttons(ad).get(buttons(ad).size() - 1).performClick(); // 7002's "Back": GoBackToPreviousInteractiveAd
        assertTrue(ad.isFinishing());

        AdScreen sequel = open("33654321789", "5003"); // 5001 is a recent scan now
        await(() -> buttons(sequel).size() == 1);
        buttons(sequel).get(0).performClick(); // ConditionalIAD: success set 7202
        await(() -> pixel(sequel) == CONTACT && newestButtonAt(sequel, 10));
    }

    @Test
    public void withoutTheEarlierScanTheHintSetPlaysItsSoundThroughTheLocalProxy() throws Exception {
        String proxyUrl = HttpProxyCacheServer.getInstance().getProxyUrl(TONE);
        byte[][] played = new byte[1][];
        // Reads the proxy URL when it is the player's source, so the proxy fetches the tone and
        // serves it; the bytes it served are kept in played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (source.equals(DataSource.toDataSource(proxyUrl))) {
                try (InputStream in = new URL(proxyUrl).openStream()) {
                    played[0] = in.readAllBytes();
                } catch (java.io.IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            // Every source reports a 60000 ms duration and no preparation delay, so the player is
            // still playing when it is checked.
            return new ShadowMediaPlayer.MediaInfo(60_000, 0);
        });
        AdScreen ad = open("33654321789", "5003");
        await(() -> buttons(ad).size() == 1);
        buttons(ad).get(0).performClick(); // ConditionalIAD: failure set 7203, whose mediaURL plays at once
        await(() -> pixel(ad) == HINT && AudioController.getInstance().isPlaying());
        // The bytes served through the proxy must equal the file on the server, and the server
        // must have seen a request for the original URL.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/accounts/demo/images/iad-tone.wav")), played[0]);
        assertTrue(server.requests().contains("GET content.brilanex.com /3/images/iad-tone.wav"));
    }

    @Test
    public void actionsMissingAParameterDoNothingOrTakeTheSetThatIsGiven() throws Exception {
        AdScreen ad = open("33654321987", "5004");
        await(() -> buttons(ad).size() == 3);
        buttons(ad).get(0).performClick(); // LoadActionSet without ActionSetID
        buttons(ad).get(1).performClick(); // ConditionalIAD not met, without FailureActionSetID
        // Neither incomplete action changes the set, so after settling the main image is still
        // shown.
        ScannerRun.settle();
        assertEquals(MAIN, pixel(ad));
        buttons(ad).get(2).performClick(); // ConditionalIAD without ConditionType: set 7402 either way
        await(() -> pixel(ad) == CONTACT);
    }
}
