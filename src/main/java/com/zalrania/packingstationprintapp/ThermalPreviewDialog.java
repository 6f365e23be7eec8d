/*
 * Shows the receipt as monospaced text in a dialog, for when no printer service is connected, so
 * staff can read or copy what would have printed. newInstance stores the raw order JSON in the
 * fragment arguments. onCreateDialog parses that JSON, builds styled text with buildReceiptText
 * and places it in a fixed-width white TextView inside a scroll view. buildReceiptText follows the
 * printer's section order. The append helpers lay every line out on a 32-character grid, padding
 * with spaces to centre titles and right-align values, and bold spans stand in for the printer's
 * larger font sizes.
 */
package com.zalrania.packingstationprintapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders a thermal receipt preview using the same section-driven layout as
 * SunmiPrinterManager. Uses a monospace font with 32-character width.
 *
 * Used as a fallback when Sunmi hardware is not available.
 */
public class ThermalPreviewDialog extends DialogFragment {

    /**
     * The JSON is kept in the arguments Bundle rather than a field, so it survives the system
     * recreating the fragment.
     */
    private static final String ARG_JSON = "order_json";
    /**
     * Equals the 32 characters of SunmiPrinterManager.printDivider, so a divider fills exactly one
     * preview line.
     */
    private static final int CHARS_PER_LINE = 32;

    public static ThermalPreviewDialog newInstance(String orderJson) {
        ThermalPreviewDialog dialog = new ThermalPreviewDialog();
        Bundle args = new Bundle();
        args.putString(ARG_JSON, orderJson);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the "{}" fallback parses to an object with no "_sections", so the
        // legacy notice is shown rather than an error.
        String orderJson = getArguments() != null ? getArguments().getString(ARG_JSON) : "{}";

        SpannableStringBuilder receipt;
        try {
            // Any JSONException, including one from a missing section label or item qty, replaces
            // the whole preview with a single error line.
            receipt = buildReceiptText(new JSONObject(orderJson));
        } catch (JSONException e) {
            receipt = new SpannableStringBuilder("Error parsing order data.");
        }

        // Captured once so that Copy Text copies the laid-out text without its bold styling.
        String plainText = receipt.toString();

        ScrollView scrollView = new ScrollView(requireContext());

        TextView tv = new TextView(requireContext());
        // The space padding only lines up because every monospace character has the same width.
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setTextSize(12);
        tv.setTextColor(Color.BLACK);
        tv.setBackgroundColor(Color.WHITE);
        tv.setPadding(32, 32, 32, 32);
        tv.setText(receipt);

        float density = getResources().getDisplayMetrics().density;
        // Converts 280 dp to pixels; for example, density 2.0 gives 560 px, so the paper strip
        // looks the same width on any screen.
        int widthPx = (int) (280 * density);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                widthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        tv.setLayoutParams(lp);

        scrollView.addView(tv);

        FrameLayout outerFrame = new FrameLayout(requireContext());
        outerFrame.setBackgroundColor(Color.parseColor("#EEEEEE"));
        outerFrame.setPadding(0, 40, 0, 40);
        outerFrame.addView(scrollView);

        return new AlertDialog.Builder(requireContext())
                .setTitle("Print Preview \u2014 No Device Attached")
                .setView(outerFrame)
                .setNegativeButton("Close", null)
                .setNeutralButton("Copy Text", (d, w) -> {
                    ClipboardManager cm =
                            (ClipboardManager) requireContext()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip =
                            ClipData.newPlainText("Receipt", plainText);
                    // When no clipboard service is returned, nothing is copied and no toast
                    // appears.
                    if (cm != null) {
                        cm.setPrimaryClip(clip);
                        Toast.makeText(requireContext(),
                                "Copied to clipboard", Toast.LENGTH_SHORT).show();
                    }
                })
                .create();
    }

    // =========================================================================
    // Section-based receipt builder
    // =========================================================================

