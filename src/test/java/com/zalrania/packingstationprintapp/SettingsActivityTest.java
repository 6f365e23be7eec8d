/*
 * Drives SettingsActivity under Robolectric: each test seeds the preferences and licence state,
 * opens a fresh activity, acts on its views by id, then checks the stored preferences, toasts,
 * started intents and view visibility. Setup has to come before open(), because the activity reads
 * preferences, licence and Bluetooth state while it is created. The small helpers wrap
 * findViewById so the tests read as clicks and typing. save clicks Save and then idles, so that
 * toasts and started activities are recorded before anything is asserted.
 */
package com.zalrania.packingstationprintapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import standins.PrinterServiceStandIn;

/** SettingsActivity: restoring, saving, the licence entry, Test Print and the Bluetooth list. */
public class SettingsActivityTest extends AppTestBase {

    /**
     * A licence key that the activity rejects for the emails and sites used here, whether it is
     * typed in or already stored.
     */
    private static final String BOGUS_KEY = "MjA5OS0wMS0wMQ==.bm90LWEtc2lnbmF0dXJl";

    private SettingsActivity open() {
        // setup() takes the activity through its startup lifecycle, so the views are already
        // filled from preferences when a test reads them.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static void type(SettingsActivity settings, int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    private static int visibility(SettingsActivity settings, int id) {
        return settings.findViewById(id).getVisibility();
    }

    private static void save(SettingsActivity settings) {
        settings.findViewById(R.id.btnSave).performClick();
        idle();
    }

    @Test
    public void restoresTheSavedValuesAndShowsTheSectionsOfTheChosenDriver() {
        prefs.edit().putString("base_url", "https://shop.example.com").putString("forced_driver", "generic")
                .putInt("print_paper_width_mm", 100).putInt("print_margin_mm", 5)
                .putString("print_template_preset", "custom").putString("print_custom_css", "h1 { color: red; }")
                .putBoolean("auto_print_enabled", true).putBoolean("new_order_sound_enabled", false).commit();
        SettingsActivity settings = open();

        assertEquals("https://shop.example.com", text(settings, R.id.etBaseUrl));
        assertEquals(R.id.rbDriverGeneric, ((RadioGroup) settings.findViewById(R.id.rgDriver)).getCheckedRadioButtonId());
        // A stored width of 100 mm puts the paper spinner at position 3 and also shows "100" in
        // the width field; the "custom" preset likewise selects template position 3.
        assertEquals(3, ((Spinner) settings.findViewById(R.id.spnPaperWidth)).getSelectedItemPosition());
        assertEquals("100", text(settings, R.id.etPaperWidth));
        assertEquals(3, ((Spinner) settings.findViewById(R.id.spnTemplate)).getSelectedItemPosition());
        assertEquals("h1 { color: red; }", text(settings, R.id.etCustomCss));
        assertEquals("5", text(settings, R.id.etPrintMargin));
        assertFalse(((CompoundButton) settings.findViewById(R.id.swNewOrderSound)).isChecked());
        CompoundButton autoPrint = settings.findViewById(R.id.swAutoPrint);
        // Auto print shows off and disabled under the generic driver even though the stored
        // preference is true.
        assertFalse(autoPrint.isChecked() || autoPrint.isEnabled());
        // With the generic driver, paper and generic page options show and the Bluetooth printer
        // options are gone.
        assertEquals(View.VISIBLE, visibility(settings, R.id.paperSizeOptions));
        assertEquals(View.VISIBLE, visibility(settings, R.id.genericPrintOptions));
        assertEquals(View.GONE, visibility(settings, R.id.btPrinterOptions));

        ((RadioGroup) settings.findViewById(R.id.rgDriver)).check(R.id.rbDriverEscpos);
        // Checking another driver swaps the visible sections at once, without a save, and enables
        // auto print again.
        assertEquals(View.VISIBLE, visibility(settings, R.id.paperSizeOptions));
        assertEquals(View.GONE, visibility(settings, R.id.genericPrintOptions));
        assertEquals(View.VISIBLE, visibility(settings, R.id.btPrinterOptions));
        assertTrue(autoPrint.isEnabled());
    }

