/*
 * Tests DirectoryLicenseSource over a temporary folder and SingleLicenseSource over a stream. Each
 * uses the unsigned ARMORED text, so every license they read is refused. scan captures what a
 * constructor prints to System.out, which is how the tests see the per-file messages. A stored
 * license is written to its file before it is checked, so a refused store still leaves the file on
 * disk.
 */
package com.galrino.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 目录许可证源与单个许可证源
 */
class LicenseSourcesTest {

    @TempDir
    Path dir;

    @Test
    void folderReadsMatchingFilesAndHoldsNoRefusedLicense() throws Exception {
        write("a.dat", "garbage");
        write("b.dat", Licenses.ARMORED);
        write("c.txt", Licenses.ARMORED);
        // With the default file pattern only .dat files are read: a.dat is not a license, b.dat is
        // refused, and c.txt is not looked at.
        String scan = scan(() -> new DirectoryLicenseSource(dir.toString()));
        assertTrue(scan.contains("File a.dat is not a license file."));
        assertTrue(scan.contains("File b.dat is not used as license."));
        assertFalse(scan.contains("c.txt"));
        // The second argument is a regular expression for file names; with it only c.txt is read.
        String txtScan = scan(() -> new DirectoryLicenseSource(dir.toString(), ".*\\.txt"));
        assertTrue(txtScan.contains("File c.txt is not used as license.") && !txtScan.contains(".dat"));

        DirectoryLicenseSource source = new DirectoryLicenseSource(dir.toString());
        Product product = new Product("core", 1, 0);
        // A source holding no licenses gives no value and no type, and counts the product as
        // expired.
        assertTrue(source.getAllLicenses().isEmpty());
        assertNull(source.getLicensedValue(product, "export"));
        assertNull(source.getLicenseType(product));
        assertTrue(source.isExpired(product));
        assertEquals("Directory \"" + dir + "\"", source.getDescription());
    }

    @Test
    void folderWritesStoredLicenseAndRefusesIt() throws Exception {
        DirectoryLicenseSource source = new DirectoryLicenseSource(dir.toString());
        LicenseInfo license = Licenses.license("L-7", LicenseType.COMMERCIAL, null, 1, "core 1 0");
        license.setLicenseKey(Licenses.ARMORED);
        // Storing a refused license throws LR005, yet the next line finds the key text already
        // written to L-7.dat, named by the license number.
        assertEquals("LR005", assertThrows(IOException.class, () -> source.storeLicense(license, false)).getMessage());
        assertEquals(Licenses.ARMORED, new String(Files.readAllBytes(dir.resolve("L-7.dat")), StandardCharsets.UTF_8));
        // Without overwrite, a second store fails because the file already exists.
        assertEquals("License file already exists",
                assertThrows(IOException.class, () -> source.storeLicense(license, false)).getMessage());
        // With overwrite the existing-file check is passed, and the store fails again on LR005.
        assertEquals("LR005", assertThrows(IOException.class, () -> source.storeLicense(license, true)).getMessage());
        assertTrue(source.getAllLicenses().isEmpty());
        assertFalse(source.removeLicense("unknown"));
    }

    @Test
    void singleSourceThrowsForRefusedLicense() {
        // Unlike the directory source, the single source throws from its constructor when the
        // license is refused.
        assertThrows(IOException.class, () -> new SingleLicenseSource(
                new ByteArrayInputStream(Licenses.ARMORED.getBytes(StandardCharsets.UTF_8)), "single"));
    }

    private void write(String name, String text) throws IOException {
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Swaps System.out for an autoflushing buffer and restores it in finally, so the original
     * stream is back even if the action throws.
     */
    private static String scan(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
