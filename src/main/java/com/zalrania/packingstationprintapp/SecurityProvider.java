/*
 * Keeps license state and a print counter in one encrypted preferences store that the whole
 * process shares. getEncryptedPrefs builds that store once, under a class lock, and every accessor
 * goes through it. If building fails, createEncryptedPrefs wipes the backing file and the master
 * key entry, then tries once more. Each accessor catches every exception and falls back to false,
 * an empty string or zero, so callers never see a failure and cannot tell a missing value from a
 * store that would not open. Writes use apply(), so they reach disk asynchronously.
 */
package com.zalrania.packingstationprintapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;

/**
 * Security-sensitive storage:
 *  - Lazy-singleton EncryptedSharedPreferences (AES256-GCM master key)
 *  - storeLicenseDetails — stores email, site, expiry, and raw license key
 *  - Public key constant (PUBLIC_KEY)
 */
public class SecurityProvider {

    private static final String TAG = "HLM_Security";
    /**
     * Volatile so that a thread which skips the lock in getEncryptedPrefs still sees a fully built
     * instance. It stays null while creation keeps failing, so every later call tries again.
     */
    private static volatile SharedPreferences sPrefs;

    // ── Contract / credential constants ──

    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxvvCktKRdJWwo3fPBrYlji+eEwtthh6xWd+w9kqaS+q2jzZ2tkZ8tMmgiDZ1PXAEkAwnn6pr/RjMOhbCcwz6muBNbLDisyapOVglfzM711pe7B0HFthp/VCrKt+/jXnsmLw5j2O6oItCN+ImwtRUhnm7/7lky3M2ub40peJqFl0j4lRIcr/m14gZqVVqc+E1w2XW5WUcsrwi5TYdClT0szKctiK7OD1aLRNBJoeS3T7LM2e4HK8I/nVPTVagLwoIDjhrbjk+D8Cn5mEcljb+poGeUNt5aZ5NC9NlUe44BLbPALDePljZ+AjnV3K29Log8wG/og8SNr3FUp2hNIPfTQIDAQAB";

    public String getPublicKey() {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxvvCktKRdJWwo3fPBrYlji+eEwtthh6xWd+w9kqaS+q2jzZ2tkZ8tMmgiDZ1PXAEkAwnn6pr/RjMOhbCcwz6muBNbLDisyapOVglfzM711pe7B0HFthp/VCrKt+/jXnsmLw5j2O6oItCN+ImwtRUhnm7/7lky3M2ub40peJqFl0j4lRIcr/m14gZqVVqc+E1w2XW5WUcsrwi5TYdClT0szKctiK7OD1aLRNBJoeS3T7LM2e4HK8I/nVPTVagLwoIDjhrbjk+D8Cn5mEcljb+poGeUNt5aZ5NC9NlUe44BLbPALDePljZ+AjnV3K29Log8wG/og8SNr3FUp2hNIPfTQIDAQAB";
    }

    /** Returns the lazy-initialized EncryptedSharedPreferences singleton. */
    public static SharedPreferences getEncryptedPrefs(Context context) throws GeneralSecurityException, IOException {
        // Double-checked locking: the first test keeps the common path lock-free, and the second
        // test inside the lock stops two threads that both saw null from each building a store. If
        // createEncryptedPrefs throws, the exception leaves this method and sPrefs stays null.
        if (sPrefs == null) {
            synchronized (SecurityProvider.class) {
                if (sPrefs == null) {
                    // The application context is used so that the process-wide singleton does not
                    // keep a passed-in Activity alive.
                    sPrefs = createEncryptedPrefs(context.getApplicationContext());
                }
            }
        }
        return sPrefs;
    }

    private static final String PREFS_FILE = "secure_prefs";

    /**
     * Builds an AES-256-GCM master key in the Android Keystore and opens the store with
     * AES-256-SIV for key names and AES-256-GCM for values. Any exception on this first attempt
     * leads to one wipe-and-retry, and an exception from the retry reaches the caller.
     */
    private static SharedPreferences createEncryptedPrefs(Context context)
            throws GeneralSecurityException, IOException {
        try {
            Log.d(TAG, "Creating EncryptedSharedPreferences");
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    context,
                    PREFS_FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            Log.d(TAG, "EncryptedSharedPreferences created OK");
            return prefs;
        } catch (Exception e) {
            Log.w(TAG, "EncryptedSharedPreferences init failed — clearing stale state and retrying", e);

            // Step 1: clear in-memory + on-disk prefs
            try {
                // EncryptedSharedPreferences keeps its data in an ordinary preferences file of
                // this same name, so clearing it drops all license data and the print count.
                // commit() writes synchronously, so the file is empty before the retry, and a
                // failure here is only logged.
                context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                        .edit().clear().commit();
                Log.w(TAG, "Cleared stale SharedPreferences in-memory cache and disk");
            } catch (Exception clearEx) {
                Log.w(TAG, "Could not clear SharedPreferences", clearEx);
            }

            // Step 2: delete the stale Keystore entry so a fresh master key is generated
            try {
                // The alias matches the default one MasterKey.Builder uses, so deleting it makes
                // the next build() generate a new key. ks.load(null) must run before the keystore
                // can be queried.
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                String alias = "_androidx_security_master_key_";
                if (ks.containsAlias(alias)) {
                    ks.deleteEntry(alias);
                    Log.w(TAG, "Deleted stale Android Keystore entry: " + alias);
                }
            } catch (Exception ksEx) {
                Log.w(TAG, "Could not delete Keystore entry", ksEx);
            }

            // Step 3: fresh retry with clean state
            Log.d(TAG, "Retrying EncryptedSharedPreferences creation with clean state");
            // Same parameters as the first attempt, and nothing here catches a failure, so it ends
            // up in the calling accessor's catch block.
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    context,
                    PREFS_FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            Log.d(TAG, "EncryptedSharedPreferences recreated OK after clean wipe");
            return prefs;
        }
    }

