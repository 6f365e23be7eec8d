/*
 * Stands in for a printer by showing each payload in a ThermalPreviewDialog on the UI thread;
 * label and thermal jobs look the same, and it always reports itself available.
 */
package com.zalrania.packingstationprintapp;

import androidx.appcompat.app.AppCompatActivity;

// Shows a dialog displaying the print content
public class PreviewDriver implements PrinterDriver {

    private final AppCompatActivity activity;

    public PreviewDriver(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void printThermal(String content) {
        activity.runOnUiThread(() ->
                ThermalPreviewDialog.newInstance(content)
                        .show(activity.getSupportFragmentManager(), "thermal_preview"));
    }

    @Override
    public void printLabel(String content) {
        printThermal(content);
    }

    @Override
    public void destroy() {}

    @Override
    public boolean isAvailable() { return true; }
}
