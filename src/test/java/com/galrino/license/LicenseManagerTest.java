/*
 * Tests the singleton LicenseManager and the static LicenseChecker against in-memory ListSource
 * sources filled with licenses from Licenses.license. Every test uses the one shared instance, so
 * reset calls reinit after each test; the end of expiryAndTypeAreTakenAcrossSources shows that
 * reinit drops the sources, the storage and the default product. The tests cover registering
 * sources, feature lookups that combine several sources, int and date values, per-product listing,
 * storing with replacement, and how expiry and license type are resolved across sources.
 */
package com.galrino.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.galrino.license.Licenses.ListSource;

/**
 * 通过调用方提供的许可证源检查LicenseManager与LicenseChecker
 */
class LicenseManagerTest {

    /**
     * getInstance hands back the shared manager, so without reset any source added here would
     * still be visible in the next test.
     */
    private final LicenseManager manager = LicenseManager.getInstance();
    private final Product core = new Product("core", 1, 0);

    @AfterEach
    void reset() {
        manager.reinit();
    }

    @Test
    void sourcesAreAddedOnceAndRemoved() {
        ListSource first = new ListSource("first");
        ListSource unnamed = new ListSource(null);
        assertTrue(manager.addLicenseSource(first));
        // Adding a source that is already registered returns false and registers nothing.
        assertFalse(manager.addLicenseSource(first));
        manager.addLicenseSource(unnamed);
        // The source with a null description is registered but left out of getSourcesDescriptions.
        assertEquals(Collections.singletonList("first"), manager.getSourcesDescriptions());
        assertTrue(manager.removeLicenseSource(first));
        assertFalse(manager.removeLicenseSource(first));
    }

    @Test
    void isLicensedOrsSourcesOrReadsTheMostRecentLicense() throws Exception {
        LicenseInfo old = Licenses.license("old", LicenseType.COMMERCIAL, null, 1, "core 1 0 export=true");
        LicenseInfo recent = Licenses.license("new", LicenseType.COMMERCIAL, null, 2, "core 1 0 export=false");
        LicenseInfo expired = Licenses.license("exp", LicenseType.COMMERCIAL, Licenses.PAST, 3, "core 1 0 export=true");
        manager.addLicenseSource(new ListSource("a", old));
        manager.addLicenseSource(new ListSource("b", recent, expired));
        // Without the third argument, one "true" from any source is enough: old in source a says
        // true even though the more recent license says false.
        assertTrue(manager.isLicensed(core, "export"));
        // With the third argument true, only the most recent license is read. That is recent
        // (timestamp 2), because expired has timestamp 3 but is past its expiration date, as the
        // next line confirms.
        assertFalse(manager.isLicensed(core, "export", true));
        assertSame(recent, manager.getMostRecentLicense(core));
        assertFalse(manager.isLicensed(core, "missing"));
        // A null product stands for the default product; none is set yet, so the call is false,
        // and after setDefaultProduct(core) the same call is true.
        assertFalse(manager.isLicensed(null, "export"));
        manager.setDefaultProduct(core);
        assertTrue(manager.isLicensed(null, "export"));
    }

    @Test
    void intAndDateValuesAreCombinedAcrossSources() throws Exception {
        manager.addLicenseSource(new ListSource("a", Licenses.license("a", LicenseType.COMMERCIAL, null, 1,
                "core 1 0 users=5 until=2027-01-31 bad=x")));
        manager.addLicenseSource(new ListSource("b", Licenses.license("b", LicenseType.COMMERCIAL, null, 2,
                "core 1 0 users=3 until=2026-12-01 bad=2026-02-30")));
        // Values come back one per license in source order: source a gives 5, source b gives 3.
        assertArrayEquals(new int[] { 5, 3 }, manager.getLicensedValueInt(core, "users"));
        assertEquals(3, manager.getLicensedValueIntMin(core, "users"));
        assertEquals(5, manager.getLicensedValueIntMax(core, "users"));
        // Neither "x" nor the date in b parses as an int, so the array is null and min and max
        // fall back to Integer.MAX_VALUE and Integer.MIN_VALUE.
        assertNull(manager.getLicensedValueInt(core, "bad"));
        assertEquals(Integer.MAX_VALUE, manager.getLicensedValueIntMin(core, "bad"));
        assertEquals(Integer.MIN_VALUE, manager.getLicensedValueIntMax(core, "bad"));

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        assertArrayEquals(new Object[] { format.parse("2027-01-31"), format.parse("2026-12-01") },
                manager.getLicensedValueDate(core, "until"));
        // Neither "x" nor the impossible day in b is taken as a date, so the result is null, the
        // same as for a key that no license holds.
        assertNull(manager.getLicensedValueDate(core, "bad"));
        assertNull(manager.getLicensedValueDate(core, "missing"));
    }