    // ── License state ──

    private static final String KEY_PREMIUM        = "is_premium";
    private static final String KEY_LICENSE_EMAIL  = "license_email";
    private static final String KEY_LICENSE_SITE   = "license_site";
    private static final String KEY_LICENSE_KEY    = "license_key_stored";
    private static final String KEY_LICENSE_EXPIRY = "license_expiry";
    private static final String KEY_PRINT_COUNT    = "print_count";

    /**
     * A missing key and a store that cannot be opened both read as false, so the app then behaves
     * as non-premium.
     */
    public static boolean isPremium(Context context) {
        try {
            boolean result = getEncryptedPrefs(context).getBoolean(KEY_PREMIUM, false);
            Log.d(TAG, "isPremium=" + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "isPremium failed", e);
            return false;
        }
    }

    public static void setPremium(Context context, boolean premium) {
        try {
            Log.d(TAG, "setPremium=" + premium);
            getEncryptedPrefs(context).edit()
                    .putBoolean(KEY_PREMIUM, premium)
                    .apply();
            Log.d(TAG, "setPremium apply() done");
        } catch (Exception e) {
            Log.e(TAG, "setPremium failed", e);
        }
    }

    /**
     * Stores license details received from an activation response.
     * The email is stored lower-cased and trimmed.
     */
    public static void storeLicenseDetails(Context context, String email, String site,
                                           String expiresAt, String licenseKey) {
        try {
            Log.d(TAG, "storeLicenseDetails email=" + email + " expiry=" + expiresAt);
            // A null email throws NullPointerException inside the try, which is logged, and none
            // of the four values is written. Locale.ROOT keeps case folding independent of the
            // device language; site, expiry and key are stored as given.
            getEncryptedPrefs(context).edit()
                    .putString(KEY_LICENSE_EMAIL,   email.toLowerCase(Locale.ROOT).trim())
                    .putString(KEY_LICENSE_SITE,    site)
                    .putString(KEY_LICENSE_EXPIRY,  expiresAt)
                    .putString(KEY_LICENSE_KEY,     licenseKey)
                    .apply();
            Log.d(TAG, "storeLicenseDetails apply() done");
        } catch (Exception e) {
            Log.e(TAG, "storeLicenseDetails failed", e);
        }
    }

    /**
     * Each of these four getters returns "" both when nothing is stored and when the store cannot
     * be opened.
     */
    public static String getLicenseEmail(Context context) {
        try { return getEncryptedPrefs(context).getString(KEY_LICENSE_EMAIL, ""); }
        catch (Exception e) { Log.e(TAG, "getLicenseEmail failed", e); return ""; }
    }

    public static String getLicenseSite(Context context) {
        try { return getEncryptedPrefs(context).getString(KEY_LICENSE_SITE, ""); }
        catch (Exception e) { Log.e(TAG, "getLicenseSite failed", e); return ""; }
    }

    public static String getLicenseExpiry(Context context) {
        try { return getEncryptedPrefs(context).getString(KEY_LICENSE_EXPIRY, ""); }
        catch (Exception e) { Log.e(TAG, "getLicenseExpiry failed", e); return ""; }
    }

    public static String getLicenseKey(Context context) {
        try { return getEncryptedPrefs(context).getString(KEY_LICENSE_KEY, ""); }
        catch (Exception e) { Log.e(TAG, "getLicenseKey failed", e); return ""; }
    }

    public static void clearLicense(Context context) {
        try {
            // Premium is written as false rather than removed, and the print count is left as it
            // is.
            getEncryptedPrefs(context).edit()
                    .putBoolean(KEY_PREMIUM, false)
                    .remove(KEY_LICENSE_EMAIL)
                    .remove(KEY_LICENSE_SITE)
                    .remove(KEY_LICENSE_EXPIRY)
                    .remove(KEY_LICENSE_KEY)
                    .apply();
        } catch (Exception e) { Log.e(TAG, "clearLicense failed", e); }
    }

    // ── Print count ──

    public static int getPrintCount(Context context) {
        try { return getEncryptedPrefs(context).getInt(KEY_PRINT_COUNT, 0); }
        catch (Exception e) { Log.e(TAG, "getPrintCount failed", e); return 0; }
    }

    /**
     * Reads the current count, 0 when absent, and writes count + 1, so 5 becomes 6. If the store
     * cannot be opened, the count is unchanged.
     */
    public static void incrementPrintCount(Context context) {
        try {
            SharedPreferences prefs = getEncryptedPrefs(context);
            int count = prefs.getInt(KEY_PRINT_COUNT, 0);
            prefs.edit().putInt(KEY_PRINT_COUNT, count + 1).apply();
        } catch (Exception e) { Log.e(TAG, "incrementPrintCount failed", e); }
    }
}
