/*
 * Drives a bound printer service to print order JSON as either a receipt or a label, and shows an
 * on-screen preview when no service is connected. The constructor starts an asynchronous bind, and
 * the ServiceConnection callbacks fill printerService and isServiceBound, which isPrinterAvailable
 * reads. printOrder is the entry point: it picks the preview, printLabel or printThermalReceipt
 * from availability and deviceMode. Both print paths parse the JSON and fall back to a minimal
 * layout when "_sections" is absent; otherwise they share the header logic and the
 * renderItemsSection and renderFieldsSection helpers. destroy unbinds, and a destroyed instance
 * never binds again because bindPrinterService is only reached from the constructor.
 */
package com.zalrania.packingstationprintapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import woyou.aidlservice.jiuiv5.IWoyoService;

public class SunmiPrinterManager {

    private static final String TAG = "SunmiPrinter";
    private static final String SUNMI_SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final String SUNMI_SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyoService";

    /**
     * Written only by the connection callbacks, so it is null before the bind completes and after
     * a disconnect.
     */
    private IWoyoService printerService;
    private boolean isServiceBound = false;
    private boolean isBindingAttempted = false;
    private Context context;
    /**
     * Only the exact value "label" selects the label layout, so this default and any other value
     * print receipts.
     */
    private String deviceMode = "kitchen";

    /**
     * Binding is asynchronous, so isPrinterAvailable stays false until onServiceConnected runs,
     * and a printOrder call straight after construction shows the preview instead of printing.
     */
    public SunmiPrinterManager(Context context) {
        this.context = context;
        bindPrinterService();
    }

    private void bindPrinterService() {
        if (isBindingAttempted) {
            return;
        }
        // The flag is set before the attempt, so a bind that throws is not retried for the life of
        // this instance; destroy also reads it to decide whether to unbind.
        isBindingAttempted = true;

        try {
            Intent intent = new Intent();
            intent.setPackage(SUNMI_SERVICE_PACKAGE);
            intent.setAction(SUNMI_SERVICE_ACTION);
            // The explicit package plus action addresses the printer service directly, and
            // BIND_AUTO_CREATE starts it if it is not already running.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // After this failure isServiceBound stays false, so every later printOrder call goes
            // to the preview dialog.
            Log.w(TAG, "Sunmi printer service not available");
            // This is fine - we'll handle it when printing
        }
    }

    public void setDeviceMode(String mode) {
        // Lower-casing lets "LABEL" or "Label" match the check in printOrder, and null falls back
        // to the receipt mode.
        this.deviceMode = mode != null ? mode.toLowerCase() : "kitchen";
    }

    /**
     * No exception escapes: the print methods catch parse and service errors and show them as a
     * toast, so a job can stop half-printed if an error hits partway through.
     */
    public void printOrder(String orderData) {
        if (!isPrinterAvailable()) {
            showPreviewDialog(orderData);
            return;
        }
        if ("label".equals(deviceMode)) {
            printLabel(orderData);
        } else {
            printThermalReceipt(orderData);
        }
    }

