/*
 * Turns an order's JSON into one ESC/POS byte job and hands it to a single background worker,
 * which writes it to a Bluetooth printer. printThermal and printLabel both begin with startJob,
 * which resets the shared job buffer and line width. They then append commands and text through
 * the small command helpers and finish with send. Building is synchronized on the driver, so two
 * jobs never interleave in the buffer. Sending runs on the worker, which alone opens, reuses and
 * closes the socket, and a JSON error stops a job before anything is queued.
 */
package com.zalrania.packingstationprintapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Printer driver for a paired Bluetooth ESC/POS printer. The job is built with the same
 * section-driven layouts as SunmiDriver, as ESC/POS bytes, and sent to the printer chosen in
 * Settings (bt_printer_address) over an RFCOMM serial-port socket.
 */
public class EscPosDriver implements PrinterDriver {

    private static final String TAG = "EscPosDriver";
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Values for ESC a n: 0 keeps text at the left margin and 1 centres it, and the mode holds for
     * the following lines until it is set again.
     */
    private static final int ALIGN_LEFT   = 0;
    private static final int ALIGN_CENTER = 1;
    // GS ! sizes: the low nibble multiplies the height, the high nibble the width.
    private static final int SIZE_BODY     = 0x00;
    /**
     * Under the ESC/POS standard a nibble value v means v+1 times, so 0x01 doubles only the
     * height, 0x11 doubles both and 0x22 triples both, while 0x00 is normal size.
     */
    private static final int SIZE_TITLE    = 0x01;
    private static final int SIZE_HEADER   = 0x11;
    private static final int SIZE_LABEL_ID = 0x22;

    private final AppCompatActivity activity;
    private final SharedPreferences prefs;
    // A single worker sends the jobs in order, off the UI thread.
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Opened and closed only on the sender worker, together with socketAddress, which names the
     * printer the socket is connected to; both are null when no connection is kept.
     */
    private BluetoothSocket socket;
    private String socketAddress;

    // The job being built and the characters a line of its paper holds
    private ByteArrayOutputStream job;
    /**
     * Set by startJob to 32 or 48 before any text is laid out; the divider length and the item
     * name column depend on it.
     */
    private int charsPerLine;

