package com.zalrania.packingstationprintapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.PrinterServiceStandIn;

/** PrinterManager with its drivers as the app joins them, and the trial gate in front of them. */
public class PrinterManagerTest extends AppTestBase {

    private static final String BT_ADDRESS = "00:11:22:33:44:55";
    private AppCompatActivity host;

    @Before
    public void setUpHost() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** A PrinterManager as MainActivity makes it, its driver refreshed once the services connect. */
    private PrinterManager manager(String forcedDriver, String deviceMode) {
        prefs.edit().putString("forced_driver", forcedDriver).putString("device_mode", deviceMode).commit();
        PrinterManager pm = new PrinterManager(host);
        idle();
        pm.refreshDriver();
        return pm;
    }

    private static String joined(List<String> lines) {
        return String.join("\n", lines) + "\n";
    }

    /** The section-driven receipt and label as the SUNMI and iMin services get them. */
    private void assertReceiptAndLabel(PrinterServiceStandIn printer, String driver) {
        manager(driver, "kitchen").printOrder(ORDER);
        String receipt = joined(printer.lines);
        assertInOrder(receipt, "size 28\ntext CORNER SHOP\n", "size 32\ntext Order #77\ntext \n",
                "text ================================\nalign 1\nsize 24\ntext ORDER\n",
                "text Number: 77\ntext Status: processing\n", "text ITEMS\n",
                "text  2x Tea                      3.50\ntext    > Lemon\ntext    GIFT WRAP: yes\n",
                "text TOTALS\n", "text Subtotal: 3.00\nsize 24\ntext Total: 3.50\nsize 20\n",
                "text CUSTOMER\n", "text Name: Ann <B>\n",
                "text ADDITIONAL INFORMATION\n", "text Tags: red, large\n", "feed 4\ncut\n");
        assertFalse(receipt.contains("Note"));

        printer.lines.clear();
        manager(driver, "label").printOrder(ORDER);
        String label = joined(printer.lines);
        assertInOrder(label, "text CORNER SHOP\n", "text Order #77\n", "text Number: 77\n",
                "text  2x Tea", "text Total: 3.50\n", "text Name: Ann <B>\n", "feed 3\n");
        for (String left : new String[] {"ITEMS", "Status", "Subtotal", "Tags", "cut"}) {
            assertFalse(left, label.contains(left));
        }
    }

    // ── Trial gate ────────────────────────────────────────────────────────────

