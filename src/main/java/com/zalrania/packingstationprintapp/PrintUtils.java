package com.zalrania.packingstationprintapp;

import java.util.Locale;

import org.json.JSONObject;

public class PrintUtils {

    public static String mapSectionLabel(String rawSection) {
        if (rawSection == null) return "";
        if (rawSection.equalsIgnoreCase("Core Order")) return "Order";
        if (rawSection.equalsIgnoreCase("Line Items")) return "Items";
        if (rawSection.equalsIgnoreCase("Additional Fields")) return "Additional Information";
        return rawSection;
    }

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
            return String.format(Locale.US, "%.2f", ((Number) val).doubleValue());
        }
        return val.toString();
    }
}