    private SpannableStringBuilder buildReceiptText(JSONObject order) throws JSONException {
        // Follows printThermalReceipt's order: header, order number, then each section between "="
        // dividers. Item rows use appendRow instead of the printer's fixed format string.
        SpannableStringBuilder b = new SpannableStringBuilder();

        // Orders without sections get an explanatory note plus the raw id and "total", defaulting
        // to "N/A" and "0.00"; the printer's fallback prints only the id.
        if (!order.has("_sections")) {
            b.append("No section data available.\n");
            b.append("Using legacy format simulation...\n\n");
            b.append("Order ID: ").append(order.optString("id", "N/A")).append("\n");
            b.append("Total: ").append(order.optString("total", "0.00")).append("\n");
            return b;
        }

        // 1. Zone / entity label
        String header = PrintUtils.getPrintHeader(order);
        String orderId = order.optString("id", "").trim();
        boolean headerPrinted = false;

        if (!header.isEmpty()) {
            appendCenteredBold(b, header.toUpperCase());
            headerPrinted = true;
        }

        // 2. Order number
        if (!orderId.isEmpty()) {
            appendCenteredBold(b, "Order #" + orderId);
            headerPrinted = true;
        }

        // As on paper, a blank line follows only when a header or order number was written.
        if (headerPrinted) {
            b.append("\n");
        }

        // 3. Sections
        JSONArray sections = order.getJSONArray("_sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            String rawLabel = section.getString("label");
            String label = PrintUtils.mapSectionLabel(rawLabel);

            appendDivider(b, "=");
            appendCenteredBold(b, label.toUpperCase());
            appendDivider(b, "=");

            if (section.has("items")) {
                JSONArray items = section.getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    int qty = item.getInt("qty");
                    String name = item.getString("name");
                    double total = item.optDouble("total", 0);
                    // For qty 2, name "Burger" and total 12.5, appendRow writes "  2x Burger" (11
                    // chars), 16 spaces and "12.50", so the price ends at column 32.
                    String qtyName = String.format(Locale.US, "  %dx %s", qty, name);
                    String price = String.format(Locale.US, "%.2f", total);
                    appendRow(b, qtyName, price);

                    if (item.has("extras")) {
                        JSONArray extras = item.getJSONArray("extras");
                        for (int k = 0; k < extras.length(); k++) {
                            b.append("     > ").append(extras.getString(k)).append("\n");
                        }
                    }

                    // Dynamic item fields
                    Iterator<String> keys = item.keys();
                    // Same rule as the printer for extra item keys: upper-cased, underscores as
                    // spaces, empty values skipped, but indented five spaces instead of three.
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.equals("qty") || key.equals("name") || key.equals("total") || key.equals("extras")) continue;
                        String val = item.optString(key, "");
                        if (!val.isEmpty()) {
                            b.append("     ").append(key.toUpperCase().replace("_", " ")).append(": ")
                                    .append(val).append("\n");
                        }
                    }
                }
            } else if (section.has("fields")) {
                JSONArray fields = section.getJSONArray("fields");
                String sectionKey = section.getString("key");
                for (int j = 0; j < fields.length(); j++) {
                    JSONObject field = fields.getJSONObject(j);
                    String rawFLabel = field.getString("label");
                    String fLabel = PrintUtils.cleanFieldLabel(rawFLabel, sectionKey);
                    Object valObj = field.get("value");
                    // JSON null drops the field, and arrays below are joined with ", ", matching
                    // renderFieldsSection.
                    if (valObj == JSONObject.NULL) continue;

                    String valStr;
                    if (valObj instanceof JSONArray) {
                        JSONArray arr = (JSONArray) valObj;
                        StringBuilder sb = new StringBuilder();
                        for (int k = 0; k < arr.length(); k++) {
                            if (k > 0) sb.append(", ");
                            sb.append(arr.getString(k));
                        }
                        valStr = sb.toString();
                    } else {
                        valStr = PrintUtils.formatFieldValue(valObj, sectionKey);
                    }

                    if (!valStr.isEmpty()) {
                        String fKey = field.getString("key");
                        // Bold here stands in for the larger font the printer uses for the total.
                        if (fKey.equals("total")) {
                            appendRowBold(b, fLabel, valStr);
                        } else {
                            appendRow(b, fLabel, valStr);
                        }
                    }
                }
            }

            b.append("\n");
        }

        // A closing divider and three blank lines stand in for the paper feed and cut; the printer
        // itself prints no closing divider.
        appendDivider(b, "=");
        b.append("\n\n\n");

        return b;
    }

    // Simulate same logic interactions as SunmiPrinterManager
    private void appendDivider(SpannableStringBuilder b, String c) {
        for (int i = 0; i < CHARS_PER_LINE; i++) b.append(c);
        b.append("\n");
    }

    private void appendCenteredBold(SpannableStringBuilder b, String text) {
        // For "Order #42" (9 chars), pad = (32 - 9) / 2 = 11 leading spaces and 32 - 9 - 11 = 12
        // trailing ones. Text of 32 or more chars gets no padding and is not wrapped.
        int pad = (CHARS_PER_LINE - text.length()) / 2;
        pad = Math.max(0, pad);
        // The bold span starts before the leading spaces and ends after the text, so the trailing
        // spaces and newline stay plain.
        int start = b.length();
        for (int i = 0; i < pad; i++) b.append(" ");
        b.append(text);
        int end = b.length();
        for (int i = 0; i < CHARS_PER_LINE - text.length() - pad; i++) b.append(" ");
        b.append("\n");
        b.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void appendRow(SpannableStringBuilder b, String left, String right) {
        // Left is cut to 31 minus the right length to keep a gap: with right "12.50", at most 26
        // chars remain, so a 30-char name loses its last 4. If right is 31 chars or longer, left
        // becomes empty and the row exceeds 32 chars.
        int maxLeft = Math.max(0, CHARS_PER_LINE - 1 - right.length());
        if (left.length() > maxLeft) left = left.substring(0, maxLeft);
        int pad = CHARS_PER_LINE - left.length() - right.length();
        b.append(left);
        // Math.max(1, pad) keeps at least one space between the columns even when pad goes
        // negative for an overlong right value.
        for (int i = 0; i < Math.max(1, pad); i++) b.append(" ");
        b.append(right).append("\n");
    }

    private void appendRowBold(SpannableStringBuilder b, String left, String right) {
        int start = b.length();
        appendRow(b, left, right);
        // The span covers the whole row, including its padding and newline.
        b.setSpan(new StyleSpan(Typeface.BOLD), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