    private void printThermalReceipt(String orderData) {
        try {
            JSONObject order = new JSONObject(orderData);

            if (!order.has("_sections")) {
                printThermalLegacy(order);
                return;
            }

            // Re-initialises the printer at the start of every job, as the connection callback
            // also does once on bind.
            printerService.printerInit(null);

            // 1. Zone / entity label
            String header = PrintUtils.getPrintHeader(order);
            String orderId = order.optString("id", "").trim();
            // Records whether either header line was printed, so the blank separator below appears
            // only after a header; an order with neither starts directly at the first section
            // divider.
            boolean headerPrinted = false;

            if (!header.isEmpty()) {
                printerService.setAlignment(1, null);   // centre
                printerService.setFontSize(28, null);
                printerService.printText(header.toUpperCase() + "\n", null);
                headerPrinted = true;
            }

            // 2. Order number
            if (!orderId.isEmpty()) {
                printerService.setAlignment(1, null);
                // The order number is the largest text on the receipt: 32 against 28 for the
                // header and 24 for section titles.
                printerService.setFontSize(32, null);
                printerService.printText("Order #" + orderId + "\n", null);
                headerPrinted = true;
            }

            if (headerPrinted) {
                printerService.printText("\n", null);
            }

            // 3. Sections
            JSONArray sections = order.getJSONArray("_sections");

            // Each section must have a "label"; if it is missing, getString throws, and the catch
            // ends the job after the earlier sections are already on paper.
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                String rawLabel = section.getString("label");
                String label = PrintUtils.mapSectionLabel(rawLabel);

                printDivider("=");
                printerService.setAlignment(1, null);
                printerService.setFontSize(24, null);
                printerService.printText(label.toUpperCase() + "\n", null);
                printDivider("=");

                // A section with both keys renders only its items, and one with neither prints
                // just its banner and a blank line.
                if (section.has("items")) {
                    renderItemsSection(section.getJSONArray("items"), false);
                } else if (section.has("fields")) {
                    // "key" is read only for field sections, so item sections need not carry one.
                    renderFieldsSection(section.getJSONArray("fields"), false, section.getString("key"));
                }

                printerService.printText("\n", null);
            }

            // 4. Cut paper
            printerService.lineWrap(4, null);
            // Four blank lines are fed before the cut; the label path feeds three and never cuts.
            printerService.cutPaper(null);

        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "Thermal print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    /**
     * Uses printerService without checking isPrinterAvailable, so a direct caller must check
     * availability first. The header matches the receipt, but sections print without banners or
     * dividers.
     */
    public void printLabel(String orderData) {
        try {
            JSONObject order = new JSONObject(orderData);

            if (!order.has("_sections")) {
                printLabelLegacy(order);
                return;
            }

            printerService.printerInit(null);

            // Header
            String header = PrintUtils.getPrintHeader(order);
            String orderId = order.optString("id", "").trim();
            boolean headerPrinted = false;

            if (!header.isEmpty()) {
                printerService.setAlignment(1, null);
                printerService.setFontSize(28, null);
                printerService.printText(header.toUpperCase() + "\n", null);
                headerPrinted = true;
            }

            if (!orderId.isEmpty()) {
                printerService.setAlignment(1, null);
                printerService.setFontSize(32, null);
                printerService.printText("Order #" + orderId + "\n", null);
                headerPrinted = true;
            }

            if (headerPrinted) {
                printerService.printText("\n", null);
            }

            // Body: section contents without section banners
            JSONArray sections = order.getJSONArray("_sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                if (section.has("items")) {
                    renderItemsSection(section.getJSONArray("items"), true);
                } else if (section.has("fields")) {
                    renderFieldsSection(section.getJSONArray("fields"), true, section.getString("key"));
                }
            }

            printerService.lineWrap(3, null);

        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "Label print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    /**
     * The toast is posted through runOnUiThread so it shows on the UI thread whichever thread is
     * printing; for any context other than an AppCompatActivity the error is only logged.
     */
    private void showError(String msg) {
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).runOnUiThread(() ->
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            );
        }
    }

