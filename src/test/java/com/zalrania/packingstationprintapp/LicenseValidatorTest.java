/*
 * Checks LicenseValidator with licence keys built here: the Base64 expiry date, a dot, then a
 * SHA256withRSA signature over email|site|expiry. The signature is made with a fresh RSA key pair
 * whose public half is passed to verify. The tests cover how site URLs are reduced to an identity,
 * and that a key verifies only for its email, site and date under the matching key. They also
 * cover that malformed keys are rejected and how the status moves from valid through the grace
 * period to expired.
 */
package com.zalrania.packingstationprintapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LicenseValidator's rules, with a key pair that this test makes and passes in as the public key:
 * the app's own key accepts none of these licences.
 */
public class LicenseValidatorTest {

    private static KeyPair testKeys;
    private static String testPublicKey;

    @BeforeClass
    public static void makeKeys() throws Exception {
        // Generated once for the class and shared by every test.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        testKeys = generator.generateKeyPair();
        testPublicKey = Base64.getEncoder().encodeToString(testKeys.getPublic().getEncoded());
    }

    private static String sign(String payload) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(testKeys.getPrivate());
        signature.update(payload.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static String key(String email, String site, String expiry) throws Exception {
        // Only the expiry is readable in the key; email and site are covered by the signature but
        // not carried in it, so verify has to be given them.
        return Base64.getEncoder().encodeToString(expiry.getBytes(StandardCharsets.UTF_8))
                + "." + sign(email + "|" + site + "|" + expiry);
    }

    private static String daysFromToday(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Locale.US keeps the yyyy-MM-dd digits in ASCII whatever the default locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    private static LicenseValidator.LicenseStatus status(String key, String email, String site) {
        return LicenseValidator.verify(key, email, site, testPublicKey).status;
    }

    @Test
    public void siteIdentityIsHostPortAndPathWithoutTheAppEndpoints() {
        // Host and path are lower-cased, and surrounding blanks and trailing slashes are dropped.
        assertEquals("shop.example.com/store", LicenseValidator.normalizeSiteIdentity(" Shop.Example.com/store/ "));
        // Port 80 on http is dropped, repeated slashes collapse, and the trailing
        // packing-station-login segment is removed.
        assertEquals("x.com/a/b", LicenseValidator.normalizeSiteIdentity("http://x.com:80//a//B/packing-station-login/"));
        // Scheme, query and fragment go, and the order-feed endpoint path is removed like the
        // login one.
        assertEquals("x.com", LicenseValidator.normalizeSiteIdentity("https://x.com/packing-station-order-feed?q=1#top"));
        // A non-default port stays, and the trailing dot of the host is dropped.
        assertEquals("x.com:8443", LicenseValidator.normalizeSiteIdentity("https://X.com.:8443"));
        assertEquals("", LicenseValidator.normalizeSiteIdentity("   "));
        assertEquals("", LicenseValidator.normalizeSiteIdentity(null));
    }

    @Test
    public void verifiedKeyIsBoundToEmailAndSite() throws Exception {
        String expiry = daysFromToday(30);
        String key = key("ann@example.com", "shop.example.com/store", expiry);
        // The email is matched after trimming and ignoring case, and the site is given as a full
        // login URL that normalises to the signed identity.
        LicenseValidator.Result result = LicenseValidator.verify(key, " Ann@Example.com ",
                "https://shop.example.com/store/packing-station-login", testPublicKey);
        assertEquals(LicenseValidator.LicenseStatus.VALID, result.status);
        assertEquals(expiry, result.expiryDate);
        assertEquals("shop.example.com/store", result.siteIdentity);
        assertEquals(expiry, LicenseValidator.getExpiryDate(key));

        assertEquals(LicenseValidator.LicenseStatus.INVALID, status(key, "bob@example.com", "shop.example.com/store"));
        assertEquals(LicenseValidator.LicenseStatus.INVALID, status(key, "ann@example.com", "shop.example.com"));
        // Swapping in another date while keeping the signature fails, because the signature covers
        // the expiry.
        String otherDate = Base64.getEncoder().encodeToString(daysFromToday(400).getBytes(StandardCharsets.UTF_8));
        assertEquals(LicenseValidator.LicenseStatus.INVALID,
                status(otherDate + key.substring(key.indexOf('.')), "ann@example.com", "shop.example.com/store"));
        // The same key checked against the app's own public key fails.
        assertEquals(LicenseValidator.LicenseStatus.INVALID, LicenseValidator.verify(key, "ann@example.com",
                "shop.example.com/store", SecurityProvider.PUBLIC_KEY).status);
    }

    @Test
    public void malformedKeysAreInvalid() throws Exception {
        String valid = key("ann@example.com", "x.com", daysFromToday(1));
        String signature = valid.substring(valid.indexOf('.') + 1);
        String impossibleDate = key("ann@example.com", "x.com", "2026-13-40");
        // In order: empty, no dot, an empty expiry part, an expiry with an empty signature, a
        // non-date expiry carrying a signature made for another payload, and a correctly signed
        // but impossible date.
        for (String bad : new String[] {"", "abc", ".abc", valid.substring(0, valid.indexOf('.') + 1),
                Base64.getEncoder().encodeToString("tomorrow".getBytes(StandardCharsets.UTF_8)) + "." + signature,
                impossibleDate}) {
            assertEquals(bad, LicenseValidator.LicenseStatus.INVALID, status(bad, "ann@example.com", "x.com"));
        }
        assertNull(LicenseValidator.getExpiryDate("abc"));
        // getExpiryDate only decodes the date part without checking it, so it returns the
        // impossible date that verify rejects.
        assertEquals("2026-13-40", LicenseValidator.getExpiryDate(impossibleDate));
    }

    @Test
    public void validThroughExpiryDayThenFourteenDaysOfGraceThenExpired() throws Exception {
        // Days are relative to today: expiring today is still valid, 1 to 14 days past is the
        // grace period, and 15 days past is expired.
        String[][] cases = {{"0", "VALID"}, {"-1", "GRACE_PERIOD"}, {"-14", "GRACE_PERIOD"}, {"-15", "EXPIRED"}};
        for (String[] c : cases) {
            String expiry = daysFromToday(Integer.parseInt(c[0]));
            LicenseValidator.Result result = LicenseValidator.verify(
                    key("ann@example.com", "x.com", expiry), "ann@example.com", "x.com", testPublicKey);
            assertEquals(expiry, LicenseValidator.LicenseStatus.valueOf(c[1]), result.status);
            assertEquals(expiry, result.expiryDate);
        }
    }
}
