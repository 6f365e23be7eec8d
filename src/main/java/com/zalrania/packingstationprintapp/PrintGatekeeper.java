/*
 * Decides whether a print may go ahead, combining a stored license with a free-print counter held
 * by SecurityProvider. checkPrint re-verifies any stored premium license against the current site
 * URL on every call; an expired or invalid one is cleared and the trial rules apply instead. Trial
 * users get 100 prints, with a warning once 90 are used, and the count only advances when
 * recordPrint is called after a job. activateLicense verifies a new key and stores its details
 * only on success.
 */
package com.zalrania.packingstationprintapp;

import android.content.Context;
import android.content.SharedPreferences;

public class PrintGatekeeper {

    public enum PrintStatus {
        ALLOWED,          // Premium, fully licensed
        ALLOWED_GRACE,    // Premium, grace period active
        ALLOWED_TRIAL,    // Trial mode, prints remaining
        TRIAL_WARNING,    // Trial mode, 10 or fewer remaining
        BLOCKED           // Trial exhausted, no premium
    }

    private static final int FREE_LIMIT = 100;
    /**
     * For example, with a count of 95 checkPrint gives TRIAL_WARNING and getRemainingPrints gives
     * 5; at 100 or more it gives BLOCKED.
     */
    private static final int WARNING_THRESHOLD = 90;

    public static PrintStatus checkPrint(Context context) {
        // Because the license is rechecked on each print, changing the saved site URL stops a
        // license bound to another site right away.
        if (SecurityProvider.isPremium(context)) {
            LicenseValidator.LicenseStatus status = recheckStoredLicense(context);
            switch (status) {
                case VALID:       return PrintStatus.ALLOWED;
                case GRACE_PERIOD: return PrintStatus.ALLOWED_GRACE;
                // Expired and invalid licenses are both cleared, and the code falls through to the
                // trial counter below.
                case EXPIRED:
                    SecurityProvider.clearLicense(context);
                    break;
                case INVALID:
                    SecurityProvider.clearLicense(context);
                    break;
                // Any other status keeps the stored license, but this print is still judged by the
                // trial counter.
                default:
                    break;
            }
        }

        int count = SecurityProvider.getPrintCount(context);
        if (count >= FREE_LIMIT) {
            return PrintStatus.BLOCKED;
        } else if (count >= WARNING_THRESHOLD) {
            return PrintStatus.TRIAL_WARNING;
        } else {
            return PrintStatus.ALLOWED_TRIAL;
        }
    }

    /**
     * Returns INVALID without calling the verifier when any stored field is blank or the saved
     * site no longer matches the site the license was bound to; otherwise returns the verifier's
     * status for the stored key and email.
     */
    private static LicenseValidator.LicenseStatus recheckStoredLicense(Context context) {
        String key = SecurityProvider.getLicenseKey(context);
        String email = SecurityProvider.getLicenseEmail(context);
        SharedPreferences prefs = context.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE);
        String storeUrl = prefs.getString("base_url", "");
        String currentSite = LicenseValidator.normalizeSiteIdentity(storeUrl);
        String boundSite = SecurityProvider.getLicenseSite(context);
        if (key.isEmpty() || email.isEmpty() || currentSite.isEmpty() || boundSite.isEmpty()) {
            return LicenseValidator.LicenseStatus.INVALID;
        }
        if (!boundSite.equals(currentSite)) {
            return LicenseValidator.LicenseStatus.INVALID;
        }

        SecurityProvider sp = new SecurityProvider();
        LicenseValidator.Result result = LicenseValidator.verify(key, email, storeUrl, sp.getPublicKey());
        return result.status;
    }

    public static void recordPrint(Context context) {
        // Premium prints are never counted against the trial.
        if (!SecurityProvider.isPremium(context)) {
            SecurityProvider.incrementPrintCount(context);
        }
    }

    public static int getRemainingPrints(Context context) {
        // -1 stands for unlimited; trial results are clamped at zero so a count above 100 never
        // shows negative.
        if (SecurityProvider.isPremium(context)) return -1;
        return Math.max(0, FREE_LIMIT - SecurityProvider.getPrintCount(context));
    }

    public static String getLicenseExpiry(Context context) {
        return SecurityProvider.getLicenseExpiry(context);
    }

    public static String getLicenseEmail(Context context) {
        return SecurityProvider.getLicenseEmail(context);
    }

    /** Called after user enters a license key. Returns the validation result. */
    public static LicenseValidator.Result activateLicense(Context context, String key,
                                                          String buyerEmail, String storeUrl) {
        SecurityProvider sp = new SecurityProvider();
        LicenseValidator.Result result = LicenseValidator.verify(key, buyerEmail, storeUrl,
                sp.getPublicKey());
        // Only VALID or GRACE_PERIOD marks premium and stores details, including the site identity
        // returned by the verifier that later checks compare against.
        switch (result.status) {
            case VALID:
            case GRACE_PERIOD:
                SecurityProvider.setPremium(context, true);
                SecurityProvider.storeLicenseDetails(context, buyerEmail, result.siteIdentity,
                        result.expiryDate, key);
                break;
            default:
                break;
        }
        return result;
    }
}