    /**
     * Each item needs an integer "qty" and a "name", and "total" defaults to 0.0.
     */
    private void renderItemsSection(JSONArray items, boolean isLabel) throws RemoteException, JSONException {
        printerService.setAlignment(0, null);
        printerService.setFontSize(20, null);

        for (int j = 0; j < items.length(); j++) {
            JSONObject item = items.getJSONObject(j);
            int qty = item.getInt("qty");
            String name = item.getString("name");
            double total = item.optDouble("total", 0.0);

            // For qty 2, name "Burger" and total 12.5 this gives " 2x Burger" padded to 20 name
            // characters and then "   12.50". Longer names are not cut and push the price right.
            // Locale.US keeps the decimal separator a dot.
            String line = String.format(Locale.US, " %dx %-20s %8.2f\n", qty, name, total);
            printerService.printText(line, null);

            if (item.has("extras")) {
                JSONArray extras = item.getJSONArray("extras");
                for (int k = 0; k < extras.length(); k++) {
                    printerService.printText("   > " + extras.getString(k) + "\n", null);
                }
            }

            // Dynamic item fields
            Iterator<String> keys = item.keys();
            // Every other key on the item prints as its own line, upper-cased with underscores
            // turned into spaces; for example "special_note": "no onions" prints "   SPECIAL NOTE:
            // no onions". Empty values are skipped.
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("qty") || key.equals("name") || key.equals("total") || key.equals("extras")) continue;
                String val = item.optString(key, "");
                if (!val.isEmpty()) {
                    printerService.printText("   " + key.toUpperCase().replace("_", " ") + ": " + val + "\n", null);
                }
            }
        }
    }

    /**
     * Each field needs "key", "label" and "value", and sectionKey is passed through to PrintUtils
     * for cleaning the label and formatting the value.
     */
    private void renderFieldsSection(JSONArray fields, boolean isLabel, String sectionKey) throws RemoteException, JSONException {
        printerService.setAlignment(0, null);
        printerService.setFontSize(20, null);

        for (int j = 0; j < fields.length(); j++) {
            JSONObject field = fields.getJSONObject(j);
            String fKey = field.getString("key");
            String rawLabel = field.getString("label");
            String label = PrintUtils.cleanFieldLabel(rawLabel, sectionKey);
            Object valObj = field.get("value");

            // A JSON null value drops the whole line, label included.
            if (valObj == JSONObject.NULL) continue;

            String value;
            // Array values are joined with ", ", so ["a","b"] prints as "a, b"; any value that
            // formats to an empty string is skipped below.
            if (valObj instanceof JSONArray) {
                JSONArray arr = (JSONArray) valObj;
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < arr.length(); k++) {
                    if (k > 0) sb.append(", ");
                    sb.append(arr.getString(k));
                }
                value = sb.toString();
            } else {
                value = PrintUtils.formatFieldValue(valObj, sectionKey);
            }

            if (!value.isEmpty()) {
                // Only the "total" field prints at size 24, and size 20 is restored afterwards so
                // later fields keep the body size.
                if (fKey.equals("total")) {
                    printerService.setFontSize(24, null);
                    printerService.printText(label + ": " + value + "\n", null);
                    printerService.setFontSize(20, null);
                } else {
                    printerService.printText(label + ": " + value + "\n", null);
                }
            }
        }
    }

    /**
     * Always 32 repeats of charStr, matching the preview's CHARS_PER_LINE; a multi-character
     * string gives a longer line.
     */
    private void printDivider(String charStr) throws RemoteException {
        StringBuilder div = new StringBuilder();
        for (int i = 0; i < 32; i++) div.append(charStr);
        printerService.setAlignment(1, null);
        printerService.printText(div.toString() + "\n", null);
    }

    /**
     * Nothing is shown unless the context is an AppCompatActivity, because the dialog needs its
     * support fragment manager.
     */
    private void showPreviewDialog(String orderData) {
        if (context instanceof AppCompatActivity) {
            AppCompatActivity act = (AppCompatActivity) context;
            act.runOnUiThread(() -> {
                ThermalPreviewDialog dialog = ThermalPreviewDialog.newInstance(orderData);
                dialog.show(act.getSupportFragmentManager(), "thermal_preview");
            });
        }
    }

    // Fallback for old orderData format (no _sections)
    private void printThermalLegacy(JSONObject order) throws RemoteException, JSONException {
        // Prints only the order number, using "???" when "id" is absent, then feeds and cuts like
        // the full receipt.
        String orderId = order.optString("id", "???");
        printerService.printerInit(null);
        printerService.setAlignment(1, null);
        printerService.setFontSize(32, null);
        printerService.printText("Order #" + orderId + "\n\n", null);
        printerService.lineWrap(4, null);
        printerService.cutPaper(null);
    }

    private void printLabelLegacy(JSONObject order) throws RemoteException, JSONException {
        String orderId = order.optString("id", "???");
        printerService.printerInit(null);
        printerService.setAlignment(1, null);
        // The label fallback prints "#" plus the id at size 48, larger than any receipt text, and
        // does not cut.
        printerService.setFontSize(48, null);
        printerService.printText("#" + orderId + "\n", null);
        printerService.lineWrap(3, null);
    }

    /**
     * These callbacks are the only writers of printerService and isServiceBound, which every print
     * method and isPrinterAvailable read.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            printerService = IWoyoService.Stub.asInterface(service);
            isServiceBound = true;
            try {
                if (printerService != null) {
                    printerService.printerInit(null);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error initializing printer", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect printOrder falls back to the preview until the service connects
            // again.
            printerService = null;
            isServiceBound = false;
        }
    };

    public boolean isPrinterAvailable() {
        return isServiceBound && printerService != null;
    }

    /**
     * Unbinds only if a bind was attempted. Any exception from unbindService is logged, and the
     * flags are then left as they were.
     */
    public void destroy() {
        if (isBindingAttempted) {
            try {
                context.unbindService(serviceConnection);
                isBindingAttempted = false;
                isServiceBound = false;
            } catch (Exception e) {
                Log.e(TAG, "Error unbinding service", e);
            }
        }
    }
}
