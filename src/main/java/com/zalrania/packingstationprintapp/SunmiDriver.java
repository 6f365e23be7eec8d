/*
 * Prints order JSON on the terminal's built-in printer through a bound remote service. The
 * constructor requests the binding, and the connection callback later stores the printer
 * interface; until then isAvailable() is false and printing only shows an error. printThermal and
 * printLabel parse the payload, print a centered header, then walk its "_sections" array, passing
 * each section to renderItems or renderFields. Payloads without "_sections" fall back to a minimal
 * legacy layout. Remote and JSON errors end the job and appear as a Toast when the context is an
 * activity, and destroy() releases the binding.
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

/**
 * Printer driver for SUNMI terminals using the built-in printer service.
 */
public class SunmiDriver implements PrinterDriver {

    private static final String TAG = "SunmiDriver";
    private static final int ALIGN_LEFT   = 0;
    private static final int ALIGN_CENTER = 1;
    private static final String SUNMI_SERVICE_ACTION  = "woyou.aidlservice.jiuiv5.IWoyoService";
    private static final String SUNMI_SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";

    private final Context context;
    private IWoyoService printerService;
    private boolean isServiceBound = false;
    /**
     * Records that bindService was called, whether or not a connection followed, so destroy knows
     * an unbind is owed.
     */
    private boolean isBindRequested = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs asynchronously some time after bindService. A RemoteException from printerInit
            // is only logged, and the service still counts as bound.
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
            // Clears the interface when the service connection is lost, which makes isAvailable()
            // false; the binding itself stays requested.
            printerService = null;
            isServiceBound = false;
        }
    };

    public SunmiDriver(Context context) {
        this.context = context;
        bindPrinterService();
    }

    /**
     * The intent names both the service package and its action. isBindRequested is set only when
     * bindService does not throw; if it throws, the driver stays unavailable for its whole life.
     */
    private void bindPrinterService() {
        try {
            Intent svc = new Intent();
            svc.setPackage(SUNMI_SERVICE_PACKAGE);
            svc.setAction(SUNMI_SERVICE_ACTION);
            context.bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
            isBindRequested = true;
        } catch (Exception e) {
            Log.w(TAG, "Sunmi printer service not available");
        }
    }

    @Override
    public void printThermal(String jsonPayload) {
        // A call made right after construction, before onServiceConnected has run, ends here with
        // "Printer not available".
        if (!isAvailable()) { showError("Printer not available"); return; }
        try {
            JSONObject root = new JSONObject(jsonPayload);
            if (!root.has("_sections")) { printThermalLegacy(root); return; }

            // Re-initialising for each job drops the alignment and font size left over from the
            // previous print.
            printerService.printerInit(null);

            String storeName = PrintUtils.getPrintHeader(root);
            String orderId = root.optString("id", "").trim();
            // The blank line after the header is printed only if a store name or an order id was
            // printed, so a payload with neither starts at the first divider.
            boolean hasHeader = false;

            if (!storeName.isEmpty()) {
                printerService.setAlignment(ALIGN_CENTER, null);
                printerService.setFontSize(28, null);
                printerService.printText(storeName.toUpperCase() + "\n", null);
                hasHeader = true;
            }
            if (!orderId.isEmpty()) {
                printerService.setAlignment(ALIGN_CENTER, null);
                printerService.setFontSize(32, null);
                printerService.printText("Order #" + orderId + "\n", null);
                hasHeader = true;
            }
            if (hasHeader) printerService.printText("\n", null);

            JSONArray sections = root.getJSONArray("_sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                // getString throws when a section lacks "label". That ends the job partway, after
                // earlier sections have already gone to the printer.
                String rawLabel = section.getString("label");
                String label = PrintUtils.mapSectionLabel(rawLabel);

                printDivider("=");
                printerService.setAlignment(ALIGN_CENTER, null);
                printerService.setFontSize(24, null);
                printerService.printText(label.toUpperCase() + "\n", null);
                printDivider("=");

                // A section with "items" prints item lines, otherwise one with "fields" prints
                // label/value lines, and one with neither prints only its banner. renderFields
                // also needs a "key" on the section.
                if (section.has("items"))       renderItems(section.getJSONArray("items"), false);
                else if (section.has("fields")) renderFields(section.getJSONArray("fields"), false, section.getString("key"));

                printerService.printText("\n", null);
            }
            printerService.lineWrap(4, null);
            printerService.cutPaper(null);
        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "Sunmi thermal print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    @Override
    public void printLabel(String jsonPayload) {
        if (!isAvailable()) { showError("Printer not available"); return; }
        try {
            JSONObject root = new JSONObject(jsonPayload);
            if (!root.has("_sections")) { printLabelLegacy(root); return; }

            printerService.printerInit(null);

            String storeName = PrintUtils.getPrintHeader(root);
            String orderId = root.optString("id", "").trim();
            boolean hasHeader = false;

            if (!storeName.isEmpty()) {
                printerService.setAlignment(ALIGN_CENTER, null);
                printerService.setFontSize(28, null);
                printerService.printText(storeName.toUpperCase() + "\n", null);
                hasHeader = true;
            }
            if (!orderId.isEmpty()) {
                printerService.setAlignment(ALIGN_CENTER, null);
                printerService.setFontSize(32, null);
                printerService.printText("Order #" + orderId + "\n", null);
                hasHeader = true;
            }
            if (hasHeader) printerService.printText("\n", null);

            JSONArray sections = root.getJSONArray("_sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                String key = section.getString("key");
                // Labels print only these four section keys, so, for example, a "shipping" section
                // is skipped, and labels get no banners or dividers.
                if (!key.equals("core") && !key.equals("items") &&
                        !key.equals("totals") && !key.equals("customer")) continue;
                if (section.has("items"))       renderItems(section.getJSONArray("items"), true);
                else if (section.has("fields")) renderFields(section.getJSONArray("fields"), true, key);
            }
            // The label job ends with a three-line feed and no cutPaper call.
            printerService.lineWrap(3, null);
        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "Sunmi label print failed", e);
            showError("Print failed: " + e.getMessage());
        }
    }

    /**
     * Without an activity context, errors are not shown. runOnUiThread lets the Toast be raised
     * from whatever thread called the print method.
     */
    private void showError(String msg) {
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).runOnUiThread(
                    () -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
        }
    }

    private void renderItems(JSONArray items, boolean isLabel) throws RemoteException, JSONException {
        printerService.setAlignment(ALIGN_LEFT, null);
        printerService.setFontSize(20, null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            int qty = item.getInt("qty");
            String name = item.getString("name");
            double total = item.optDouble("total", 0.0);
            // Each item needs "qty" and "name", and "total" defaults to 0.0. For qty 2, name
            // "Tea", total 3.5 the line is " 2x ", "Tea" padded to 20 characters, a space, then "
            // 3.50". Names longer than 20 characters are not cut and push the price further right.
            String line = String.format(Locale.US, " %dx %-20s %8.2f\n", qty, name, total);
            printerService.printText(line, null);

            // Each extra is printed on its own line, indented and prefixed with "> ".
            if (item.has("extras")) {
                JSONArray extras = item.getJSONArray("extras");
                for (int j = 0; j < extras.length(); j++) {
                    printerService.printText("   > " + extras.getString(j) + "\n", null);
                }
            }
            // Any other key whose string form is non-empty prints as an upper-case caption, so
            // "gift_wrap": "yes" becomes "   GIFT WRAP: yes".
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("qty") || key.equals("name") || key.equals("total") || key.equals("extras")) continue;
                String val = item.optString(key, "");
                if (!val.isEmpty()) {
                    String display = key.toUpperCase().replace("_", " ");
                    printerService.printText("   " + display + ": " + val + "\n", null);
                }
            }
        }
    }

    /**
     * Each field needs "key", "label" and "value"; if one is missing, the call throws and the
     * whole job ends.
     */
    private void renderFields(JSONArray fields, boolean isLabel, String sectionKey) throws RemoteException, JSONException {
        printerService.setAlignment(ALIGN_LEFT, null);
        printerService.setFontSize(20, null);
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String name = field.getString("key");
            String rawLabel = field.getString("label");
            Object value = field.get("value");
            String label = PrintUtils.cleanFieldLabel(rawLabel, sectionKey);
            // On labels only the total, customer_name, customer_note and id fields are printed, on
            // top of the section filter in printLabel.
            if (isLabel && !(name.equals("total") || name.equals("customer_name") ||
                    name.equals("customer_note") || name.equals("id"))) continue;
            // JSON null values are skipped before any formatting.
            if (value == JSONObject.NULL) continue;

            String display;
            // Arrays are joined with ", ", so ["Red","XL"] prints "Red, XL". Other values go
            // through PrintUtils.formatFieldValue, and an empty result drops the field.
            if (value instanceof JSONArray) {
                JSONArray arr = (JSONArray) value;
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < arr.length(); j++) {
                    if (j > 0) sb.append(", ");
                    sb.append(arr.getString(j));
                }
                display = sb.toString();
            } else {
                display = PrintUtils.formatFieldValue(value, sectionKey);
            }
            if (display.isEmpty()) continue;

            // The total prints at size 24, then the size goes back to 20 so the following fields
            // keep the body size.
            if (name.equals("total")) {
                printerService.setFontSize(24, null);
                printerService.printText(label + ": " + display + "\n", null);
                printerService.setFontSize(20, null);
            } else {
                printerService.printText(label + ": " + display + "\n", null);
            }
        }
    }

    /**
     * Repeats the given string 32 times on one centered line.
     */
    private void printDivider(String charStr) throws RemoteException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(charStr);
        printerService.setAlignment(ALIGN_CENTER, null);
        printerService.printText(sb.toString() + "\n", null);
    }

    /**
     * Prints only "Order #" and the id, or "???" when the payload has no id, then feeds and cuts.
     */
    private void printThermalLegacy(JSONObject p) throws RemoteException, JSONException {
        String id = p.optString("id", "???");
        printerService.printerInit(null);
        printerService.setAlignment(ALIGN_CENTER, null);
        printerService.setFontSize(32, null);
        printerService.printText("Order #" + id + "\n\n", null);
        printerService.lineWrap(4, null);
        printerService.cutPaper(null);
    }

    /**
     * Prints "#" and the id at size 48 and feeds three lines without cutting.
     */
    private void printLabelLegacy(JSONObject p) throws RemoteException, JSONException {
        String id = p.optString("id", "???");
        printerService.printerInit(null);
        printerService.setAlignment(ALIGN_CENTER, null);
        printerService.setFontSize(48, null);
        printerService.printText("#" + id + "\n", null);
        printerService.lineWrap(3, null);
    }

    /**
     * Both checks are needed: destroy clears isServiceBound while printerService keeps its last
     * value, because unbindService does not trigger onServiceDisconnected.
     */
    @Override public boolean isAvailable() { return isServiceBound && printerService != null; }

    @Override
    public void destroy() {
        // Every bind request is released, also one that never connected or whose service
        // disconnected. isBindRequested is cleared only after a successful unbind.
        if (isBindRequested) {
            try { context.unbindService(serviceConnection); isBindRequested = false; isServiceBound = false; }
            catch (Exception e) { Log.e(TAG, "Error unbinding service", e); }
        }
    }
}
