/*
 * Renders an order's JSON as a self-contained HTML page and prints it through Android's print
 * framework. print builds the page on the calling thread with buildPage, which walks the sections
 * through renderItems and renderFields and wraps the result with pageCss. It then moves to the UI
 * thread, loads the page into a new WebView and, once loading finishes, hands that view's print
 * adapter to PrintManager. Paper width, margin and template are read from the shared pos_cfg
 * preferences on every call.
 */
package com.zalrania.packingstationprintapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fallback driver for any Android device. The order becomes an HTML page in the same
 * section-driven layouts as the thermal drivers, styled by the template chosen in Settings, and
 * is printed through Android's print framework, which asks the user for the printer.
 */
public class GenericAndroidDriver implements PrinterDriver {

    private static final String TAG = "GenericAndroidDriver";

    private final AppCompatActivity activity;
    private final SharedPreferences prefs;
    // Kept until the next job or destroy(), so that the print framework can render from it.
    WebView webView;

    public GenericAndroidDriver(AppCompatActivity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE);
    }

    @Override
    public void printThermal(String jsonPayload) { print(jsonPayload, false); }

    @Override
    public void printLabel(String jsonPayload) { print(jsonPayload, true); }

    private void print(String jsonPayload, boolean isLabel) {
        // The width is read once here and used both for the CSS page size and for the print media
        // size, so the two always agree.
        int widthMm = prefs.getInt("print_paper_width_mm", 58);
        String html;
        try {
            // A parse or structure error is reported and returns before any WebView is made.
            html = buildPage(new JSONObject(jsonPayload), isLabel, widthMm);
        } catch (JSONException e) {
            Log.e(TAG, "Generic print failed", e);
            activity.runOnUiThread(() ->
                    Toast.makeText(activity, "Print failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
            return;
        }
        activity.runOnUiThread(() -> {
            // A WebView has to be created and used on the UI thread, which is why this block runs
            // there and not on the caller's thread.
            WebView page = new WebView(activity);
            page.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    String jobName = activity.getString(R.string.app_name) + " order";
                    // The page is as wide as the paper; its length is that of an A4 sheet.
                    int widthMils = Math.round(widthMm * 1000 / 25.4f);
                    PrintAttributes attributes = new PrintAttributes.Builder()
                            .setMediaSize(new PrintAttributes.MediaSize("paper_" + widthMm + "mm",
                                    widthMm + " mm", widthMils, 11693))
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                            .build();
                    PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                    printManager.print(jobName, view.createPrintDocumentAdapter(jobName), attributes);
                }
            });
            // Assigning the new page replaces the previous one, which the driver then no longer
            // holds.
            webView = page;
            // The page is loaded from the string rather than from a URL, and the UTF-8 encoding
            // matches the meta charset written by buildPage.
            page.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        });
    }

    // ── Page ──────────────────────────────────────────────────────────────────

    private String buildPage(JSONObject order, boolean isLabel, int widthMm) throws JSONException {
        StringBuilder body = new StringBuilder();
        if (!order.has("_sections")) {
            // Legacy layouts: the order number only
            String id = order.optString("id", "???");
            if (isLabel) appendLine(body, "label-id", "#" + id);
            else         appendLine(body, "order", "Order #" + id);
        } else {
            String header = PrintUtils.getPrintHeader(order);
            String orderId = order.optString("id", "").trim();
            // The header and order lines are each left out when empty, so a payload with neither
            // starts straight at the first section.
            if (!header.isEmpty())  appendLine(body, "header", header.toUpperCase());
            if (!orderId.isEmpty()) appendLine(body, "order", "Order #" + orderId);

            JSONArray sections = order.getJSONArray("_sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                // Receipts get a banner for each section, while labels skip the banners and every
                // section outside the four listed.
                if (isLabel) {
                    // Labels show only these four sections, without banners.
                    String key = section.getString("key");
                    if (!key.equals("core") && !key.equals("items") &&
                            !key.equals("totals") && !key.equals("customer")) continue;
                } else {
                    String label = PrintUtils.mapSectionLabel(section.getString("label"));
                    appendLine(body, "banner", label.toUpperCase());
                }
                if (section.has("items"))       renderItems(body, section.getJSONArray("items"));
                else if (section.has("fields")) renderFields(body, section.getJSONArray("fields"), isLabel, section.getString("key"));
            }
        }
        // The style goes inline in the head, so the page needs no other resources to load.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>"
                + pageCss(widthMm) + "</style></head><body>" + body + "</body></html>";
    }

    private void renderItems(StringBuilder body, JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // No column width is computed here: the flex row class pushes the price to the right
            // edge whatever the page width.
            String qtyName = item.getInt("qty") + "x " + item.getString("name");
            // A missing total shows as 0.00, and Locale.US keeps the decimal separator a dot.
            appendRow(body, "row", qtyName, String.format(Locale.US, "%.2f", item.optDouble("total", 0.0)));
            for (String detail : PrintUtils.itemDetails(item)) appendLine(body, "detail", detail);
        }
    }

    private void renderFields(StringBuilder body, JSONArray fields, boolean isLabel, String sectionKey)
            throws JSONException {
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String name = field.getString("key");
            String label = PrintUtils.cleanFieldLabel(field.getString("label"), sectionKey);
            Object value = field.get("value");
            // On labels, only total, customer_name, customer_note and id fields are shown.
            if (isLabel && !(name.equals("total") || name.equals("customer_name") ||
                    name.equals("customer_note") || name.equals("id"))) continue;
            // JSON null values are skipped, so an empty customer note leaves no row.
            if (value == JSONObject.NULL) continue;

            String display = PrintUtils.displayFieldValue(value, sectionKey);
            if (display.isEmpty()) continue;
            // The total row gets both classes: row for the two-column layout and total for the
            // larger bold text.
            appendRow(body, name.equals("total") ? "row total" : "row", label, display);
        }
    }

    private static void appendLine(StringBuilder body, String cssClass, String text) {
        body.append("<div class=\"").append(cssClass).append("\">").append(escape(text)).append("</div>");
    }

    private static void appendRow(StringBuilder body, String cssClass, String left, String right) {
        body.append("<div class=\"").append(cssClass).append("\"><span>").append(escape(left))
                .append("</span><span>").append(escape(right)).append("</span></div>");
    }

    /**
     * & is replaced first so that the entities added by the later replacements are not escaped
     * again; for example, Ann <B> becomes Ann &lt;B&gt;.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private String pageCss(int widthMm) {
        // The margin defaults to 2 mm when nothing is saved and is applied through the @page rule.
        int marginMm = prefs.getInt("print_margin_mm", 2);
        String css = "@page { size: " + widthMm + "mm 297mm; margin: " + marginMm + "mm; }"
                + " body { margin: 0; color: #000; }"
                + " .header, .order, .banner, .label-id { text-align: center; font-weight: bold; }"
                + " .header { font-size: 1.3em; } .order { font-size: 1.5em; } .label-id { font-size: 2.5em; }"
                + " .banner { margin-top: 0.6em; border-top: 3px double; border-bottom: 3px double; }"
                + " .row { display: flex; justify-content: space-between; } .detail { padding-left: 1.5em; }"
                + " .total { font-size: 1.2em; font-weight: bold; }";
        // Each template appends its rules after the base ones, and later CSS rules win, so a
        // template can override base styles. Any unknown or unset preset falls to the monospace
        // default, and custom appends the saved CSS text unchanged, or nothing when none is saved.
        switch (prefs.getString("print_template_preset", "classic")) {
            case "modern":
                return css + " body { font-family: sans-serif; font-size: 15px; }";
            case "contrast":
                return css + " body { font-family: sans-serif; font-size: 14px; font-weight: bold; background: #fff; }"
                        + " .banner { background: #000; color: #fff; }";
            case "custom":
                return css + " " + prefs.getString("print_custom_css", "");
            default:
                return css + " body { font-family: monospace; font-size: 12px; }";
        }
    }

    @Override
    public boolean isAvailable() { return true; }

    @Override
    public void destroy() {
        // Dropped rather than destroyed: a print dialog still open keeps rendering from it.
        activity.runOnUiThread(() -> webView = null);
    }
}
