/*
 * Tests turning license text into a LicenseInfo and laying it out. Text with no license markers
 * fails with a ParseException whose message starts with LR002. The well-formed but unsigned
 * ARMORED text fails with an IOException whose message is LR005. Data written by Licenses.license
 * comes back field by field in the same order. LicenseFormatNormalizer rewraps a long body between
 * dash markers into fixed-width lines and leaves all other text as it is.
 */
package com.galrino.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * license的读取、解码与排版
 */
class LicenseParserTest {

    @Test
    void wrongFormatIsRefusedAndSignedLicenseIsRefusedWithoutKey() {
        ParseException format = assertThrows(ParseException.class,
                () -> LicenseManager.getInstance().parseLicense(stream("no license here".getBytes())));
        assertTrue(format.getMessage().startsWith("LR002"));
        // The static parser is called directly here, and the message is checked whole rather than
        // by prefix.
        IOException signed = assertThrows(IOException.class,
                () -> LicenseParser.parseLicense(stream(Licenses.ARMORED.getBytes(StandardCharsets.UTF_8))));
        assertEquals("LR005", signed.getMessage());
        // text that is not strict UTF-8 is read leniently and still checked
        byte[] latin = ("\u00e9\n" + Licenses.ARMORED).getBytes(StandardCharsets.ISO_8859_1);
        assertThrows(IOException.class, () -> LicenseParser.parseLicense(stream(latin)));
    }

    @Test
    void licenseDataIsDecodedInOrder() throws Exception {
        LicenseInfo info = Licenses.license("L-1", LicenseType.COMMERCIAL, Licenses.FUTURE, 42,
                "core 2 1 export=true users=10", "addon 1 0");
        // The fixed fields come back in the order Licenses.license writes them.
        assertEquals(Arrays.asList("ACME", "Li Lei", "L-1", "Galrino", "note", "127.0.0.1"), Arrays.asList(
                info.getCustomer(), info.getPerson(), info.getLicenseNo(), info.getVendor(), info.getNote(),
                info.getIpAddress()));
        assertEquals(Licenses.FUTURE, info.getExpirationDate());
        // validFrom is the epoch, Date(0), and the upgrade date was written as null.
        assertEquals(new Date(0), info.getValidFrom());
        assertNull(info.getUpgradeValidUntil());
        assertEquals(LicenseType.COMMERCIAL, info.getLicenseType());
        assertEquals(Collections.singletonList("00-1A-2B-3C-4D-5E"), info.getDeviceAddress());
        // The single property pair written by Licenses.license, seats=5, becomes a one-entry map.
        assertEquals(Collections.singletonMap("seats", "5"), info.getLicenseProperties());
        assertEquals(42, info.getGenerationTimestamp());
        assertEquals(2, info.getLicensedProducts().size());
        LicensedProduct core = info.getLicensedProducts().get(0);
        // Licenses.license names each product as its id followed by " name".
        assertEquals("core name", core.getProduct().getProductName());
        // Major 2 and minor 1 come back as a three-part version whose last part is 0.
        assertEquals("2.1.0", info.getVersion("core").toString());
        assertEquals(2, core.getFeaturesCount());
        assertEquals("10", core.getFeature("users"));
        assertEquals(0, info.getLicensedProducts().get(1).getFeaturesCount());
    }

    @Test
    void longBodyIsLaidOutAndOtherTextIsKept() {
        // The output is split on line.separator, which the test expects normalize to use between
        // lines.
        String nl = System.getProperty("line.separator");
        StringBuilder body = new StringBuilder();
        // Builds 300 letters cycling a to z, with a newline after every 50th letter: 306
        // characters in all.
        for (int i = 0; i < 300; i++) {
            body.append((char) ('a' + i % 26));
            if (i % 50 == 49) {
                body.append('\n');
            }
        }
        // The body sits between two runs of seven dashes, with a head line before them and a tail
        // line after.
        String text = "head\n-------" + body + "-------\ntail";
        String normalized = LicenseFormatNormalizer.normalize(text);
        String[] lines = normalized.split(nl);
        assertEquals("head", lines[0]);
        assertEquals("tail", lines[lines.length - 1]);
        // head and tail lines of 73 characters in four groups, the middle in lines of at most 76
        assertEquals(Arrays.asList(31, 5, 7, 30), groupLengths(lines[1]));
        assertEquals(Arrays.asList(32, 3, 7, 31), groupLengths(lines[lines.length - 3]));
        // The first middle line is exactly the 76-character maximum.
        assertEquals(76, lines[2].length());
        assertEquals(text.substring(5, text.length() - 5).replaceAll("\\s", ""),
                String.join("", Arrays.copyOfRange(lines, 1, lines.length - 2)).replaceAll("\\s", ""));

        assertEquals("no marker", LicenseFormatNormalizer.normalize("no marker"));
        String shortBody = "-------" + body.substring(0, 100) + "-------";
        // A body of 100 characters, 99 letters and one newline, is returned unchanged.
        assertEquals(shortBody, LicenseFormatNormalizer.normalize(shortBody));
    }

    /**
     * Splits on single spaces, so the returned lengths are those of the groups in the dashed
     * lines.
     */
    private static List<Integer> groupLengths(String line) {
        List<Integer> lengths = new ArrayList<Integer>();
        for (String group : line.split(" ")) {
            lengths.add(group.length());
        }
        return lengths;
    }

    private static ByteArrayInputStream stream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }
}
