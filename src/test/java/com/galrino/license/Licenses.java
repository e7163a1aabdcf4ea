/*
 * Builds LicenseInfo objects for tests without signing them: license serializes the fields with
 * ObjectOutputStream in the order LicenseParser.parseLicenseInfo reads them, then lets that method
 * decode the bytes. ListSource keeps licenses in a plain list and implements both LicenseSource
 * and LicenseStorage. Tests can therefore register it with LicenseManager as a source and as
 * storage, and read its licenses field directly to see what storing changed.
 */
package com.galrino.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 测试用license：按LicenseParser.parseLicenseInfo读取的顺序写出数据并由它解码，
 * 以及调用方应用自己提供的许可证源和存储
 */
final class Licenses {

    /**
     * PAST and FUTURE lie one day (86,400,000 ms) before and after the moment this class is
     * loaded.
     */
    static final Date PAST = new Date(System.currentTimeMillis() - 86400000L);
    static final Date FUTURE = new Date(System.currentTimeMillis() + 86400000L);
    /** 格式正确但未签名的license文本：300个字节 */
    static final String ARMORED = "----- BEGIN LICENSE -----\n" + new String(new char[400]).replace('\0', 'A')
            + "\n----- END LICENSE -----\n";

    /**
     * 每个产品写作 "id major minor key=value ..."
     */
    static LicenseInfo license(String licenseNo, LicenseType type, Date expiration, long timestamp,
            String... products) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        List<String> devices = new ArrayList<String>(Arrays.asList("00-1A-2B-3C-4D-5E"));
        // Fixed fields, in order: customer, person, license number, vendor, expiration, validFrom
        // as the epoch, a null upgrade date, note, type, IP address and a one-entry device list.
        for (Object value : new Object[] { "ACME", "Li Lei", licenseNo, "Galrino", expiration, new Date(0),
                null, "note", type, "127.0.0.1", devices }) {
            out.writeObject(value);
        }
        // One property pair, seats=5, follows; then come the generation timestamp, a null, and the
        // product count.
        writeInt(out, 1);
        out.writeObject("seats");
        out.writeObject("5");
        out.writeLong(timestamp);
        out.writeObject(null);
        writeInt(out, products.length);
        for (String product : products) {
            // For example, "core 2 1 export=true users=10" writes the id core, the name "core
            // name", 2, 1, a feature count of 5 - 3 = 2, and then each key and its value.
            String[] parts = product.split(" ");
            out.writeObject(parts[0]);
            out.writeObject(parts[0] + " name");
            writeInt(out, Integer.parseInt(parts[1]));
            writeInt(out, Integer.parseInt(parts[2]));
            writeInt(out, parts.length - 3);
            for (int i = 3; i < parts.length; i++) {
                String[] feature = parts[i].split("=");
                out.writeObject(feature[0]);
                out.writeObject(feature[1]);
            }
        }
        // Closing flushes the stream's buffer, so toByteArray holds the complete data.
        out.close();
        LicenseInfo info = new LicenseInfo();
        LicenseParser.parseLicenseInfo(info, bytes.toByteArray());
        return info;
    }

    // each primitive value is followed by an object that the reader discards
    private static void writeInt(ObjectOutputStream out, int value) throws IOException {
        out.writeInt(value);
        out.writeObject(null);
    }

    /**
     * 调用方应用的许可证源：内存中的license列表，同时作为存储
     */
    static class ListSource implements LicenseSource, LicenseStorage {

        final List<LicenseInfo> licenses = new ArrayList<LicenseInfo>();
        private final String description;

        ListSource(String description, LicenseInfo... licenses) {
            this.description = description;
            this.licenses.addAll(Arrays.asList(licenses));
        }

        public String[] getLicensedValue(Product product, String key) {
            List<String> values = new ArrayList<String>();
            for (LicenseInfo license : licenses) {
                // Expired licenses add no value; the result is null rather than an empty array
                // when no license gives one.
                String value = license.isExpired() ? null : license.getLicensedValue(product, key);
                if (value != null) {
                    values.add(value);
                }
            }
            return values.isEmpty() ? null : values.toArray(new String[0]);
        }

        public List<LicenseInfo> getAllLicenses() {
            return licenses;
        }

        public String getLicenseKey(String licenseNo) {
            return null;
        }

        public String getDescription() {
            return description;
        }

        public boolean removeLicense(String licenseNo) {
            return licenses.removeIf(license -> license.getLicenseNo().equals(licenseNo));
        }

        public boolean isExpired(Product product) {
            // True when no compatible license is still active, which includes an empty list.
            return licenses.stream().noneMatch(license -> license.isCompatibleWithProduct(product) && !license.isExpired());
        }

        public LicenseType getLicenseType(Product product) {
            // Takes the highest type among compatible licenses, whether or not they are expired,
            // and null if none match.
            return licenses.stream().filter(license -> license.isCompatibleWithProduct(product))
                    .map(LicenseInfo::getLicenseType).max(LicenseType::compareTo).orElse(null);
        }

        public LicenseInfo storeLicense(LicenseInfo licenseInfo, boolean overwrite) {
            // Appends without looking at overwrite or at duplicates.
            licenses.add(licenseInfo);
            return licenseInfo;
        }
    }
}
