/*
 * Runs the settings screen of the packing-station print app. onCreate restores values from the
 * "pos_cfg" SharedPreferences into the views and wires the listeners. saveSettings writes those
 * values back with commit() and then reopens MainActivity with the normalized site URL. The
 * checked driver radio button decides which option panels are shown, and paired Bluetooth devices
 * fill a spinner whose positions map to addresses in btAddresses. License state comes from
 * SecurityProvider, PrintGatekeeper and LicenseValidator and is redrawn on every onResume. A test
 * print first stores the current print settings with apply(), then polls a PrinterManager on the
 * main looper until it is ready or the checks run out.
 */
package com.zalrania.packingstationprintapp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the views found in onCreate as fields so that listeners and the save and test handlers can
 * read them later. Every handler relies on onCreate having run first, because these fields are
 * null until then.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * for any other code are ignored there.
     */
    private static final int REQUEST_BT_PERMISSION = 1001;
    private static final String SUPPORT_URL = "https://vendor.example";
    /**
     * Renewal fields appear once the expiry is this many days away or fewer, and that includes
     * expiry dates already past, which give a negative day count.
     */
    private static final int RENEWAL_PROMPT_DAYS = 30;
    /**
     * Opened once in onCreate on the private "pos_cfg" file; restore, save, test print and the
     * license checks all read the same keys through it.
     */
    private SharedPreferences prefs;

    // Print option views
    private EditText etPaperWidth;
    private EditText etPrintMargin;
    private EditText etCustomCss;
    private Spinner spnPaperWidth;
    private Spinner spnTemplate;
    /**
     * Item positions line up with btAddresses: position 0 is the placeholder with an empty
     * address, and each later position holds the address of the device shown on that row.
     */
    private Spinner spnBtDevice;
    private TextInputLayout tilPaperWidth;
    private TextInputLayout tilCustomCss;
    private SwitchCompat swAutoPrint;
    private SwitchCompat swNewOrderSound;
    /**
     * The three panels below are shown or hidden together by updateDriverDependentOptions,
     * according to which driver is checked.
     */
    private LinearLayout paperSizeOptions;
    private LinearLayout genericPrintOptions;
    private LinearLayout btPrinterOptions;

    // License views
    private TextView tvLicenseStatus;
    private TextView tvLicenseExpiry;
    private Button btnActivateLicense;
    /**
     * First child of the content root; used to scroll the Bluetooth panel into view, and
     * null-checked before that scroll is posted.
     */
    private ScrollView settingsScroll;
    private TextInputLayout tilLicenseEmail;
    private EditText etLicenseEmail;
    private TextInputLayout tilLicenseKey;
    private EditText etLicenseKey;

    // BT device list: address at each spinner position (index 0 = no printer)
    private final List<String> btAddresses = new ArrayList<>();

    // ── Device detection ─────────────────────────────────────────────────────

    /** Returns true when running on a SUNMI device. */
    private static boolean isSunmiDevice() {
        // Matches the manufacturer string case-insensitively; a null manufacturer counts as no
        // match.
        return Build.MANUFACTURER != null
                && Build.MANUFACTURER.equalsIgnoreCase("SUNMI");
    }

    /** Returns true when running on an iMin device. */
    private static boolean isIminDevice() {
        // Same case-insensitive manufacturer check as above, with a different expected string.
        return Build.MANUFACTURER != null
                && Build.MANUFACTURER.equalsIgnoreCase("IMIN");
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = getSharedPreferences("pos_cfg", MODE_PRIVATE);

        // ── Prevent keyboard from auto-opening on first EditText ──────────────
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Giving focus to the root first keeps the first EditText from taking it. Together with
        // hideKeyboardOnOpen below, this stops the soft keyboard from opening on entry.
        root.requestFocus();
        // Assumes the layout root is a ViewGroup whose first child is the ScrollView; any other
        // layout shape throws ClassCastException here.
        settingsScroll   = (ScrollView) ((ViewGroup) root).getChildAt(0);

        EditText etBaseUrl      = findViewById(R.id.etBaseUrl);
        RadioGroup rgDriver     = findViewById(R.id.rgDriver);
        RadioButton rbSunmi     = findViewById(R.id.rbDriverSunmi);
        RadioButton rbImin      = findViewById(R.id.rbDriverImin);
        RadioButton rbEscpos    = findViewById(R.id.rbDriverEscpos);
        RadioButton rbGeneric   = findViewById(R.id.rbDriverGeneric);
        RadioButton rbPreview   = findViewById(R.id.rbDriverPreview);

        // ── Auto-detect and disable irrelevant device drivers ─────────────────
        boolean onSunmi = isSunmiDevice();
        // A driver for undetected hardware stays in the group but cannot be checked by the user,
        // and its label is replaced to say it was not detected.
        rbSunmi.setEnabled(onSunmi);
        if (!onSunmi) rbSunmi.setText("📠 SUNMI device (not detected)");

        boolean onImin = isIminDevice();
        rbImin.setEnabled(onImin);
        if (!onImin) rbImin.setText("📠 iMin device (not detected)");
        swAutoPrint       = findViewById(R.id.swAutoPrint);
        swNewOrderSound   = findViewById(R.id.swNewOrderSound);
        spnPaperWidth     = findViewById(R.id.spnPaperWidth);
        tilPaperWidth     = findViewById(R.id.tilPaperWidth);
        etPaperWidth      = findViewById(R.id.etPaperWidth);
        etPrintMargin     = findViewById(R.id.etPrintMargin);
        spnTemplate       = findViewById(R.id.spnTemplate);
        tilCustomCss      = findViewById(R.id.tilCustomCss);
        etCustomCss       = findViewById(R.id.etCustomCss);
        paperSizeOptions  = findViewById(R.id.paperSizeOptions);
        genericPrintOptions = findViewById(R.id.genericPrintOptions);
        btPrinterOptions  = findViewById(R.id.btPrinterOptions);
        spnBtDevice       = findViewById(R.id.spnBtDevice);
        Button btnSave    = findViewById(R.id.btnSave);

        // Restore saved values
        etBaseUrl.setText(prefs.getString("base_url", ""));
        // Defaults when nothing is saved: margin 2 mm, auto print on, new-order sound on.
        etPrintMargin.setText(String.valueOf(prefs.getInt("print_margin_mm", 2)));
        swAutoPrint.setChecked(prefs.getBoolean("auto_print_enabled", true));
        swNewOrderSound.setChecked(prefs.getBoolean("new_order_sound_enabled", true));

        // A saved manufacturer driver is used only on matching hardware. Otherwise, and for "auto"
        // or any unknown value, selectDefaultDriver chooses instead. For example, a saved
        // manufacturer driver on a device of another make becomes "escpos" if a Bluetooth address
        // is saved, and "preview" if not.
        String driver = prefs.getString("forced_driver", "auto");
        switch (driver) {
            // Resolve "auto" to the best available driver for this device
            case "sunmi":   if (onSunmi) rbSunmi.setChecked(true); else selectDefaultDriver(rbSunmi, rbImin, rbEscpos, rbGeneric, rbPreview); break;
            case "imin":    if (onImin)  rbImin.setChecked(true);  else selectDefaultDriver(rbSunmi, rbImin, rbEscpos, rbGeneric, rbPreview); break;
            case "escpos":  rbEscpos.setChecked(true);  break;
            case "preview": rbPreview.setChecked(true); break;
            case "generic": rbGeneric.setChecked(true); break;
            default:        selectDefaultDriver(rbSunmi, rbImin, rbEscpos, rbGeneric, rbPreview); break;
        }
        // Called with false so the first panel setup neither moves focus nor scrolls. The radio
        // buttons are checked before the listener is attached, so restoring them does not trigger
        // it. The listener passes true, so a user who switches to escpos is scrolled to the
        // printer list.
        updateDriverDependentOptions(rgDriver, false);

        rgDriver.setOnCheckedChangeListener((group, checkedId) -> {
            updateDriverDependentOptions(group, true);
        });

        // Populate paired Bluetooth devices dropdown
        setupBluetoothDeviceSpinner();

        // Filled after the driver restore; each spinner's listener only shows or hides its custom
        // text field.
        setupPaperWidthSpinner();
        setupTemplateSpinner();

        // Both lambdas capture the local etBaseUrl and rgDriver, which are not kept as fields.
        btnSave.setOnClickListener(v -> saveSettings(etBaseUrl, rgDriver));

        Button btnTest = findViewById(R.id.btnTestPrint);
        btnTest.setOnClickListener(v -> testPrint(rgDriver));

        // Block keyboard from opening on first field
        hideKeyboardOnOpen(root);

        // ── License UI ────────────────────────────────────────────────────────
        tvLicenseStatus   = findViewById(R.id.tvLicenseStatus);
        tvLicenseExpiry   = findViewById(R.id.tvLicenseExpiry);
        tilLicenseEmail   = findViewById(R.id.tilLicenseEmail);
        etLicenseEmail    = findViewById(R.id.etLicenseEmail);
        tilLicenseKey     = findViewById(R.id.tilLicenseKey);
        etLicenseKey      = findViewById(R.id.etLicenseKey);
        Button btnSupport = findViewById(R.id.btnSupportWebsite);
        btnActivateLicense = findViewById(R.id.btnActivateLicense);

        // Drawn once here and again on every onResume through refreshLicenseUI, which skips the
        // call while these fields are still unset.
        updateLicenseUI(tvLicenseStatus, tvLicenseExpiry, tilLicenseEmail, tilLicenseKey,
                etLicenseEmail, etLicenseKey, btnActivateLicense);

        btnSupport.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL));
            startActivity(intent);
        });
        // Every branch of updateLicenseUI and showTrialLicenseUI also hides this button, so in
        // this activity an entered license is acted on only when saveSettings runs.
        btnActivateLicense.setVisibility(View.GONE);
    }

    /** Show licensed status or trial prints remaining. */
    private void updateLicenseUI(TextView statusView, TextView expiryView,
                                 TextInputLayout emailLayout, TextInputLayout keyLayout,
                                 EditText emailField, EditText keyField,
                                 Button activateButton) {
        // The premium flag is rechecked here. The stored key is verified against the stored email,
        // the saved base URL and the public key. An EXPIRED or INVALID result clears the stored
        // license and falls back to the trial view before anything licensed is drawn.
        if (SecurityProvider.isPremium(this)) {
            String email  = PrintGatekeeper.getLicenseEmail(this);
            String expiry = PrintGatekeeper.getLicenseExpiry(this);
            LicenseValidator.Result verifyResult = LicenseValidator.verify(
                    SecurityProvider.getLicenseKey(this),
                    email,
                    prefs.getString("base_url", ""),
                    new SecurityProvider().getPublicKey());

            if (verifyResult.status == LicenseValidator.LicenseStatus.EXPIRED
                    || verifyResult.status == LicenseValidator.LicenseStatus.INVALID) {
                SecurityProvider.clearLicense(this);
                showTrialLicenseUI(statusView, expiryView, emailLayout, keyLayout, activateButton);
                return;
            }

            statusView.setText("Status: Licensed - unlimited printing");
            // Text colors on this screen are opaque ARGB integers passed to setTextColor.
            statusView.setTextColor(0xFF2E7D32);

            // The expiry line appears only when an expiry string is stored. A GRACE_PERIOD result
            // replaces the licensed status text that was just set above.
            if (!expiry.isEmpty()) {
                expiryView.setVisibility(View.VISIBLE);
                // Check grace period vs normal
                LicenseValidator.Result result = LicenseValidator.verify(
                        SecurityProvider.getLicenseKey(this),
                        email,
                        prefs.getString("base_url", ""),
                        new SecurityProvider().getPublicKey());
                if (result.status == LicenseValidator.LicenseStatus.GRACE_PERIOD) {
                    expiryView.setText("Expired " + expiry + " - renew within 14 days");
                    expiryView.setTextColor(0xFFE65100);
                    statusView.setText("Status: Licensed (grace period)");
                    statusView.setTextColor(0xFFE65100);
                } else {
                    expiryView.setText("Expires: " + expiry + " - " + email);
                    expiryView.setTextColor(0xFF666666);
                }
            }
            // renewalDue is true both for upcoming expiry within the window and for dates already
            // past. During grace period the grace wording is kept, not replaced by the renewal-due
            // text.
            boolean renewalDue = shouldShowRenewalFields(expiry);
            if (renewalDue && verifyResult.status != LicenseValidator.LicenseStatus.GRACE_PERIOD) {
                statusView.setText("Status: Licensed - renewal due soon");
                statusView.setTextColor(0xFFE65100);
                expiryView.setTextColor(0xFFE65100);
            }
            if (renewalDue) {
                // Show email + license key updater only when close to expiry / grace period.
                if (keyLayout.getVisibility() != View.VISIBLE
                        && email != null && !email.isEmpty()) {
                    emailField.setText(email);
                    keyField.setText("");
                }

                emailLayout.setVisibility(View.VISIBLE);
                keyLayout.setVisibility(View.VISIBLE);
                activateButton.setVisibility(View.GONE);
            } else {
                emailLayout.setVisibility(View.GONE);
                keyLayout.setVisibility(View.GONE);
                activateButton.setVisibility(View.GONE);
            }
        } else {
            showTrialLicenseUI(statusView, expiryView, emailLayout, keyLayout, activateButton);
        }
    }

    /**
     * Shows the remaining trial prints and reveals the email and key fields, so a license can be
     * entered and activated on save. The expiry line is hidden.
     */
    private void showTrialLicenseUI(TextView statusView, TextView expiryView,
                                    TextInputLayout emailLayout, TextInputLayout keyLayout,
                                    Button activateButton) {
        int remaining = PrintGatekeeper.getRemainingPrints(this);
        statusView.setText("Status: Free Trial (" + remaining + " prints remaining)");
        statusView.setTextColor(0xFF333333);
        expiryView.setVisibility(View.GONE);

        emailLayout.setVisibility(View.VISIBLE);
        keyLayout.setVisibility(View.VISIBLE);
        activateButton.setVisibility(View.GONE);
    }

    /**
     * Returns false for null, empty or unparseable expiry strings. Otherwise it compares the
     * expiry midnight with today's midnight. toDays truncates toward zero, so a gap of 30 days
     * plus a few hours still counts as 30 and returns true, while 31 full days returns false.
     */
    private boolean shouldShowRenewalFields(String expiry) {
        if (expiry == null || expiry.isEmpty()) return false;
        try {
            Date expiryDate = parseIsoDate(expiry);
            Date today = startOfToday();
            long daysLeft = TimeUnit.MILLISECONDS.toDays(expiryDate.getTime() - today.getTime());
            return daysLeft <= RENEWAL_PROMPT_DAYS;
        } catch (ParseException ignored) {
            return false;
        }
    }

    /**
     * Non-lenient parsing makes an impossible day of month throw ParseException instead of rolling
     * over into the next month. Locale.US keeps parsing independent of the device locale, and the
     * result is midnight in the default time zone.
     */
    private Date parseIsoDate(String date) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        formatter.setLenient(false);
        return formatter.parse(date);
    }

    /**
     * Midnight in the default time zone, so the day difference compares two midnights rather than
     * depending on the current time of day.
     */
    private Date startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the license status each time the screen is shown, so the trial count and license
        // state match what is stored at that moment.
        refreshLicenseUI();
    }

    private void refreshLicenseUI() {
        // Skips the redraw while the license views are still unassigned.
        if (tvLicenseStatus == null) return;
        updateLicenseUI(tvLicenseStatus, tvLicenseExpiry, tilLicenseEmail, tilLicenseKey,
                etLicenseEmail, etLicenseKey, btnActivateLicense);
    }

    // ── Paper size spinner setup ──────────────────────────────────────────────────

    private void setupPaperWidthSpinner() {
        // Order is fixed: positions 0 to 3 mean 58 mm, 80 mm, 210 mm and custom, both in the
        // restore below and in getSelectedPaperWidth.
        List<String> options = new ArrayList<>();
        options.add("58mm (Standard Thermal)");
        options.add("80mm (Wide Thermal)");
        options.add("210mm (A4 Desktop)");
        options.add("Custom Width...");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPaperWidth.setAdapter(adapter);

        // Any saved width other than the three presets selects Custom and fills the text field.
        // For example, a saved 72 selects position 3 and shows "72".
        int saved = prefs.getInt("print_paper_width_mm", 58);
        if (saved == 58) {
            spnPaperWidth.setSelection(0);
        } else if (saved == 80) {
            spnPaperWidth.setSelection(1);
        } else if (saved == 210) {
            spnPaperWidth.setSelection(2);
        } else {
            spnPaperWidth.setSelection(3);
            tilPaperWidth.setVisibility(View.VISIBLE);
            etPaperWidth.setText(String.valueOf(saved));
        }

        spnPaperWidth.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Position 3 is the custom entry. Choosing a preset hides the width field without
                // clearing its text, and getSelectedPaperWidth ignores that text unless position 3
                // is selected.
                if (position == 3) {
                    tilPaperWidth.setVisibility(View.VISIBLE);
                } else {
                    tilPaperWidth.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
    }

    private void setupTemplateSpinner() {
        List<String> templates = new ArrayList<>();
        templates.add("Classic Thermal (Mono)");
        templates.add("Modern Sans (Large)");
        templates.add("High Contrast (Kitchen)");
        templates.add("Custom CSS...");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, templates);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTemplate.setAdapter(adapter);

        // Preset keys classic, modern, contrast and custom match positions 0 to 3, the same
        // mapping saveSettings uses when writing; unknown keys fall back to classic.
        String saved = prefs.getString("print_template_preset", "classic");
        switch (saved) {
            case "classic":  spnTemplate.setSelection(0); break;
            case "modern":   spnTemplate.setSelection(1); break;
            case "contrast": spnTemplate.setSelection(2); break;
            case "custom":
                spnTemplate.setSelection(3);
                tilCustomCss.setVisibility(View.VISIBLE);
                // Custom CSS is loaded into the field only when the custom preset was saved.
                // Otherwise the field stays empty, and saveSettings writes the field's current
                // text to "print_custom_css" whatever preset is chosen.
                etCustomCss.setText(prefs.getString("print_custom_css", ""));
                break;
            default: spnTemplate.setSelection(0); break;
        }

        spnTemplate.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Hiding the CSS field does not clear what was typed in it.
                if (position == 3) {
                    tilCustomCss.setVisibility(View.VISIBLE);
                } else {
                    tilCustomCss.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
    }

    // ── Bluetooth device dropdown ─────────────────────────────────────────────────

    private void setupBluetoothDeviceSpinner() {
        // Without the permission, a request dialog is started and the list is still filled right
        // away, which then holds only the placeholder. A grant later refills it from
        // onRequestPermissionsResult.
        if (!hasBtPermission()) {
            requestBtPermission();
            // populateBtDevices() will be called in onRequestPermissionsResult if granted
        }
        populateBtDevices();
    }

    private boolean hasBtPermission() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions always
        // report it as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true; // not required pre-12
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestBtPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.BLUETOOTH_CONNECT },
                    REQUEST_BT_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BT_PERMISSION) {
            // Only the first result is checked because exactly one permission is requested. A
            // denial, or an empty result when the dialog is dismissed, leaves the placeholder-only
            // list.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                populateBtDevices();
            }
        }
    }

    /**
     * Rebuilds the spinner labels and btAddresses in step, so spinner row i always corresponds to
     * btAddresses.get(i).
     */
    private void populateBtDevices() {
        List<String> displayLabels = new ArrayList<>();
        List<BluetoothDevice> bondedDevices = new ArrayList<>();
        List<BluetoothDevice> printerDevices = new ArrayList<>();
        btAddresses.clear();

        // Always add "no printer" as first option
        displayLabels.add("(No printer selected)");
        // The empty address marks "no printer"; saveSettings and testPrint both treat an empty
        // address as unset.
        btAddresses.add("");

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && hasBtPermission()) {
            try {
                Set<BluetoothDevice> paired = adapter.getBondedDevices();
                for (BluetoothDevice device : paired) {
                    bondedDevices.add(device);
                    if (isLikelyPrinter(device)) {
                        printerDevices.add(device);
                    }
                }

                // Devices that look like printers are listed alone. If none match, every bonded
                // device is listed so that an unrecognized printer can still be chosen.
                List<BluetoothDevice> visibleDevices = printerDevices.isEmpty() ? bondedDevices : printerDevices;
                for (BluetoothDevice device : visibleDevices) {
                    addBluetoothDeviceOption(displayLabels, device);
                }
            } catch (SecurityException e) {
                // Permission revoked mid-call — show empty list
            }
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, displayLabels);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnBtDevice.setAdapter(spinnerAdapter);

        // Restore previously saved selection
        String savedAddress = prefs.getString("bt_printer_address", "");
        // A saved address that is no longer bonded gives -1, leaving the adapter's default
        // position 0, the placeholder. An empty saved address matches the placeholder directly.
        int idx = btAddresses.indexOf(savedAddress);
        if (idx >= 0) spnBtDevice.setSelection(idx);
    }

    private void addBluetoothDeviceOption(List<String> displayLabels, BluetoothDevice device) {
        String address = device.getAddress();
        String name = device.getName();
        // A missing or blank name falls back to the address so every row has a label, and the
        // address is always appended in brackets.
        String label = (name == null || name.trim().isEmpty()) ? address : name;
        displayLabels.add(label + "  [" + address + "]");
        btAddresses.add(address);
    }

    private boolean isLikelyPrinter(BluetoothDevice device) {
        String name = device.getName();
        // Matching is a lowercase substring test, so short needles such as "pos" or "esc" also
        // match any name that merely contains those letters.
        String lowerName = name == null ? "" : name.toLowerCase(Locale.US);
        if (containsAny(lowerName,
                "printer", "print", "pos", "esc", "receipt", "thermal",
                "innerprinter", "xprinter", "zjiang", "rongta", "bixolon",
                "epson", "star", "citizen", "munbyn", "goojprt", "zebra",
                "hprt", "senraise")) {
            return true;
        }

        // Without a name match, the device's major class decides. 0x0600 is the value of
        // BluetoothClass.Device.Major.IMAGING, and a device with no class reports as not a
        // printer.
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        if (bluetoothClass != null) {
            int major = bluetoothClass.getMajorDeviceClass();
            return major == 0x0600;
        }
        return false;
    }

    /**
     * Returns on the first needle found; with no needles it returns false.
     */
    private boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    // ── Visibility helpers ────────────────────────────────────────────────────────

    private void updateDriverDependentOptions(RadioGroup group, boolean requestPrinterSelection) {
        // The generic and escpos drivers both show the paper-size panel. Only generic shows its
        // own options panel, and only escpos shows the Bluetooth printer panel.
        boolean genericSelected = group.getCheckedRadioButtonId() == R.id.rbDriverGeneric;
        boolean showEscPos = group.getCheckedRadioButtonId() == R.id.rbDriverEscpos;
        boolean showPaper  = genericSelected || showEscPos;

        paperSizeOptions.setVisibility(showPaper ? View.VISIBLE : View.GONE);
        genericPrintOptions.setVisibility(genericSelected ? View.VISIBLE : View.GONE);
        btPrinterOptions.setVisibility(showEscPos ? View.VISIBLE : View.GONE);

        if (showEscPos && requestPrinterSelection) {
            spnBtDevice.requestFocus();
            if (settingsScroll != null) {
                // Posted so that the scroll runs after the layout pass caused by the visibility
                // change, when btPrinterOptions.getTop() reflects the newly shown panel.
                settingsScroll.post(() -> settingsScroll.smoothScrollTo(0, btPrinterOptions.getTop()));
            }
        }

        // Auto-print is unavailable with the generic driver.
        swAutoPrint.setEnabled(!genericSelected);
        // Choosing generic turns auto print off and disables the switch. Switching to another
        // driver re-enables the switch but leaves it off.
        if (genericSelected) swAutoPrint.setChecked(false);
    }

    /**
     * Pre-selects the best available driver for this device when the saved preference
     * cannot be used. Priority: SUNMI (if on SUNMI) → iMin (if on iMin) → ESC/POS (if BT
     * printer already chosen) → Preview (safe fallback).
     */
    private void selectDefaultDriver(RadioButton rbSunmi, RadioButton rbImin,
                                     RadioButton rbEscpos, RadioButton rbGeneric,
                                     RadioButton rbPreview) {
        // isEnabled here reflects the hardware detection applied in onCreate, so this must run
        // after those setEnabled calls.
        if (rbSunmi.isEnabled()) {
            rbSunmi.setChecked(true);
        } else if (rbImin.isEnabled()) {
            rbImin.setChecked(true);
        } else if (!prefs.getString("bt_printer_address", "").isEmpty()) {
            rbEscpos.setChecked(true);
        } else {
            rbPreview.setChecked(true);
        }
    }

    // ── Save ─────────────────────────────────────────────────────────────────────

    private void saveSettings(EditText etBaseUrl, RadioGroup rgDriver) {
        // The normalized URL is what gets saved, checked against the license and handed to
        // MainActivity. An empty result stops the save before anything is written.
        String baseUrl = normalizeSiteUrl(etBaseUrl.getText().toString());
        if (baseUrl.isEmpty()) {
            Toast.makeText(this, "URL is required", Toast.LENGTH_SHORT).show();
            return;
        }

        String forcedDriver  = resolveSelectedDriver(rgDriver);
        int paperWidthMm     = getSelectedPaperWidth();

        String templatePreset;
        switch (spnTemplate.getSelectedItemPosition()) {
            case 1:  templatePreset = "modern";   break;
            case 2:  templatePreset = "contrast"; break;
            case 3:  templatePreset = "custom";   break;
            default: templatePreset = "classic";  break;
        }

        // A blank or non-numeric margin falls back to 2 mm without a message; any integer that
        // parses, including a negative one, is kept.
        int margin = 2;
        try { margin = Integer.parseInt(etPrintMargin.getText().toString()); }
        catch (Exception ignored) {}

        // Resolve selected Bluetooth address
        String btAddress = "";
        int btIdx = spnBtDevice.getSelectedItemPosition();
        // The bounds check also covers the -1 position the spinner returns when nothing is
        // selected.
        if (btIdx >= 0 && btIdx < btAddresses.size()) {
            btAddress = btAddresses.get(btIdx);
        }

        // ESC/POS via Bluetooth REQUIRES a paired BT printer
        if (forcedDriver.equals("escpos") && btAddress.isEmpty()) {
            Toast.makeText(this,
                "Pair your Bluetooth printer in Android settings, then select it in the Select Bluetooth Printer list.",
                Toast.LENGTH_LONG).show();
            return;
        }

        // A stored license is verified against the URL about to be saved. An INVALID result means
        // it no longer matches that URL, so it is cleared and the user is told.
        boolean wasPremium = SecurityProvider.isPremium(this);
        if (wasPremium) {
            LicenseValidator.Result existing = LicenseValidator.verify(
                    SecurityProvider.getLicenseKey(this),
                    SecurityProvider.getLicenseEmail(this),
                    baseUrl,
                    new SecurityProvider().getPublicKey());
            if (existing.status == LicenseValidator.LicenseStatus.INVALID) {
                SecurityProvider.clearLicense(this);
                Toast.makeText(this,
                        "The Site Root URL changed, so the previous store license was removed.",
                        Toast.LENGTH_LONG).show();
            }
        }

        // An incomplete or rejected license entry stops the save here, after the check above may
        // already have cleared the previous license.
        if (!activateEnteredLicenseIfNeeded(baseUrl)) return;

        // commit() writes synchronously and reports success, so a failed write can be handled
        // below. "endpoint_path" is removed on every successful save.
        boolean saved = prefs.edit()
                .putString("base_url", baseUrl)
                .remove("endpoint_path")
                .putString("forced_driver", forcedDriver)
                .putBoolean("auto_print_enabled", swAutoPrint.isChecked())
                .putBoolean("new_order_sound_enabled", swNewOrderSound.isChecked())
                .putInt("print_paper_width_mm", paperWidthMm)
                .putInt("print_margin_mm", margin)
                .putString("print_template_preset", templatePreset)
                .putString("print_custom_css", etCustomCss.getText().toString())
                .putString("bt_printer_address", btAddress)
                .commit();

        if (!saved) {
            // If the user was not premium before this save, any license activated during it is
            // cleared, so a failed save leaves no new license stored.
            if (!wasPremium) SecurityProvider.clearLicense(this);
            Toast.makeText(this, "Could not save settings. Please try again.", Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, "Settings Saved", Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_BASE_URL, baseUrl);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity below this screen;
        // that instance receives the URL extra through onNewIntent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Validates a license entered in the visible email/key fields and unlocks
     * premium when it is accepted.
     *
     * Returns false (and shows an error) if the entry is incomplete or rejected — so
     * the caller can block the save and prompt the user to fix it.
     * Returns true when: fields were hidden, or activation succeeded, or fields were
     * blank.
     */
    private boolean activateEnteredLicenseIfNeeded(String baseUrl) {
        // Nothing is checked, and the save continues, when the license views are missing or either
        // field is hidden.
        if (tilLicenseEmail == null || tilLicenseKey == null
                || etLicenseEmail == null || etLicenseKey == null) return true;
        if (tilLicenseEmail.getVisibility() != View.VISIBLE
                || tilLicenseKey.getVisibility() != View.VISIBLE) return true;

        String email = etLicenseEmail.getText().toString().trim();
        String key = etLicenseKey.getText().toString().trim();
        // Both fields blank means no activation was attempted. Exactly one filled is an incomplete
        // entry and blocks the save.
        if (email.isEmpty() && key.isEmpty()) return true;
        if (email.isEmpty()) {
            Toast.makeText(this, "Enter your license email, then press Save & Launch.",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        if (key.isEmpty()) {
            Toast.makeText(this, "Enter your license key, then press Save & Launch.",
                    Toast.LENGTH_LONG).show();
            return false;
        }

        // Activation checks the key against the entered email and the URL being saved now, not the
        // previously stored URL. Both VALID and GRACE_PERIOD let the save continue.
        LicenseValidator.Result result = PrintGatekeeper.activateLicense(this, key, email, baseUrl);
        switch (result.status) {
            case VALID:
                Toast.makeText(this, "License activated - unlimited printing!", Toast.LENGTH_LONG).show();
                return true;
            case GRACE_PERIOD:
                Toast.makeText(this, "License activated (expires " + result.expiryDate + " - please renew)",
                        Toast.LENGTH_LONG).show();
                return true;
            case EXPIRED:
                Toast.makeText(this, "This license has expired. Please renew.", Toast.LENGTH_LONG).show();
                return false;
            case INVALID:
                Toast.makeText(this, "License does not match this email and Site Root URL.", Toast.LENGTH_LONG).show();
                return false;
            default:
                return false;
        }
    }

    private String normalizeSiteUrl(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) return "";
        if (!clean.startsWith("http://") && !clean.startsWith("https://")) {
            clean = "https://" + clean;
        }
        // Slashes are stripped before the suffix test so that a suffix followed by slashes is
        // still recognized. Only one suffix is removed, once, and slashes left before it are kept.
        while (clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }
        if (clean.endsWith("/packing-station-order-feed")) {
            clean = clean.substring(0, clean.length() - "/packing-station-order-feed".length());
        } else if (clean.endsWith("/packing-station-login")) {
            clean = clean.substring(0, clean.length() - "/packing-station-login".length());
        }
        return clean;
    }

    /**
     * Falls back to "preview" when nothing is checked (-1) or the id matches no driver button.
     */
    private String resolveSelectedDriver(RadioGroup rgDriver) {
        int checkedId = rgDriver.getCheckedRadioButtonId();
        if      (checkedId == R.id.rbDriverSunmi)   return "sunmi";
        else if (checkedId == R.id.rbDriverImin)    return "imin";
        else if (checkedId == R.id.rbDriverEscpos)  return "escpos";
        else if (checkedId == R.id.rbDriverGeneric) return "generic";
        else if (checkedId == R.id.rbDriverPreview) return "preview";
        return "preview";
    }

    private void hideKeyboardOnOpen(View activityRoot) {
        // Posted with a 200 ms delay so it runs after the activity's first layout; hiding when no
        // keyboard is showing does nothing.
        activityRoot.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(activityRoot.getWindowToken(), 0);
        }, 200);
    }

    // ── Test Print ───────────────────────────────────────────────────────────────

    private void testPrint(RadioGroup rgDriver) {
        // Unlike saveSettings, this checks neither the URL nor the license. The driver, margin,
        // width and Bluetooth address are stored with apply(), which updates the in-memory
        // preferences at once, before PrinterManager is built. The template preset and CSS are not
        // stored here.
        String forcedDriver = resolveSelectedDriver(rgDriver);

        // Save current UI state before printing
        int margin = 2;
        try { margin = Integer.parseInt(etPrintMargin.getText().toString()); }
        catch (Exception ignored) {}

        String btAddress = "";
        int btIdx = spnBtDevice.getSelectedItemPosition();
        if (btIdx >= 0 && btIdx < btAddresses.size()) btAddress = btAddresses.get(btIdx);

        if (forcedDriver.equals("escpos") && btAddress.isEmpty()) {
            Toast.makeText(this,
                "Select a paired Bluetooth printer before running a Bluetooth test print.",
                Toast.LENGTH_LONG).show();
            return;
        }

        prefs.edit()
                .putString("forced_driver", forcedDriver)
                .putInt("print_margin_mm", margin)
                .putInt("print_paper_width_mm", getSelectedPaperWidth())
                .putString("bt_printer_address", btAddress)
                .apply();

        PrinterManager pm = new PrinterManager(this);
        String json = getTestOrderJson();
        // 30 checks at 100 ms apart give the printer about three seconds to become ready.
        printWhenReady(pm, json, 30);
    }

    /**
     * SUNMI and iMin bind their printer services asynchronously, so the print waits on the main
     * thread, checking every 100 ms up to the given number of times, until the printer is ready.
     * One that never gets ready reports "Printer not available" after the last check.
     */
    private void printWhenReady(PrinterManager pm, String json, int checksLeft) {
        // Each retry posts a fresh delayed callback instead of blocking, so the main thread stays
        // responsive. Once checksLeft reaches 0, printOrder runs whether or not the printer is
        // ready.
        if (!pm.isPrinterReady() && checksLeft > 0) {
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> printWhenReady(pm, json, checksLeft - 1), 100);
            return;
        }
        pm.printOrder(json);

        // The manager is destroyed on a fixed 5-second timer started right after printOrder is
        // called.
        new Handler(Looper.getMainLooper()).postDelayed(pm::destroy, 5000);
    }

    /**
     * Custom width parses the text field. Blank or non-numeric input gives 58, but any integer
     * that parses, including 0 or a negative value, is returned as typed.
     */
    private int getSelectedPaperWidth() {
        switch (spnPaperWidth.getSelectedItemPosition()) {
            case 1:  return 80;
            case 2:  return 210;
            case 3:
                try { return Integer.parseInt(etPaperWidth.getText().toString()); }
                catch (Exception e) { return 58; }
            default: return 58;
        }
    }

    /**
     * Fixed sample order used only by the test print. Its sections carry either a fields list or
     * an items list, matching the shape noted below.
     */
    private String getTestOrderJson() {
        // Sample order shape:
        //   { site_name, _print_header, id, _sections: [ {key,label,fields:[]} | {key,label,items:[]} ] }
        return "{\"site_name\": \"Bella Cucina\",\"_print_header\": \"Bella Cucina\",\"id\": \"1042\","
            + "\"_sections\": ["
            + "{\"key\": \"core\",\"label\": \"Order\",\"fields\": ["
                + "{\"key\": \"id\", \"label\": \"Order Number\", \"value\": \"1042\"},"
                + "{\"key\": \"status\", \"label\": \"Order Status\", \"value\": \"processing\"},"
                + "{\"key\": \"date\", \"label\": \"Date / Time\", \"value\": \"08.04.2026, 12:30\"},"
                + "{\"key\": \"payment_method\", \"label\": \"Payment Method\", \"value\": \"Cash on pickup\"},"
                + "{\"key\": \"delivery_method\", \"label\": \"Method\", \"value\": \"dine-in\"}]},"
            + "{\"key\": \"items\",\"label\": \"Items\",\"items\": ["
                + "{\"qty\": 2, \"name\": \"Margherita Pizza\", \"total\": 18.50, \"extras\": [\"Extra cheese\", \"Thin crust\"], \"sku\": \"PIZ-MARG-001\"},"
                + "{\"qty\": 1, \"name\": \"Caesar Salad\", \"total\": 9.95, \"extras\": [\"No croutons\"]},"
                + "{\"qty\": 3, \"name\": \"Sparkling Water\", \"total\": 8.85, \"extras\": [\"Lemon slice\"]},"
                + "{\"qty\": 1, \"name\": \"Tiramisu\", \"total\": 7.50}]},"
            + "{\"key\": \"totals\",\"label\": \"Totals\",\"fields\": ["
                + "{\"key\": \"subtotal\", \"label\": \"Subtotal\", \"value\": \"44.80\"},"
                + "{\"key\": \"discount\", \"label\": \"Discount\", \"value\": \"0\"},"
                + "{\"key\": \"fees\", \"label\": \"Fees\", \"value\": \"0\"},"
                + "{\"key\": \"tax\", \"label\": \"Tax / VAT\", \"value\": \"3.58\"},"
                + "{\"key\": \"tip\", \"label\": \"Tip\", \"value\": \"2.00\"},"
                + "{\"key\": \"total\", \"label\": \"Total\", \"value\": \"50.38\"}]},"
            + "{\"key\": \"customer\",\"label\": \"Customer\",\"fields\": ["
                + "{\"key\": \"customer_name\", \"label\": \"Customer Name\", \"value\": \"Maria Rossi\"},"
                + "{\"key\": \"customer_email\", \"label\": \"Customer Email\", \"value\": \"maria@example.com\"},"
                + "{\"key\": \"customer_phone\", \"label\": \"Customer Phone\", \"value\": \"+39 333 1234567\"}]},"
            + "{\"key\": \"additional\",\"label\": \"Additional Information\",\"fields\": ["
                + "{\"key\": \"table_number\", \"label\": \"Table Number\", \"value\": \"14\"},"
                + "{\"key\": \"guest_count\", \"label\": \"Guests\", \"value\": \"4\"}]}]}";
    }
}
