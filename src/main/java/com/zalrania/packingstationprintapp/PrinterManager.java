/*
 * Chooses one print backend and passes every job through a license check first. The constructor
 * builds all five drivers and picks the active one from the forced_driver preference or by
 * availability; refreshDriver repeats that choice and must run whenever the setting may have
 * changed. printOrder asks PrintGatekeeper for a status, then prints, prints with a toast, waits
 * for confirmation, or blocks behind an activation dialog that retries the job once a license
 * succeeds. Calls arrive on the WebView's JavaScript thread, so dialogs and toasts are posted to
 * the UI thread.
 */
package com.zalrania.packingstationprintapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class PrinterManager {

    private static final String TAG = "PrinterManager";
    private static final String SUPPORT_URL = "https://vendor.example";

    private final Context context;
    private final AppCompatActivity activity;
    /**
     * Read for the driver choice, device mode, base URL and purchase link.
     */
    private final SharedPreferences prefs;

    // Drivers — only the active one is used
    private SunmiDriver sunmiDriver;
    /**
     * Every driver is built up front, so switching never constructs one later and destroy can
     * release all of them.
     */
    private IminDriver iminDriver;
    private EscPosDriver escposDriver;
    private GenericAndroidDriver genericDriver;
    private PreviewDriver previewDriver;

    // The currently selected driver
    private PrinterDriver activeDriver;

    public PrinterManager(AppCompatActivity activity) {
        this.context = activity;
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE);

        // Initialise all drivers
        sunmiDriver   = new SunmiDriver(activity);
        iminDriver    = new IminDriver(activity);
        escposDriver  = new EscPosDriver(activity);
        genericDriver = new GenericAndroidDriver(activity);
        previewDriver = new PreviewDriver(activity);

        // Select active driver based on settings
        refreshDriver();
    }

    // Re-detect driver (call when forced_driver setting changes)
    public void refreshDriver() {
        String forced = prefs.getString("forced_driver", "auto");

        // Takes the first available of the three hardware drivers in fixed order, otherwise the
        // generic driver without checking it; preview is used only when forced.
        if (forced.equals("auto")) {
            // Auto-select: Sunmi > iMin > ESC/POS > Generic
            if (sunmiDriver.isAvailable())       activeDriver = sunmiDriver;
            else if (iminDriver.isAvailable())   activeDriver = iminDriver;
            else if (escposDriver.isAvailable()) activeDriver = escposDriver;
            else                                  activeDriver = genericDriver;
        } else {
            switch (forced) {
                case "sunmi":   activeDriver = sunmiDriver;   break;
                case "imin":    activeDriver = iminDriver;    break;
                case "escpos":  activeDriver = escposDriver;  break;
                case "generic": activeDriver = genericDriver; break;
                case "preview": activeDriver = previewDriver; break;
                // An unknown saved value falls back to the generic driver.
                default:        activeDriver = genericDriver; break;
            }
        }

    }

    // Main print entry point — called from JS bridge (escJson)
    public void printOrder(String escJson) {
        PrintGatekeeper.PrintStatus status = PrintGatekeeper.checkPrint(context);

        switch (status) {
            case BLOCKED:
                // Nothing prints now; the dialog holds the payload and prints it only after a
                // successful activation.
                showUpgradeDialog(escJson);
                break;

            case TRIAL_WARNING:
                int remaining = PrintGatekeeper.getRemainingPrints(context);
                // The job waits for the user: it prints and counts only on Print Anyway, while Buy
                // License or dismissing drops it.
                showTrialWarningDialog(remaining, () -> {
                    executePrint(escJson);
                    PrintGatekeeper.recordPrint(context);
                });
                break;

            case ALLOWED_TRIAL:
                // Counted before the toast, so at a count of 40 this print makes 41 and the toast
                // says 59 remain.
                executePrint(escJson);
                PrintGatekeeper.recordPrint(context);
                showTrialToast(PrintGatekeeper.getRemainingPrints(context));
                break;

            case ALLOWED_GRACE: {
                // Grace prints are not counted; each one is followed by a renewal toast showing
                // the stored expiry.
                executePrint(escJson);
                String expiry = PrintGatekeeper.getLicenseExpiry(context);
                activity.runOnUiThread(() ->
                        Toast.makeText(context,
                                "License expired " + expiry + " - please renew",
                                Toast.LENGTH_LONG).show());
                break;
            }

            case ALLOWED:
                executePrint(escJson);
                break;
        }
    }

    private void executePrint(String escJson) {
        // Read per job, so a mode change applies to the next print; "label" uses the label path
        // and any other value the thermal path, with the same payload.
        String deviceMode = prefs.getString("device_mode", "kitchen");
        if ("label".equals(deviceMode)) {
            activeDriver.printLabel(escJson);
        } else {
            activeDriver.printThermal(escJson);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // TRIAL DIALOGS
    // ─────────────────────────────────────────────────────────────

    private void showTrialToast(int remaining) {
        activity.runOnUiThread(() ->
                Toast.makeText(context,
                        "Free trial: " + remaining + " prints remaining",
                        Toast.LENGTH_SHORT).show()
        );
    }

    private void showTrialWarningDialog(int remaining, Runnable onPrintAnyway) {
        activity.runOnUiThread(() ->
                new AlertDialog.Builder(activity)
                        .setTitle("Trial Almost Over")
                        .setMessage("You have " + remaining + " prints remaining on your free trial.\n\n"
                                + "Please purchase a license key to continue printing after the trial ends.\n\n"
                                + "Support and licenses: " + SUPPORT_URL)
                        .setPositiveButton("Buy License", (d, w) -> {
                            // A saved purchase link wins over the built-in support address.
                            String url = prefs.getString("license_purchase_url", SUPPORT_URL);
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        })
                        .setNegativeButton("Print Anyway", (d, w) -> onPrintAnyway.run())
                        .show()
        );
    }

    /**
     * On a successful activation the held payload is printed directly, without a second gate check
     * or a print count.
     */
    private void showUpgradeDialog(String payloadToRetry) {
        activity.runOnUiThread(() -> {
            EditText keyInput = new EditText(activity);
            keyInput.setHint("Paste license key here");
            keyInput.setInputType(InputType.TYPE_CLASS_TEXT);

            EditText emailInput = new EditText(activity);
            emailInput.setHint("Your email address");
            emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            // 8 dp converted to pixels; horizontal padding is twice the vertical.
            int pad = (int)(8 * activity.getResources().getDisplayMetrics().density);
            layout.setPadding(pad * 2, pad, pad * 2, pad);
            layout.addView(emailInput);
            layout.addView(keyInput);

            new AlertDialog.Builder(activity)
                    .setTitle("Free Trial Ended")
                    .setMessage("You've used all 100 free prints.\nEnter your email and license key to unlock unlimited printing.")
                    .setView(layout)
                    .setPositiveButton("Activate", (d, w) -> {
                        String key = keyInput.getText().toString().trim();
                        String email = emailInput.getText().toString().trim();
                        String storeUrl = prefs.getString("base_url", "");
                        LicenseValidator.Result result = PrintGatekeeper.activateLicense(context, key, email, storeUrl);
                        // Success means VALID or GRACE_PERIOD, the same statuses activateLicense
                        // stores.
                        if (result.status == LicenseValidator.LicenseStatus.VALID
                                || result.status == LicenseValidator.LicenseStatus.GRACE_PERIOD) {
                            Toast.makeText(context, "License activated - unlimited printing enabled!", Toast.LENGTH_LONG).show();
                            executePrint(payloadToRetry); // retry the pending print
                        } else {
                            Toast.makeText(context, "License does not match this email and store URL.", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNeutralButton("Buy License", (d, w) -> {
                        String url = prefs.getString("license_purchase_url", SUPPORT_URL);
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    // ─────────────────────────────────────────────────────────────
    // HELPERS
    // ─────────────────────────────────────────────────────────────

    public boolean isPrinterReady() {
        // False before a driver is chosen or when the chosen one reports itself unavailable, which
        // can happen with the generic fallback.
        return activeDriver != null && activeDriver.isAvailable();
    }

    /**
     * Name is picked by the active driver's runtime type; "None" only when no driver is set.
     */
    public String getActiveDriverName() {
        if (activeDriver instanceof SunmiDriver)   return "SUNMI device";
        if (activeDriver instanceof IminDriver)    return "iMin device";
        if (activeDriver instanceof EscPosDriver)  return "Bluetooth Printer (ESC/POS)";
        if (activeDriver instanceof GenericAndroidDriver) return "Generic Android device";
        if (activeDriver instanceof PreviewDriver) return "Print Preview";
        return "None";
    }

    /**
     * Releases all five drivers, not only the active one, since any may have been used before a
     * switch.
     */
    public void destroy() {
        sunmiDriver.destroy();
        iminDriver.destroy();
        escposDriver.destroy();
        genericDriver.destroy();
        previewDriver.destroy();
    }
}
