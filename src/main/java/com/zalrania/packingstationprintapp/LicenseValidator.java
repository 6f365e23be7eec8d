/*
 * Checks an RSA license key against a licensee email and a site URL, then classifies it by the
 * expiry date carried in the key. verify normalizes the site, splits the key into an encoded date
 * and a signature, rebuilds the signed text from email, site and date, and checks it with
 * SHA256withRSA against the given public key. Any blank input, bad format or failed check gives
 * INVALID with no date or site. A verified key is VALID through its expiry day, GRACE_PERIOD for
 * the following fourteen days, then EXPIRED. All members are static and hold no state.
 */
package com.zalrania.packingstationprintapp;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * RSA license key validation using Android's built-in Java Security.
 *
 * Payload signed by publisher = "<lowercaseEmail>|<normalizedSite>|<YYYY-MM-DD>"
 * Key format = "<base64(expiryDate)>.<base64(signature)>"
 */
public class LicenseValidator {

    /**
     * Number of days after the expiry day that still count as GRACE_PERIOD.
     */
    public static final int GRACE_PERIOD_DAYS = 14;

    public enum LicenseStatus {
        VALID,
        GRACE_PERIOD,
        EXPIRED,
        INVALID
    }

    // ── Key parsing ────────────────────────────────────────────────────────

