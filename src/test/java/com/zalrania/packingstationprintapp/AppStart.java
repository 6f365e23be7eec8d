package com.zalrania.packingstationprintapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import standins.PackingStationSiteStandIn;
import standins.PrinterServiceStandIn;

/**
 * The app's start (README): uses the app as a person does on a SUNMI terminal the first time,
 * against the site and printer-service stand-ins, and prints what they got. Not a test: surefire's
 * default includes leave it out of `mvn test`.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // Set before any activity is built, so everything that reads the manufacturer sees a SUNMI
        // device.
        ShadowBuild.setManufacturer("SUNMI");
        PrinterServiceStandIn printer = PrinterServiceStandIn.bindSunmi(app);
        try (PackingStationSiteStandIn site = new PackingStationSiteStandIn()) {
            // First start: no site URL yet, so MainActivity opens Settings.
            MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent toSettings = shadowOf(first).getNextStartedActivity();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();

            ((EditText) settings.findViewById(R.id.etBaseUrl)).setText(site.url());
            settings.findViewById(R.id.btnSave).performClick();

            Intent toMain = shadowOf(settings).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
            WebView webView = main.findViewById(R.id.webview);
            // Loading starts asynchronously, so the looper is run until the WebView has a URL.
            idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
            System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());

            // What the site's page does with a new order
            MainActivity.PrinterBridge bridge =
                    (MainActivity.PrinterBridge) shadowOf(webView).getJavascriptInterface("AndroidPrinter");
            bridge.print(ORDER);
            // The print reports back with a toast, so waiting for it ensures the printer lines are
            // complete before they are listed.
            idleUntil(() -> ShadowToast.getLatestToast() != null);
            System.out.println("Receipt lines sent to the SUNMI printer:");
            for (String line : printer.lines) System.out.println("  " + line);
            System.out.println(ShadowToast.getTextOfLatestToast());
        }
    }
}
