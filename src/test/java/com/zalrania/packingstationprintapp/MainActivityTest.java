package com.zalrania.packingstationprintapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standins.PackingStationSiteStandIn;
import standins.PrinterServiceStandIn;

/** MainActivity: the start, the site in the WebView and the page bridges. */
public class MainActivityTest extends AppTestBase {

    private PackingStationSiteStandIn site;

    @Before
    public void startSite() throws Exception {
        site = new PackingStationSiteStandIn();
    }

    @After
    public void stopSite() {
        site.close();
    }

    /** MainActivity on a saved site URL, once the page it asked for is loading. */
    private ActivityController<MainActivity> open(String baseUrl) throws Exception {
        // commit rather than apply, so the value is written before the activity reads it.
        prefs.edit().putString("base_url", baseUrl).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        awaitLoad(main.get(), null);
        return main;
    }

    private static String awaitLoad(MainActivity main, String previous) throws Exception {
        idleUntil(() -> {
            String url = shadowOf(main.webView).getLastLoadedUrl();
            // Comparing with the previous URL makes the wait end only on a new load, not on the
            // one already there.
            return url != null && !url.equals(previous);
        });
        return shadowOf(main.webView).getLastLoadedUrl();
    }

    @Test
    public void firstStartWithoutSiteUrlOpensSettingsAndCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void loadsTheLoginPageTheSiteNamesAndReloadsWhenTheUrlChanges() throws Exception {
        ActivityController<MainActivity> controller = open(site.url() + "/");
        MainActivity main = controller.get();
        // A trailing slash in the saved URL is not doubled: the login path is appended once.
        assertEquals(site.url() + "/packing-station-login/", shadowOf(main.webView).getLastLoadedUrl());
        assertEquals("Connecting to Packing Station...", ShadowToast.getTextOfLatestToast());

        // Settings hands a new URL over; this one is not the plugin's site.
        Intent fromSettings = new Intent(main, MainActivity.class)
                .putExtra(MainActivity.EXTRA_BASE_URL, site.url() + "/shop");
        // newIntent delivers the URL to the running activity without building a new one.
        controller.newIntent(fromSettings);
        assertEquals(site.url() + "/shop/packing-station-login/", awaitLoad(main, site.url() + "/packing-station-login/"));
        assertTrue(ShadowToast.showedToast(
                "Could not confirm Packing Station at this URL. Check the WordPress site URL in Settings."));

        // Back from Settings with another saved URL
        prefs.edit().putString("base_url", site.url()).commit();
        // A pause and resume is enough for the changed saved URL to be loaded; no new intent is
        // sent.
        controller.pause().resume();
        assertEquals(site.url() + "/packing-station-login/", awaitLoad(main, site.url() + "/shop/packing-station-login/"));
    }

    @Test
    public void printerBridgeReportsTheSettingsAndPrintsTheLabelThroughTheGate() throws Exception {
        PrinterServiceStandIn printer = PrinterServiceStandIn.bindSunmi(app);
        // Label mode with auto-print off on the forced SUNMI driver; the bridge then reports both
        // settings back to the page.
        prefs.edit().putString("forced_driver", "sunmi").putString("device_mode", "label")
                .putBoolean("auto_print_enabled", false).commit();
        MainActivity main = open(site.url()).get();
        MainActivity.PrinterBridge bridge =
                (MainActivity.PrinterBridge) shadowOf(main.webView).getJavascriptInterface("AndroidPrinter");
        assertEquals("label", bridge.getDeviceMode());
        assertFalse(bridge.getAutoPrint());

        bridge.print(ORDER);
        bridge.printLabel(ORDER);
        idle();
        // Two feed 3 commands mean both print and printLabel produced labels in label mode, and
        // the absent TOTALS banner text shows that no receipt layout was used.
        assertEquals(2, printer.lines.stream().filter("feed 3"::equals).count());
        assertFalse(printer.lines.contains("text TOTALS"));
        assertEquals(2, SecurityProvider.getPrintCount(app));
        // Both prints are counted, and the trial toast after the second one reports 98 left.
        assertEquals("Free trial: 98 prints remaining", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void driverIsChosenAgainOnResume() throws Exception {
        PrinterServiceStandIn printer = PrinterServiceStandIn.bindSunmi(app);
        prefs.edit().putString("forced_driver", "preview").commit();
        ActivityController<MainActivity> controller = open(site.url());
        assertEquals("Print Preview", controller.get().printerManager.getActiveDriverName());
        prefs.edit().putString("forced_driver", "auto").commit();
        controller.pause().resume();
        assertEquals("SUNMI device", controller.get().printerManager.getActiveDriverName());
    }

    @Test
    public void soundBridgePlaysTheAlertUnlessSwitchedOffAndStopsIt() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every created player reports a 10 s sound and is collected so that its state can be
        // checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = open(site.url()).get();
        MainActivity.SoundBridge sound =
                (MainActivity.SoundBridge) shadowOf(main.webView).getJavascriptInterface("AndroidSound");

        sound.ding();
        idle();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // After 4.2 s of looper time the player has ended, well before the sound's 10 s length, so
        // the alert is stopped rather than left to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4200));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // With the sound switched off, ding creates no further player.
        prefs.edit().putBoolean("new_order_sound_enabled", false).commit();
        sound.ding();
        idle();
        assertEquals(1, players.size());
    }
}