    @Test
    public void saveStoresTheNormalisedUrlAndEverySettingThenStartsMain() {
        SettingsActivity settings = open();
        type(settings, R.id.etBaseUrl, "  shop.example.com/packing-station-login/ ");
        ((Spinner) settings.findViewById(R.id.spnPaperWidth)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.spnTemplate)).setSelection(1);
        type(settings, R.id.etPrintMargin, "4");
        // The sound switch starts on, so one click turns it off.
        settings.findViewById(R.id.swNewOrderSound).performClick();
        save(settings);

        assertEquals("https://shop.example.com", prefs.getString("base_url", null));
        // With no driver picked, "preview" is stored; spinner position 1 gives 80 mm and template
        // position 1 gives "modern".
        assertEquals("preview", prefs.getString("forced_driver", null));
        assertEquals(80, prefs.getInt("print_paper_width_mm", 0));
        assertEquals(4, prefs.getInt("print_margin_mm", 0));
        assertEquals("modern", prefs.getString("print_template_preset", null));
        // Auto print is stored as true by default, and an unchosen Bluetooth printer is stored as
        // "".
        assertTrue(prefs.getBoolean("auto_print_enabled", false));
        assertFalse(prefs.getBoolean("new_order_sound_enabled", true));
        assertEquals("", prefs.getString("bt_printer_address", null));
        assertEquals("Settings Saved", ShadowToast.getTextOfLatestToast());

        // After a successful save, MainActivity gets the normalised URL as an extra and settings
        // finishes.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://shop.example.com", next.getStringExtra(MainActivity.EXTRA_BASE_URL));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void saveRefusesAnEmptyUrlAndEscPosWithoutAPrinter() {
        SettingsActivity settings = open();
        // A URL of only spaces counts as empty.
        type(settings, R.id.etBaseUrl, "   ");
        save(settings);
        assertEquals("URL is required", ShadowToast.getTextOfLatestToast());

