/*
 * Serves license queries from one license that is parsed from a stream when the object is built.
 * Each query checks that license first. Values and types come back only when the license exists,
 * and only when it is compatible with the given product. Expiry reads true whenever no matching
 * license is present. Listing returns a one-element list, and removal throws.
 */
package com.galrino.license;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

/**
 * 基于单个许可证的许可证源
 *
 */
public class SingleLicenseSource implements LicenseSource {

    private LicenseInfo license = null;
    private String description = null;

    /**
     * Parse errors leave the constructor as IOException or ParseException, so no instance exists
     * after a failed parse.
     */
    public SingleLicenseSource(InputStream is, String desc) throws IOException, ParseException {
        license = LicenseParser.parseLicense(is);
        this.description = desc;
    }

    public String[] getLicensedValue(Product product, String key) {
        if (license == null) {
            return null;
        }
        // An expired license yields no values at all, whatever the product or key.
        if (license.isExpired()) {
            return null;
        }

        // A single value is wrapped in a one-element array to fit the array return type; null
        // means the key is not licensed.
        String value = license.getLicensedValue(product, key);
        if (value != null){
            return new String[]{value};
        } else {
            return null;
        }
    }

    public String getLicenseKey(String licenseNo) {
        if (licenseNo == null) {
            return null;
        }

        if (license == null) {
            return null;
        }

        // The key is returned only for an exactly equal license number.
        if (licenseNo.equals(license.getLicenseNo())) {
            return license.getLicenseKey();
        }
        return null;
    }

    public String getDescription() {
        return description;
    }

    public boolean removeLicense(String licenseNo) {
        throw new UnsupportedOperationException();
    }

    public List<LicenseInfo> getAllLicenses() {
        if (license == null) {
            return null;
        } else {
            // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
            return Arrays.asList(new LicenseInfo[]{license});
        }
    }

    public LicenseType getLicenseType(Product product) {
        if (license == null) {
            return null;
        }
        // A null product asks for the license's own type with no compatibility check; a product
        // without an id gets null.
        if (product == null) {
            return license.getLicenseType();
        }
        if (product.getProductId() == null) {
            return null;
        }

        if (license.isCompatibleWithProduct(product)) {
            return license.getLicenseType();
        }
        return null;
    }

    public boolean isExpired(Product product) {
        if (license == null) {
            return true;
        }

        if (product == null) {
            return license.isExpired();
        }

        // A product the license does not cover is reported as expired, the same answer as for a
        // missing license.
        if (license.isCompatibleWithProduct(product)) {
            return license.isExpired();
        }
        return true;
    }

}