    @Test
    void licensesAreListedPerProduct() throws Exception {
        LicenseInfo both = Licenses.license("both", LicenseType.COMMERCIAL, null, 1, "core 2 0", "addon 1 0");
        LicenseInfo addon = Licenses.license("addon", LicenseType.COMMERCIAL, null, 2, "addon 1 0");
        manager.addLicenseSource(new ListSource("a", both, addon));
        // The "core 2 0" entry also covers core 1.0, while addon lists only addon; for addon, both
        // licenses match and come back in source order.
        assertEquals(Collections.singletonList(both), manager.getLicenses(core));
        assertEquals(Arrays.asList(both, addon), manager.getLicenses(new Product("addon", 1, 0)));
        assertEquals(2, manager.getLicenses(null).size());
    }

    @Test
    void storingRemovesReplacedLicenses() throws Exception {
        // With no storage set, storeLicense throws NullPointerException.
        assertThrows(NullPointerException.class, () -> manager.storeLicense(
                Licenses.license("x", LicenseType.COMMERCIAL, null, 1, "core 1 0"), false));
        LicenseInfo expired = Licenses.license("old", LicenseType.EVALUATION, Licenses.PAST, 1, "core 1 0");
        LicenseInfo other = Licenses.license("other", LicenseType.EVALUATION, Licenses.FUTURE, 1, "addon 1 0");
        ListSource source = new ListSource("a", expired, other);
        manager.addLicenseSource(source);
        manager.setLicenseStorage(source);
        LicenseInfo renewal = Licenses.license("renewal", LicenseType.COMMERCIAL, null, 2, "core 1 0");
        // Storing the renewal drops the expired core license that it replaces, keeps other because
        // it is for addon, and appends renewal at the end.
        assertTrue(manager.storeLicense(renewal, false));
        assertEquals(Arrays.asList(other, renewal), source.licenses);
        // The test expects false for a license on product x, which replaces nothing held.
        assertFalse(manager.storeLicense(Licenses.license("more", LicenseType.COMMERCIAL, null, 3, "x 1 0"), false));

        assertTrue(manager.removeLicense("other"));
        assertFalse(manager.removeLicense("other"));
    }

    @Test
    void expiryAndTypeAreTakenAcrossSources() throws Exception {
        // With no sources at all, the product counts as expired.
        assertTrue(manager.isExpired(core));
        manager.addLicenseSource(new ListSource("a",
                Licenses.license("a", LicenseType.COMMERCIAL, Licenses.PAST, 1, "core 1 0")));
        assertTrue(manager.isExpired(core));
        manager.addLicenseSource(new ListSource("b",
                Licenses.license("b", LicenseType.EVALUATION, Licenses.FUTURE, 1, "core 1 0", "addon 1 0")));
        // One compatible license that is not expired, in any source, is enough to make the product
        // count as not expired.
        assertFalse(manager.isExpired(core));
        // The test expects COMMERCIAL from source a to win over EVALUATION from source b, although
        // a's license is expired.
        assertEquals(LicenseType.COMMERCIAL, manager.getLicenseType(core));
        assertTrue(manager.isCommercial("core", 1, 0));
        assertTrue(manager.isEvaluation("addon", 1, 0));
        assertFalse(manager.isCommunity("addon", 1, 0));
        assertNull(manager.getLicenseType(new Product("none", 1, 0)));

        manager.setDefaultProduct(core);
        manager.setLicenseStorage(new ListSource("storage"));
        // reinit drops everything set above, so the null-product lookup and storing both behave as
        // on a fresh manager.
        manager.reinit();
        assertTrue(manager.getSourcesDescriptions().isEmpty());
        assertFalse(manager.isLicensed(null, "export"));
        assertThrows(NullPointerException.class, () -> manager.storeLicense(null, false));
    }

    @Test
    void checkerAsksTheSharedManager() throws Exception {
        manager.addLicenseSource(new ListSource("a",
                Licenses.license("a", LicenseType.COMMUNITY, null, 1, "core 2 0 export=true"),
                Licenses.license("b", LicenseType.EVALUATION, null, 1, "trial 1 0")));
        // A license for core 2.0 covers 1.5 but not 3.0.
        assertTrue(LicenseChecker.isLicensed("core", 1, 5, "export"));
        assertFalse(LicenseChecker.isLicensed("core", 3, 0, "export"));
        assertTrue(LicenseChecker.isCommunity("core", 2, 0));
        assertTrue(LicenseChecker.isEvaluation("trial", 1, 0));
        assertFalse(LicenseChecker.isEvaluation("core", 2, 0));
    }
}
