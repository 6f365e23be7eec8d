/*
 * Prints order payloads, given as JSON strings, on a printer service reached through Android
 * service binding, in two layouts. The receipt layout has dividers, section headings and a final
 * cut. The label layout is shorter and keeps only some sections and fields. The constructor starts
 * the bind, and the connection callback stores the remote interface and marks it bound.
 * isAvailable gates both print methods on that shared state, so a print call made before the
 * callback fires only shows an error. Payloads with a "_sections" array are walked section by
 * section through renderItems and renderFields, while others fall back to a single order-number
 * printout.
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

import com.imin.printerservice.IIminPrinterService;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Driver for iMin built-in thermal printer.
 * Uses the iMin SDK AIDL interface to communicate with the device's
 * built-in printer service.
 */
public class IminDriver implements PrinterDriver {
    private static final String TAG = "IminDriver";
    /**
     * Package and action together address the service in the bind intent.
     */
    private static final String IMIN_SERVICE_PACKAGE = "com.imin.printerservice";
    private static final String IMIN_SERVICE_ACTION = "com.imin.printer.IminPrintService";

    private final Context context;
    /**
     * Set and cleared only by the connection callbacks, so it stays null until onServiceConnected
     * runs.
     */
    private IIminPrinterService printerService;
    private boolean isServiceBound = false;
    /**
     * Tracks only that bindService was called without throwing, so destroy can unbind even if no
     * connection ever arrived.
     */
    private boolean isBindRequested = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bound flag is set before printerInit, so the driver reports available even when
            // that first init throws.
            printerService = IIminPrinterService.Stub.asInterface(service);
            isServiceBound = true;
            try {
                if (printerService != null) {
                    // Every call to the service in this class passes null as its last argument.
                    printerService.printerInit(null);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error initializing iMin printer", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both makes isAvailable false until the service connects again;
            // isBindRequested stays true, so destroy still unbinds.
            printerService = null;
            isServiceBound = false;
        }
    };

    public IminDriver(Context context) {
        this.context = context;
        // Binding is asynchronous, so isAvailable returns false right after construction until the
        // callback runs.
        bindPrinterService();
    }

    private void bindPrinterService() {
        try {
            Intent intent = new Intent();
            intent.setPackage(IMIN_SERVICE_PACKAGE);
            intent.setAction(IMIN_SERVICE_ACTION);
            // The result of bindService is not read: isBindRequested becomes true whenever this
            // call returns without throwing.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            isBindRequested = true;
        } catch (Exception e) {
            Log.w(TAG, "iMin printer service not available");
        }
    }