    /** Splits the key at the first "." into [expiryDate, signatureBase64]. */
    private static String[] parseKey(String licenseKey) {
        if (licenseKey == null) return null;
        String trimmed = licenseKey.trim();
        int dot = trimmed.indexOf('.');
        // Rejects a missing, leading or trailing dot, so both parts are non-empty; any later dots
        // stay in the signature part.
        if (dot < 0 || dot == 0 || dot == trimmed.length() - 1) return null;
        try {
            // A bad Base64 first part throws and is caught below, giving null.
            String expiryDate = new String(
                    android.util.Base64.decode(trimmed.substring(0, dot), android.util.Base64.DEFAULT),
                    StandardCharsets.UTF_8);
            // Only the shape is checked here; real calendar validity is tested later by the strict
            // parse in verify.
            if (!expiryDate.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
            return new String[]{ expiryDate, trimmed.substring(dot + 1) };
        } catch (Exception e) {
            return null;
        }
    }

    // ── Payload ────────────────────────────────────────────────────────────

    private static String buildPayload(String email, String normalizedSite, String expiryDate) {
        return email.toLowerCase(java.util.Locale.ROOT).trim()
                + "|" + normalizedSite
                + "|" + expiryDate;
    }

    // ── Site normalization ─────────────────────────────────────────────────

    public static String normalizeSiteIdentity(String rawUrl) {
        // An empty result marks the URL as unusable, and verify treats it as INVALID.
        if (rawUrl == null) return "";
        String trimmed = rawUrl.trim();
        if (trimmed.isEmpty()) return "";
        String candidate = trimmed.matches("(?i)^https?://.*") ? trimmed : "https://" + trimmed;
        try {
            URI u = new URI(candidate);
            String scheme = u.getScheme() == null ? "https" : u.getScheme().toLowerCase(java.util.Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) return "";
            String host = u.getHost();
            if (host == null || host.trim().isEmpty()) return "";
            // The host is lower-cased, and one trailing dot is removed.
            host = host.toLowerCase(java.util.Locale.ROOT).replaceAll("\\.$", "");
            int port = u.getPort();
            // getPort is -1 when no port is given; the default ports 80 for http and 443 for https
            // are also dropped.
            String portSuffix = (port > 0 &&
                    !(scheme.equals("http") && port == 80) &&
                    !(scheme.equals("https") && port == 443))
                    ? ":" + port : "";
            String path = u.getPath() == null ? "" : u.getPath();
            // Repeated slashes collapse to one, and trailing slashes are removed.
            path = path.replaceAll("/+", "/");
            while (path.endsWith("/") && !path.isEmpty()) {
                path = path.substring(0, path.length() - 1);
            }
            // Strip known endpoint path suffixes
            String[] strips = {"/packing-station-order-feed", "/packing-station-login"};
            String lPath = path.toLowerCase(java.util.Locale.ROOT);
            for (String s : strips) {
                if (lPath.endsWith(s)) {
                    path = path.substring(0, path.length() - s.length());
                    while (path.endsWith("/") && !path.isEmpty()) {
                        path = path.substring(0, path.length() - 1);
                    }
                    break;
                }
            }
            return host + portSuffix + path.toLowerCase(java.util.Locale.ROOT);
        } catch (Exception e) {
            return "";
        }
    }

    // ── Result type ────────────────────────────────────────────────────────

    public static class Result {
        public final LicenseStatus status;
        /**
         * expiryDate and siteIdentity are null only for INVALID; the other three statuses carry
         * both.
         */
        public final String expiryDate;   // null if invalid
        public final String siteIdentity; // normalized site if verified

        Result(LicenseStatus status, String expiryDate, String siteIdentity) {
            this.status       = status;
            this.expiryDate   = expiryDate;
            this.siteIdentity = siteIdentity;
        }
    }

    // ── Main verify ────────────────────────────────────────────────────────

    /**
     * Verify a license key.
     * @param licenseKey  Full key string (expiryBase64.sigBase64)
     * @param email       The licensee email
     * @param siteUrl     Raw site URL (will be normalized internally)
     * @param pubKeyPem   DER public key encoded as Base64
     */
    public static Result verify(String licenseKey, String email, String siteUrl, String pubKeyPem) {
        // Normalized first, so a URL that normalizes to empty fails the blank-input guard.
        String normalizedSite = normalizeSiteIdentity(siteUrl);
        if (licenseKey == null || licenseKey.trim().isEmpty() ||
            email == null || email.trim().isEmpty() ||
            normalizedSite.isEmpty() ||
            pubKeyPem == null || pubKeyPem.trim().isEmpty()) {
            return new Result(LicenseStatus.INVALID, null, null);
        }

        String[] parts = parseKey(licenseKey);
        if (parts == null) return new Result(LicenseStatus.INVALID, null, null);

        String expiryDate   = parts[0];
        String signatureB64 = parts[1];

        try {
            // Load RSA public key from Base64 DER bytes
            byte[] derBytes = android.util.Base64.decode(pubKeyPem, android.util.Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(derBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(spec);

            // Verify SHA256withRSA signature
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            // The signed text uses the normalized site, so URL variants that normalize alike match
            // the same key.
            sig.update(buildPayload(email, normalizedSite, expiryDate).getBytes(StandardCharsets.UTF_8));

            byte[] sigBytes = android.util.Base64.decode(signatureB64, android.util.Base64.DEFAULT);
            // A false result, or any exception from a bad key or bad signature Base64, gives
            // INVALID.
            if (!sig.verify(sigBytes)) {
                return new Result(LicenseStatus.INVALID, null, null);
            }
        } catch (Exception e) {
            return new Result(LicenseStatus.INVALID, null, null);
        }

        // Compare expiry date against today, allowing a grace period after expiry
        try {
            // Strict parsing rejects impossible dates such as a 30th of February, giving INVALID
            // even after the signature matched.
            Date expiry    = parseIsoDate(expiryDate);
            Date today     = startOfToday();
            Date graceDate = addDays(expiry, GRACE_PERIOD_DAYS);

            // Both dates are local midnights. For expiry day D, day D is VALID, D+1 to D+14 are
            // GRACE_PERIOD, and D+15 or later is EXPIRED.
            if (!today.after(expiry)) {
                return new Result(LicenseStatus.VALID, expiryDate, normalizedSite);
            }
            if (!today.after(graceDate)) {
                return new Result(LicenseStatus.GRACE_PERIOD, expiryDate, normalizedSite);
            }
            return new Result(LicenseStatus.EXPIRED, expiryDate, normalizedSite);
        } catch (ParseException e) {
            return new Result(LicenseStatus.INVALID, null, null);
        }
    }

    // ── Date helpers ───────────────────────────────────────────────────────

    private static Date parseIsoDate(String datePart) throws ParseException {
        // SimpleDateFormat is not thread-safe, so a new one per call lets these static methods run
        // from any thread.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        f.setLenient(false);
        return f.parse(datePart);
    }

    private static Date startOfToday() {
        // Uses the default time zone, the same one parseIsoDate uses, so both sides of the
        // comparison are local midnights.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE,      0);
        c.set(Calendar.SECOND,      0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date addDays(Date base, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(base);
        // Calendar arithmetic rolls over month and year ends.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** Returns the expiry date string stored in the license key, or null if unparseable. */
    public static String getExpiryDate(String licenseKey) {
        // Reads the date without checking the signature, and the date is only shape-checked.
        String[] parts = parseKey(licenseKey);
        return parts != null ? parts[0] : null;
    }
}