        type(settings, R.id.etBaseUrl, "shop.example.com");
        ((RadioGroup) settings.findViewById(R.id.rgDriver)).check(R.id.rbDriverEscpos);
        // ESC/POS is refused while no Bluetooth printer is chosen.
        save(settings);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pair your Bluetooth printer"));
        // Neither refusal writes any preference or leaves the screen.
        assertFalse(prefs.contains("base_url") || settings.isFinishing());
    }

    @Test
    public void licenceEntryStopsTheSaveWhenIncompleteOrRejected() {
        // Three prints used out of 100 leave 97 in the status line.
        for (int i = 0; i < 3; i++) SecurityProvider.incrementPrintCount(app);
        SettingsActivity settings = open();
        assertEquals("Status: Free Trial (97 prints remaining)", text(settings, R.id.tvLicenseStatus));
        assertEquals(View.VISIBLE, visibility(settings, R.id.tilLicenseKey));
        type(settings, R.id.etBaseUrl, "shop.example.com");

        // An email without a key, or a key without an email, stops the save with a prompt for the
        // missing part.
        type(settings, R.id.etLicenseEmail, "ann@example.com");
        save(settings);
        assertEquals("Enter your license key, then press Save & Launch.", ShadowToast.getTextOfLatestToast());

        type(settings, R.id.etLicenseEmail, "");
        type(settings, R.id.etLicenseKey, BOGUS_KEY);
        save(settings);
        assertEquals("Enter your license email, then press Save & Launch.", ShadowToast.getTextOfLatestToast());

        // With both filled in, a key that fails to verify stops the save, grants no premium and
        // stores no URL.
        type(settings, R.id.etLicenseEmail, "ann@example.com");
        save(settings);
        assertEquals("License does not match this email and Site Root URL.", ShadowToast.getTextOfLatestToast());
        assertFalse(SecurityProvider.isPremium(app));
        assertFalse(prefs.contains("base_url") || settings.isFinishing());
    }

    @Test
    public void storedLicenceIsCheckedOnOpenAndRemovedWhenTheSiteChanges() {
        prefs.edit().putString("base_url", "https://shop.example.com").commit();
        SecurityProvider.setPremium(app, true);
        SecurityProvider.storeLicenseDetails(app, "ann@example.com", "shop.example.com", "2099-01-01", BOGUS_KEY);
        // Opening the screen verifies the stored licence again; when it fails, premium is cleared
        // and the status returns to the full 100 trial prints.
        SettingsActivity settings = open();
        assertFalse(SecurityProvider.isPremium(app));
        assertEquals("Status: Free Trial (100 prints remaining)", text(settings, R.id.tvLicenseStatus));

        SecurityProvider.setPremium(app, true);
        SecurityProvider.storeLicenseDetails(app, "ann@example.com", "shop.example.com", "2099-01-01", BOGUS_KEY);
        // Saving a different site removes the stored licence and its key, while the new URL is
        // still normalised and saved.
        type(settings, R.id.etBaseUrl, "other.example.com");
        save(settings);
        assertTrue(ShadowToast.showedToast("The Site Root URL changed, so the previous store license was removed."));
        assertFalse(SecurityProvider.isPremium(app));
        assertEquals("", SecurityProvider.getLicenseKey(app));
        assertEquals("https://other.example.com", prefs.getString("base_url", null));
    }

    @Test
    public void testPrintSendsTheSampleOrderThroughTheChosenDriver() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.btnTestPrint).performClick();
        // With the default driver, Test Print saves "preview", hands the sample order JSON to the
        // thermal preview fragment and uses one trial print.
        idle();
        assertEquals("preview", prefs.getString("forced_driver", null));
        Fragment preview = settings.getSupportFragmentManager().findFragmentByTag("thermal_preview");
        assertTrue(preview.requireArguments().getString("order_json").contains("Margherita Pizza"));
        assertEquals("Free trial: 99 prints remaining", ShadowToast.getTextOfLatestToast());

        ShadowBuild.setManufacturer("SUNMI");
        PrinterServiceStandIn sunmi = PrinterServiceStandIn.bindSunmi(app);
        settings = open();
        settings.findViewById(R.id.rbDriverSunmi).performClick();
        settings.findViewById(R.id.btnTestPrint).performClick();
        // Advancing the main looper clock by one second runs posted work that is delayed up to
        // that long, before the printed lines are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertInOrder(String.join("\n", sunmi.lines), "text BELLA CUCINA\n", "Margherita Pizza", "\ncut");
        assertFalse(ShadowToast.showedToast("Printer not available"));
    }

    @Test
    public void bluetoothListShowsPairedPrintersAndKeepsTheChoice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice carKit = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(printer).setName("XP-58 Printer");
        shadowOf(carKit).setName("Car Kit");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer, carKit)));
        prefs.edit().putString("bt_printer_address", "00:11:22:33:44:55").commit();

        SettingsActivity settings = open();
        Spinner devices = settings.findViewById(R.id.spnBtDevice);
        // Without the connect permission, opening asks for it and the list holds only one entry,
        // with no devices in it.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, devices.getCount());

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Passing the granted result with request code 1001 reloads the list: both paired devices
        // appear, and the stored address is selected at position 1 as "name  [address]".
        settings.onRequestPermissionsResult(1001, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(2, devices.getCount());
        assertEquals(1, devices.getSelectedItemPosition());
        assertEquals("XP-58 Printer  [00:11:22:33:44:55]", devices.getSelectedItem());

        // When the stored printer is no longer paired, the remaining device still follows at
        // position 1.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(carKit)));
        Spinner all = open().findViewById(R.id.spnBtDevice);
        assertEquals("Car Kit  [66:77:88:99:AA:BB]", all.getItemAtPosition(1));
    }

    @Test
    public void supportButtonOpensTheVendorSite() {
        SettingsActivity settings = open();
        // Support opens an ACTION_VIEW intent on a fixed web address.
        settings.findViewById(R.id.btnSupportWebsite).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse("https://vendor.example"), next.getData());
    }
}