    @Override
    public void printThermal(String payloadJson) {
        // Checked before parsing, so nothing is read from the payload when the service is missing.
        if (!isAvailable()) {
            showError("Printer not available");
            return;
        }

        try {
            JSONObject payload = new JSONObject(payloadJson);

            if (!payload.has("_sections")) {
                printThermalLegacy(payload);
                return;
            }

            // Each job starts with printerInit, as the legacy paths also do, before any alignment
            // or size is set.
            printerService.printerInit(null);
            String headerTitle = PrintUtils.getPrintHeader(payload);
            // Trimming means an id made only of spaces prints no order line.
            String orderId = payload.optString("id", "").trim();

            // Header title
            boolean hasHeader = false;
            // Alignment and size are set before every block because they persist across printText
            // calls: 1 is centre and 0 is left, as the inline comments mark.
            if (!headerTitle.isEmpty()) {
                printerService.setAlignment(1, null); // CENTER
                printerService.setFontSize(28, null);
                printerService.printText(headerTitle.toUpperCase() + "\n", null);
                hasHeader = true;
            }

            // Order ID
            if (!orderId.isEmpty()) {
                printerService.setAlignment(1, null); // CENTER
                printerService.setFontSize(32, null);
                printerService.printText("Order #" + orderId + "\n", null);
                hasHeader = true;
            }

            // The blank spacer line is printed only when a title or an order line was printed.
            if (hasHeader) {
                printerService.printText("\n", null);
            }

            // A missing or non-array "_sections" throws JSONException, which ends the job in the
            // catch below.
            JSONArray sections = payload.getJSONArray("_sections");

            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                // A section without "label" throws here and aborts the job after earlier lines
                // were already sent, so no cut follows.
                String label = PrintUtils.mapSectionLabel(section.getString("label"));

                printDivider("=");

                printerService.setAlignment(1, null); // CENTER
                printerService.setFontSize(24, null);
                printerService.printText(label.toUpperCase() + "\n", null);

                printDivider("=");

                // "items" wins over "fields"; a section with neither prints only its framed
                // heading and a blank line.
                if (section.has("items")) {
                    JSONArray items = section.getJSONArray("items");
                    renderItems(items, false);
                } else if (section.has("fields")) {
                    JSONArray fields = section.getJSONArray("fields");
                    // "key" is required only for field sections in this layout.
                    renderFields(fields, false, section.getString("key"));
                }
                printerService.printText("\n", null);
            }

            // The receipt ends by feeding four lines and cutting; the label layout feeds three and
            // does not cut.
            printerService.lineWrap(4, null);
            printerService.fullCut(null);

        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "iMin thermal print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    @Override
    public void printLabel(String payloadJson) {
        if (!isAvailable()) {
            showError("Printer not available");
            return;
        }

        try {
            JSONObject payload = new JSONObject(payloadJson);

            if (!payload.has("_sections")) {
                printLabelLegacy(payload);
                return;
            }

            // The header logic matches printThermal, but no dividers or section headings are
            // printed.
            printerService.printerInit(null);

            String headerTitle = PrintUtils.getPrintHeader(payload);
            String orderId = payload.optString("id", "").trim();

            boolean hasText = false;
            if (!headerTitle.isEmpty()) {
                printerService.setAlignment(1, null); // CENTER
                printerService.setFontSize(28, null);
                printerService.printText(headerTitle.toUpperCase() + "\n", null);
                hasText = true;
            }

            if (!orderId.isEmpty()) {
                printerService.setAlignment(1, null); // CENTER
                printerService.setFontSize(32, null);
                printerService.printText("Order #" + orderId + "\n", null);
                hasText = true;
            }

            if (hasText) {
                printerService.printText("\n", null);
            }

            JSONArray sections = payload.getJSONArray("_sections");

            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                // Unlike the receipt, every section here must carry "key" or the job aborts.
                String key = section.getString("key");

                // Only print readable customer/product sections
                if (key.equals("core") || key.equals("items") ||
                    key.equals("totals") || key.equals("customer")) {

                    if (section.has("items")) {
                        JSONArray items = section.getJSONArray("items");
                        renderItems(items, true);
                    } else if (section.has("fields")) {
                        JSONArray fields = section.getJSONArray("fields");
                        // With isLabel true, renderFields also drops all but a few field keys.
                        renderFields(fields, true, key);
                    }
                }
            }

            printerService.lineWrap(3, null);

        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "iMin label print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    private void showError(String message) {
        // For any non-activity context the message is dropped, so the "not available" case is then
        // reported nowhere, since it is not logged either.
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).runOnUiThread(() ->
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            );
        }
    }

    private void renderItems(JSONArray items, boolean isLabel)
            throws RemoteException, JSONException {
        // Both renderers reset to left alignment and size 20, so they do not depend on the
        // heading's settings.
        printerService.setAlignment(0, null); // LEFT
        printerService.setFontSize(20, null);

        for (int j = 0; j < items.length(); j++) {
            JSONObject item = items.getJSONObject(j);
            // "qty" and "name" are required, while a missing "total" prints as 0.00.
            int qty = item.getInt("qty");
            String name = item.getString("name");
            double total = item.optDouble("total", 0);

            // Locale.US keeps '.' as the decimal mark. For qty 2, name "Tea" and total 3.5, the
            // line is " 2x Tea" padded to 20 name characters, then "3.50" right-aligned in 8.
            // Names longer than 20 characters are not cut and push the total right.
            String line = String.format(Locale.US, " %dx %-20s %8.2f\n", qty, name, total);
            printerService.printText(line, null);

            if (item.has("extras")) {
                JSONArray extras = item.getJSONArray("extras");
                for (int k = 0; k < extras.length(); k++) {
                    printerService.printText("   > " + extras.getString(k) + "\n", null);
                }
            }

            // Any other key becomes its own line with the key upper-cased and underscores turned
            // to spaces, so "gift_note":"Hi" prints "   GIFT NOTE: Hi"; values that are empty
            // strings are skipped.
            Iterator<String> keys = item.keys();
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

    private void renderFields(JSONArray fields, boolean isLabel, String sectionKey)
            throws RemoteException, JSONException {
        printerService.setAlignment(0, null); // LEFT
        printerService.setFontSize(20, null);

        for (int j = 0; j < fields.length(); j++) {
            JSONObject field = fields.getJSONObject(j);
            // "key", "label" and "value" are all read before the label filter, so a field lacking
            // one throws even if it would be filtered out.
            String key = field.getString("key");
            String label = PrintUtils.cleanFieldLabel(field.getString("label"), sectionKey);
            Object valueObj = field.get("value");

            // In label mode only the total, customer name, customer note and id fields are kept.
            if (isLabel && !key.equals("total") && !key.equals("customer_name") &&
                !key.equals("customer_note") && !key.equals("id")) continue;
            // An explicit JSON null value is skipped without printing.
            if (valueObj == JSONObject.NULL) continue;

            String value;
            // Arrays are joined with ", ", so ["S","M"] prints "S, M", and getString turns
            // non-string elements into text.
            if (valueObj instanceof JSONArray) {
                JSONArray arr = (JSONArray) valueObj;
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < arr.length(); k++) {
                    if (k > 0) sb.append(", ");
                    sb.append(arr.getString(k));
                }
                value = sb.toString();
            } else {
                value = PrintUtils.formatFieldValue(valueObj, sectionKey);
            }

            if (!value.isEmpty()) {
                // The total is printed at size 24 and then set back to the body size 20.
                if (key.equals("total")) {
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
     * Prints the string 32 times on one centred line. Font size is not set here, so the divider
     * uses the last size: the second divider of each section is at 24, the heading size.
     */
    private void printDivider(String charStr) throws RemoteException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(charStr);
        printerService.setAlignment(1, null); // CENTER
        printerService.printText(sb.toString() + "\n", null);
    }

    // Legacy fallbacks
    private void printThermalLegacy(JSONObject payload)
            throws RemoteException, JSONException {
        // The id falls back to "???" and is not trimmed; only an order line is printed before the
        // feed and cut.
        String orderId = payload.optString("id", "???");
        printerService.printerInit(null);
        printerService.setAlignment(1, null);
        printerService.setFontSize(32, null);
        printerService.printText("Order #" + orderId + "\n\n", null);
        printerService.lineWrap(4, null);
        printerService.fullCut(null);
    }

    private void printLabelLegacy(JSONObject payload)
            throws RemoteException, JSONException {
        // This label fallback prints just "#" and the id at size 48, with no cut.
        String orderId = payload.optString("id", "???");
        printerService.printerInit(null);
        printerService.setAlignment(1, null);
        printerService.setFontSize(48, null);
        printerService.printText("#" + orderId + "\n", null);
        printerService.lineWrap(3, null);
    }

    @Override
    public boolean isAvailable() {
        return isServiceBound && printerService != null;
    }

    @Override
    public void destroy() {
        // Every bind request is unbound, also one that never connected or whose service
        // disconnected, and unbind exceptions are logged. printerService is not cleared here, but
        // isAvailable turns false because isServiceBound is false.
        if (isBindRequested) {
            try {
                context.unbindService(serviceConnection);
                isBindRequested = false;
                isServiceBound = false;
            } catch (Exception e) {
                Log.e(TAG, "Error unbinding iMin service", e);
            }
        }
    }
}