    public EscPosDriver(AppCompatActivity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void printThermal(String jsonPayload) {
        // Unavailability is reported with a toast and nothing is built, so a blank printer address
        // never reaches send.
        if (!isAvailable()) { showError("Printer not available"); return; }
        try {
            JSONObject root = new JSONObject(jsonPayload);
            // Resets the buffer first, so a buffer left by a job that failed part-way is simply
            // dropped here.
            startJob();
            // Payloads without _sections get the order-number-only layout, which adds its own feed
            // and cut.
            if (!root.has("_sections")) {
                printThermalLegacy(root);
            } else {
                printHeader(root);
                JSONArray sections = root.getJSONArray("_sections");
                for (int i = 0; i < sections.length(); i++) {
                    JSONObject section = sections.getJSONObject(i);
                    String label = PrintUtils.mapSectionLabel(section.getString("label"));

                    printDivider("=");
                    setAlignment(ALIGN_CENTER);
                    setSize(SIZE_TITLE);
                    printText(label.toUpperCase() + "\n");
                    printDivider("=");

                    if (section.has("items"))       renderItems(section.getJSONArray("items"));
                    else if (section.has("fields")) renderFields(section.getJSONArray("fields"), false, section.getString("key"));

                    printText("\n");
                }
                lineWrap(4);
                cutPaper();
            }
            // toByteArray copies the bytes, so the queued data stays intact when the next job
            // replaces the buffer before the worker has sent it.
            send(job.toByteArray());
        } catch (JSONException e) {
            Log.e(TAG, "ESC/POS thermal print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    @Override
    public synchronized void printLabel(String jsonPayload) {
        if (!isAvailable()) { showError("Printer not available"); return; }
        try {
            JSONObject root = new JSONObject(jsonPayload);
            startJob();
            if (!root.has("_sections")) {
                printLabelLegacy(root);
            } else {
                printHeader(root);
                JSONArray sections = root.getJSONArray("_sections");
                for (int i = 0; i < sections.length(); i++) {
                    JSONObject section = sections.getJSONObject(i);
                    // getString throws when a section has no key, which fails the whole label
                    // rather than skipping that section.
                    String key = section.getString("key");
                    // Labels print only these four sections, without banners, and are not cut.
                    if (!key.equals("core") && !key.equals("items") &&
                            !key.equals("totals") && !key.equals("customer")) continue;
                    if (section.has("items"))       renderItems(section.getJSONArray("items"));
                    else if (section.has("fields")) renderFields(section.getJSONArray("fields"), true, key);
                }
                // Labels only feed three lines and are left uncut, unlike the receipt's four lines
                // and full cut.
                lineWrap(3);
            }
            send(job.toByteArray());
        } catch (JSONException e) {
            Log.e(TAG, "ESC/POS label print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    private void showError(String msg) {
        // Posted to the UI thread because send reports its failures from the worker thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
    }

    private void printHeader(JSONObject root) {
        String storeName = PrintUtils.getPrintHeader(root);
        String orderId = root.optString("id", "").trim();
        setAlignment(ALIGN_CENTER);
        setSize(SIZE_HEADER);
        if (!storeName.isEmpty()) printText(storeName.toUpperCase() + "\n");
        if (!orderId.isEmpty())   printText("Order #" + orderId + "\n");
        // The blank spacer line is printed only when at least one of the two header lines was.
        if (!storeName.isEmpty() || !orderId.isEmpty()) printText("\n");
    }

    private void renderItems(JSONArray items) throws JSONException {
        setAlignment(ALIGN_LEFT);
        setSize(SIZE_BODY);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            int qty = item.getInt("qty");
            String name = item.getString("name");
            // A missing total prints as 0.00 instead of failing, while a missing qty or name
            // throws and fails the job.
            double total = item.optDouble("total", 0.0);
            // The name column takes what the quantity and the price leave of the line.
            printText(String.format(Locale.US, " %dx %-" + (charsPerLine - 13) + "s %8.2f\n", qty, name, total));
            for (String detail : PrintUtils.itemDetails(item)) printText("   " + detail + "\n");
        }
    }

    private void renderFields(JSONArray fields, boolean isLabel, String sectionKey) throws JSONException {
        setAlignment(ALIGN_LEFT);
        setSize(SIZE_BODY);
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String name = field.getString("key");
            String label = PrintUtils.cleanFieldLabel(field.getString("label"), sectionKey);
            Object value = field.get("value");
            // On labels, only total, customer_name, customer_note and id fields are printed.
            if (isLabel && !(name.equals("total") || name.equals("customer_name") ||
                    name.equals("customer_note") || name.equals("id"))) continue;
            // Null values are dropped before the display text is made, so they never print as the
            // text null.
            if (value == JSONObject.NULL) continue;

            String display = PrintUtils.displayFieldValue(value, sectionKey);
            if (display.isEmpty()) continue;

            // The total is the only field printed at double height, and the size is set back to
            // body afterwards so that later fields stay small.
            if (name.equals("total")) {
                setSize(SIZE_TITLE);
                printText(label + ": " + display + "\n");
                setSize(SIZE_BODY);
            } else {
                printText(label + ": " + display + "\n");
            }
        }
    }

    private void printDivider(String charStr) {
        StringBuilder sb = new StringBuilder();
        // One character per column, so the divider spans the full line: 32 or 48 copies.
        for (int i = 0; i < charsPerLine; i++) sb.append(charStr);
        setAlignment(ALIGN_CENTER);
        printText(sb + "\n");
    }

    private void printThermalLegacy(JSONObject p) {
        setAlignment(ALIGN_CENTER);
        setSize(SIZE_HEADER);
        printText("Order #" + p.optString("id", "???") + "\n\n");
        lineWrap(4);
        cutPaper();
    }

    private void printLabelLegacy(JSONObject p) {
        setAlignment(ALIGN_CENTER);
        setSize(SIZE_LABEL_ID);
        printText("#" + p.optString("id", "???") + "\n");
        lineWrap(3);
    }

    // ── ESC/POS commands ──────────────────────────────────────────────────────

    private void startJob() {
        job = new ByteArrayOutputStream();
        // Widths of 80 mm or more get 48 columns and anything narrower gets 32; with nothing
        // saved, the 58 mm default gives 32.
        charsPerLine = prefs.getInt("print_paper_width_mm", 58) >= 80 ? 48 : 32;
        // Sent first in each job so that size and alignment left over from an earlier job on the
        // same connection do not carry over.
        command(0x1B, '@');                                   // ESC @: initialise
    }

    private void setAlignment(int alignment) { command(0x1B, 'a', alignment); }   // ESC a n

    private void setSize(int size) { command(0x1D, '!', size); }                  // GS ! n

    private void lineWrap(int lines) { command(0x1B, 'd', lines); }               // ESC d n: feed

    private void cutPaper() { command(0x1D, 'V', 0); }                            // GS V 0: full cut

    private void printText(String text) {
        // The printer's default code page shares ASCII; other characters print as "?".
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        job.write(bytes, 0, bytes.length);
    }

    private void command(int... bytes) {
        // Each int is written as a single byte, its low eight bits, so char literals such as 'a'
        // go out as their ASCII codes.
        for (int b : bytes) job.write(b);
    }

    // ── Bluetooth ─────────────────────────────────────────────────────────────

    private void send(byte[] data) {
        // Read when the job is queued, so a job goes to the printer chosen when it was built even
        // if Settings change before it is sent.
        String address = prefs.getString("bt_printer_address", "");
        sender.execute(() -> {
            try {
                // The socket stays open for the next job unless the chosen printer changed.
                if (socket == null || !address.equals(socketAddress)) {
                    closeSocket();
                    // getRemoteDevice throws for a malformed address, and that RuntimeException is
                    // caught below just like an I/O failure.
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    socket.connect();
                    // Recorded only after connect succeeds, so a failed connect leaves no address
                    // that a later job could match.
                    socketAddress = address;
                }
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
            } catch (IOException | RuntimeException e) {
                // A dropped connection is reopened by the next job.
                Log.e(TAG, "ESC/POS send failed", e);
                closeSocket();
                showError("Print failed: " + e.getMessage());
            }
        });
    }

    private void closeSocket() {
        if (socket != null) {
            try { socket.close(); }
            catch (IOException e) { Log.e(TAG, "Error closing socket", e); }
        }
        // Cleared even when close throws, so the driver never keeps a socket it has given up on.
        socket = null;
        socketAddress = null;
    }

    @Override
    public boolean isAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, and a blank printer address
        // also counts as unavailable; the printer itself is not contacted here.
        return adapter != null && adapter.isEnabled()
                && !prefs.getString("bt_printer_address", "").isEmpty();
    }

    @Override
    public void destroy() {
        // Jobs already queued are sent before the socket is closed.
        sender.execute(this::closeSocket);
        // shutdown lets queued tasks finish, including the close queued above, but refuses any new
        // ones.
        sender.shutdown();
    }
}
