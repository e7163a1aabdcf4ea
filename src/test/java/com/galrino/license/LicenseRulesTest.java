/*
 * Tests the rules on a single LicenseInfo: expiry judged by the expiration date, when a newer
 * license replaces an older one, and which product versions a license covers, including the
 * feature values it gives for them. It also checks that ProductVersion keeps its text and how it
 * compares.
 */
package com.galrino.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * license的过期、替代与版本兼容规则
 */
class LicenseRulesTest {

    @Test
    void expiryFollowsTheExpirationDate() throws Exception {
        assertTrue(Licenses.license("a", LicenseType.COMMERCIAL, Licenses.PAST, 1).isExpired());
        assertFalse(Licenses.license("a", LicenseType.COMMERCIAL, Licenses.FUTURE, 1).isExpired());
        // A license with no expiration date is not expired.
        assertFalse(Licenses.license("a", LicenseType.COMMERCIAL, null, 1).isExpired());
    }

    @Test
    void newerLicenseReplacesSameNumberOrOverlappingProducts() throws Exception {
        LicenseInfo renewal = Licenses.license("new", LicenseType.COMMERCIAL, null, 2, "core 1 0", "addon 1 0");
        // Same license number with a higher timestamp replaces the other license, even though the
        // products (x and y) differ.
        assertTrue(Licenses.license("new", LicenseType.COMMERCIAL, Licenses.FUTURE, 2, "x 1 0")
                .isReplacementOf(Licenses.license("new", LicenseType.COMMERCIAL, Licenses.FUTURE, 1, "y 1 0")));
        // an expired license is replaced on any overlap, an active one only on the same products
        assertTrue(renewal.isReplacementOf(Licenses.license("e", LicenseType.COMMERCIAL, Licenses.PAST, 1, "core 1 0")));
        // An active core-only license is not replaced, because renewal covers core and addon, a
        // different set of products.
        assertFalse(renewal.isReplacementOf(Licenses.license("a", LicenseType.COMMERCIAL, Licenses.FUTURE, 1, "core 1 0")));
        // The same two products listed in the other order still count as the same set.
        assertTrue(renewal.isReplacementOf(
                Licenses.license("a", LicenseType.COMMERCIAL, Licenses.FUTURE, 1, "addon 1 0", "core 1 0")));
        // an older or equally old license, or one without expiration date, is never replaced
        assertFalse(renewal.isReplacementOf(Licenses.license("e", LicenseType.COMMERCIAL, Licenses.PAST, 2, "core 1 0")));
        assertFalse(renewal.isReplacementOf(Licenses.license("e", LicenseType.COMMERCIAL, null, 1, "core 1 0")));
        // A license does not replace itself, since its timestamp is not higher.
        assertFalse(renewal.isReplacementOf(renewal));
    }

    @Test
    void licenseForAVersionCoversThatVersionAndOlderOnes() throws Exception {
        LicenseInfo license = Licenses.license("a", LicenseType.COMMERCIAL, null, 1, "core 2 0 export=true");
        assertTrue(license.isCompatibleWithProduct(new Product("core", 1, 9)));
        assertTrue(license.isCompatibleWithProduct(new Product("core", 2, 0)));
        assertFalse(license.isCompatibleWithProduct(new Product("core", 3, 0)));
        assertFalse(license.isCompatibleWithProduct(new Product("other", 1, 0)));
        // Values follow the same version rule: 1.0 is covered, but 2.1 is above the licensed 2.0,
        // so it gets no value.
        assertEquals("true", license.getLicensedValue(new Product("core", 1, 0), "export"));
        assertNull(license.getLicensedValue(new Product("core", 2, 1), "export"));
        // a product without version matches every version
        assertTrue(license.isCompatibleWithProduct(new Product("core", -1, -1)));

        ProductVersion version = new ProductVersion("1.2.3.beta");
        assertEquals("1.2.3.beta", version.toString());
        // The test expects 1.2.3.beta and 1.2.9 to compare equal, even though their third parts
        // differ.
        assertEquals(0, version.compareTo(new ProductVersion(1, 2, 9)));
    }
}