    @Test
    public void trialGateCountsWarnsFromNinetyAndBlocksAtHundred() {
        PrinterServiceStandIn printer = PrinterServiceStandIn.bindSunmi(app);
        PrinterManager pm = manager("sunmi", "kitchen");
        pm.printOrder(ORDER);
        idle();
        assertEquals("Free trial: 99 prints remaining", ShadowToast.getTextOfLatestToast());
        assertTrue(printer.lines.contains("cut"));

        while (SecurityProvider.getPrintCount(app) < 89) SecurityProvider.incrementPrintCount(app);
        pm.printOrder(ORDER);
        idle();
        assertEquals("Free trial: 10 prints remaining", ShadowToast.getTextOfLatestToast());
        assertEquals(90, SecurityProvider.getPrintCount(app));

        printer.lines.clear();
        pm.printOrder(ORDER);
        idle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Trial Almost Over", title(warning));
        assertTrue(message(warning).contains("You have 10 prints remaining"));
        assertTrue(printer.lines.isEmpty());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(printer.lines.contains("cut"));
        assertEquals(91, SecurityProvider.getPrintCount(app));

        while (SecurityProvider.getPrintCount(app) < 100) SecurityProvider.incrementPrintCount(app);
        printer.lines.clear();
        pm.printOrder(ORDER);
        idle();
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Free Trial Ended", title(upgrade));
        ViewGroup fields = (ViewGroup) ((ViewGroup) upgrade.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("ann@example.com");
        ((EditText) fields.getChildAt(1)).setText("MjA5OS0wMS0wMQ==.bm90LWEtc2lnbmF0dXJl");
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("License does not match this email and store URL.", ShadowToast.getTextOfLatestToast());
        assertTrue(printer.lines.isEmpty());
        assertFalse(SecurityProvider.isPremium(app));
        assertEquals(100, SecurityProvider.getPrintCount(app));
    }

    @Test
    public void storedLicenceThatNoLongerVerifiesIsClearedOnPrint() {
        prefs.edit().putString("base_url", "https://shop.example.com").commit();
        SecurityProvider.setPremium(app, true);
        SecurityProvider.storeLicenseDetails(app, "ann@example.com", "shop.example.com", "2099-01-01",
                "MjA5OS0wMS0wMQ==.bm90LWEtc2lnbmF0dXJl");
        manager("preview", "kitchen").printOrder(ORDER);
        idle();
        assertFalse(SecurityProvider.isPremium(app));
        assertEquals("", SecurityProvider.getLicenseKey(app));
        assertEquals(1, SecurityProvider.getPrintCount(app));
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // ── Driver choice ─────────────────────────────────────────────────────────

    @Test
    public void autoPicksSunmiThenIminThenEscPosThenGeneric() throws Exception {
        assertEquals("Generic Android device", manager("auto", "kitchen").getActiveDriverName());
        enableBluetoothPrinter();
        assertEquals("Bluetooth Printer (ESC/POS)", manager("auto", "kitchen").getActiveDriverName());
        PrinterServiceStandIn.bindImin(app);
        assertEquals("iMin device", manager("auto", "kitchen").getActiveDriverName());
        PrinterServiceStandIn.bindSunmi(app);
        assertEquals("SUNMI device", manager("auto", "kitchen").getActiveDriverName());
        assertEquals("Print Preview", manager("preview", "kitchen").getActiveDriverName());
    }

    // ── Drivers ───────────────────────────────────────────────────────────────

    @Test
    public void sunmiDriverPrintsTheReceiptAndTheLabel() {
        assertReceiptAndLabel(PrinterServiceStandIn.bindSunmi(app), "sunmi");
    }

    @Test
    public void iminDriverPrintsTheReceiptAndTheLabel() {
        assertReceiptAndLabel(PrinterServiceStandIn.bindImin(app), "imin");
    }

    @Test
    public void serviceDriversPrintLegacyOrdersAndEndABadJobWithoutCut() {
        PrinterServiceStandIn sunmi = PrinterServiceStandIn.bindSunmi(app);
        PrinterServiceStandIn imin = PrinterServiceStandIn.bindImin(app);
        for (Object[] driver : new Object[][] {{"sunmi", sunmi}, {"imin", imin}}) {
            List<String> lines = ((PrinterServiceStandIn) driver[1]).lines;
            lines.clear();
            manager((String) driver[0], "kitchen").printOrder("{\"id\":\"5\"}");
            assertInOrder(joined(lines), "size 32\ntext Order #5\ntext \nfeed 4\ncut\n");
            lines.clear();
            manager((String) driver[0], "label").printOrder("{\"id\":\"5\"}");
            assertInOrder(joined(lines), "size 48\ntext #5\nfeed 3\n");
            assertFalse(lines.contains("cut"));

            lines.clear();
            manager((String) driver[0], "kitchen").printOrder("{\"id\":\"6\",\"_sections\":[{\"key\":\"core\",\"fields\":[]}]}");
            idle();
            assertTrue(lines.contains("text Order #6"));
            assertFalse(lines.contains("cut"));
            assertTrue(ShadowToast.showedToast("Print failed: No value for label"));
        }
    }

    @Test
    public void escPosDriverSendsTheReceiptToThePairedPrinter() throws Exception {
        InputStream sink = enableBluetoothPrinter();
        manager("escpos", "kitchen").printOrder(ORDER);
        String sent = readUntil(sink, "\u001dV\u0000");
        assertTrue(sent.startsWith("\u001b@"));
        assertInOrder(sent, "\u001d!\u0011CORNER SHOP\nOrder #77\n\n",
                "=".repeat(32) + "\n\u001ba\u0001\u001d!\u0001ORDER\n", "\u001d!\u0000Number: 77\n",
                "ITEMS\n", "Lemon\n", "GIFT WRAP: yes\n",
                "Subtotal: 3.00\n\u001d!\u0001Total: 3.50\n\u001d!\u0000", "Tags: red, large\n",
                "\u001bd\u0004\u001dV\u0000");
        assertEquals(32, line(sent, " 2x Tea").length());
    }

    @Test
    public void escPosLabelFitsWidePaperAndIsNotCut() throws Exception {
        InputStream sink = enableBluetoothPrinter();
        prefs.edit().putInt("print_paper_width_mm", 80).commit();
        manager("escpos", "label").printOrder(ORDER);
        String sent = readUntil(sink, "Name: Ann <B>\n\u001bd\u0003");
        assertEquals(48, line(sent, " 2x Tea").length());
        assertInOrder(sent, "Order #77\n", "Number: 77\n", "Total: 3.50\n", "Name: Ann <B>\n");
        for (String left : new String[] {"ITEMS", "Status", "Subtotal", "Tags", "\u001dV"}) {
            assertFalse(left, sent.contains(left));
        }
    }

    @Test
    public void genericDriverHandsTheStyledPageToTheWebView() {
        GenericAndroidDriver driver = new GenericAndroidDriver(host);
        driver.printThermal(ORDER);
        idle();
        WebView page = driver.webView;
        String receipt = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertInOrder(receipt, "@page { size: 58mm 297mm; margin: 2mm; }", "font-family: monospace",
                "CORNER SHOP", "Order #77", "class=\"banner\">ORDER<", "<span>Number</span><span>77</span>",
                "<span>2x Tea</span><span>3.50</span>", "&gt; Lemon", "GIFT WRAP: yes",
                "class=\"row total\"><span>Total</span><span>3.50</span>", "Ann &lt;B&gt;", "red, large");
        // Once loaded, the page goes to Android's print framework (no print service here).
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");

        prefs.edit().putString("print_template_preset", "custom").putString("print_custom_css", "body { color: navy; }")
                .putInt("print_paper_width_mm", 80).putInt("print_margin_mm", 5).commit();
        driver.printLabel(ORDER);
        idle();
        String label = shadowOf(driver.webView).getLastLoadDataWithBaseURL().data;
        assertInOrder(label, "size: 80mm 297mm; margin: 5mm;", "body { color: navy; }", "Order #77", "Total", "Ann");
        for (String left : new String[] {"banner\">", "Status", "Subtotal", "Tags", "monospace"}) {
            assertFalse(left, label.contains(left));
        }
    }

    @Test
    public void previewDriverShowsTheReceiptAndCopiesIt() {
        manager("preview", "kitchen").printOrder(ORDER);
        idle();
        android.app.AlertDialog preview = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        preview.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertInOrder(copied, "CORNER SHOP", "Order #77", "ITEMS", "2x Tea", "3.50", "Total", "3.50", "Tags");
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sunmiPrinterManagerPrintsOnSunmiOrShowsThePreview() {
        new SunmiPrinterManager(host).printOrder(ORDER);
        idle();
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("thermal_preview"));

        PrinterServiceStandIn printer = PrinterServiceStandIn.bindSunmi(app);
        SunmiPrinterManager sunmi = new SunmiPrinterManager(host);
        idle();
        sunmi.printOrder(ORDER);
        assertInOrder(joined(printer.lines), "text ITEMS\n", "text Total: 3.50\n", "feed 4\ncut\n");
        printer.lines.clear();
        sunmi.setDeviceMode("LABEL");
        sunmi.printOrder(ORDER);
        assertInOrder(joined(printer.lines), "text Order #77\n", "text Total: 3.50\n", "feed 3\n");
        assertFalse(printer.lines.contains("text ITEMS") || printer.lines.contains("cut"));
    }

    /** Bluetooth on, a paired printer chosen; returns what reaches the printer's socket. */
    private InputStream enableBluetoothPrinter() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        prefs.edit().putString("bt_printer_address", BT_ADDRESS).commit();
        BluetoothDevice device = adapter.getRemoteDevice(BT_ADDRESS);
        return shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
    }

    private static String readUntil(InputStream sink, String end) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + 5000;
        while (!got.toString(StandardCharsets.ISO_8859_1).endsWith(end) && System.currentTimeMillis() < deadline) {
            if (sink.available() > 0) got.write(sink.read());
            else Thread.sleep(5);
        }
        return got.toString(StandardCharsets.ISO_8859_1);
    }

    private static String line(String text, String start) {
        int from = text.indexOf(start);
        return text.substring(from, text.indexOf('\n', from));
    }
}
