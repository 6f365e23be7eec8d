/*
 * Static, stateless helpers that turn order JSON into printable text: section headings and field
 * labels are shortened, values become strings with totals at two decimals and arrays comma-joined,
 * and line items yield their extra detail lines.
 */
package com.zalrania.packingstationprintapp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintUtils {

    public static String mapSectionLabel(String rawSection) {
        if (rawSection == null) return "";
        // Matching ignores case; unknown sections pass through unchanged.
        if (rawSection.equalsIgnoreCase("Core Order")) return "Order";
        if (rawSection.equalsIgnoreCase("Line Items")) return "Items";
        if (rawSection.equalsIgnoreCase("Additional Fields")) return "Additional Information";
        return rawSection;
    }

    /**
     * Drops a leading "Order " from core labels or "Customer " from customer labels, ignoring
     * case, so "Order Number" becomes "Number"; a label no longer than the prefix is kept whole,
     * so it never turns empty.
     */
    public static String cleanFieldLabel(String rawLabel, String rawSection) {
        if (rawLabel == null || rawSection == null) return rawLabel;
        String prefix = null;
        if (rawSection.equals("core")) {
            prefix = "Order ";
        } else if (rawSection.equals("customer")) {
            prefix = "Customer ";
        }
        if (prefix != null
                && rawLabel.length() > prefix.length()
                && rawLabel.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return rawLabel.substring(prefix.length());
        }
        return rawLabel;
    }

    public static String getPrintHeader(JSONObject order) {
        if (order == null) return "";
        String value;
        // When the key exists, even a blank header is used and trimmed to empty, with no fallback
        // to site_name.
        if (order.has("_print_header")) {
            value = order.optString("_print_header", "");
        } else {
            value = order.optString("site_name", "");
        }
        return value != null ? value.trim() : "";
    }

    public static String formatFieldValue(Object val, String fieldKey) {
        if (val == null) return "";
        if ("totals".equals(fieldKey) && val instanceof Number) {
            // Locale.US forces a dot separator, so 12.5 prints as "12.50" on any device.
            return String.format(Locale.US, "%.2f", ((Number) val).doubleValue());
        }
        return val.toString();
    }

    /** A field's text: array values joined with ", ", any other value as formatFieldValue gives it. */
    public static String displayFieldValue(Object val, String fieldKey) throws JSONException {
        if (!(val instanceof JSONArray)) return formatFieldValue(val, fieldKey);
        JSONArray arr = (JSONArray) val;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(arr.getString(i));
        }
        return sb.toString();
    }

    /** An item's detail lines: "> extra" for each extra, then "KEY NAME: value" for each other key. */
    public static List<String> itemDetails(JSONObject item) throws JSONException {
        List<String> details = new ArrayList<>();
        // A non-array extras value makes getJSONArray throw, and the exception reaches the caller.
        if (item.has("extras")) {
            JSONArray extras = item.getJSONArray("extras");
            for (int i = 0; i < extras.length(); i++) details.add("> " + extras.getString(i));
        }
        Iterator<String> keys = item.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // qty, name, total and extras never appear among the detail lines.
            if (key.equals("qty") || key.equals("name") || key.equals("total") || key.equals("extras")) continue;
            String val = item.optString(key, "");
            // A key "pack_size" with value "6" becomes "PACK SIZE: 6"; empty values are skipped.
            if (!val.isEmpty()) details.add(key.toUpperCase().replace("_", " ") + ": " + val);
        }
        return details;
    }
}
