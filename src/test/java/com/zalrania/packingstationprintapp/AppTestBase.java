package com.zalrania.packingstationprintapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.AndroidKeyStoreStandIn;

/** Runs each test on Robolectric with the key-store stand-in and fresh secure prefs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** An order as the site sends it: every section kind, a null and an array value. */
    static final String ORDER = "{\"_print_header\":\"Corner Shop\",\"id\":\"77\",\"_sections\":["
            + "{\"key\":\"core\",\"label\":\"Core Order\",\"fields\":["
            + "{\"key\":\"id\",\"label\":\"Order Number\",\"value\":\"77\"},"
            + "{\"key\":\"status\",\"label\":\"Order Status\",\"value\":\"processing\"}]},"
            + "{\"key\":\"items\",\"label\":\"Line Items\",\"items\":["
            + "{\"qty\":2,\"name\":\"Tea\",\"total\":3.5,\"extras\":[\"Lemon\"],\"gift_wrap\":\"yes\"}]},"
            + "{\"key\":\"totals\",\"label\":\"Totals\",\"fields\":["
            + "{\"key\":\"subtotal\",\"label\":\"Subtotal\",\"value\":3},"
            + "{\"key\":\"total\",\"label\":\"Total\",\"value\":3.5}]},"
            + "{\"key\":\"customer\",\"label\":\"Customer\",\"fields\":["
            + "{\"key\":\"customer_name\",\"label\":\"Customer Name\",\"value\":\"Ann <B>\"},"
            + "{\"key\":\"customer_note\",\"label\":\"Customer Note\",\"value\":null}]},"
            + "{\"key\":\"additional\",\"label\":\"Additional Fields\",\"fields\":["
            + "{\"key\":\"tags\",\"label\":\"Tags\",\"value\":[\"red\",\"large\"]}]}]}";

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUpApp() throws Exception {
        // Installed before anything in the test can reach the key store through SecurityProvider.
        AndroidKeyStoreStandIn.install();
        // sPrefs is a static field that outlives a single test, so it is set to null here to be
        // built again against this test's application rather than carried over.
        Field cached = SecurityProvider.class.getDeclaredField("sPrefs");
        cached.setAccessible(true);
        cached.set(null, null);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("pos_cfg", Application.MODE_PRIVATE);
    }

    /** Each expected piece is found in the text after the one before it. */
    static void assertInOrder(String text, String... expected) {
        // For example, in a-b-c with the pieces a and c, a is found at 0, the search for c starts
        // at 1 and finds it at 4; pieces may not overlap.
        int at = 0;
        for (String piece : expected) {
            int found = text.indexOf(piece, at);
            assertTrue("\"" + piece + "\" after position " + at + " in:\n" + text, found >= 0);
            at = found + piece.length();
        }
    }

    /** Runs the main looper until the condition holds, for work that comes back from a thread. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 500 rounds of about 10 ms, roughly five seconds. A condition that
        // never holds does not fail here; the caller's next assertion does.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // One last idle runs whatever the final round queued.
        idle();
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
