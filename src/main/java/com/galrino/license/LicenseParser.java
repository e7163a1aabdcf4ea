/*
 * Reads an armored license text, extracts and Base64-decodes its body, checks the RSA signature
 * over the license data with the embedded public key, deserializes the fields into a LicenseInfo
 * and, when the license lists device addresses, checks that the local network card's hardware
 * address is among them. Control runs parseLicense → readFromStream → text decoding → pattern
 * match → signature check → parseLicenseInfo → checkDeviceAddress → getNetworkInterface. The only
 * shared state is the static codec, key and signature length set once in the static block. Every
 * failure after the text is matched surfaces as an IOException carrying code LR005.
 */
package com.galrino.license;

import com.galrino.license.tools.KeyManager;
import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.PublicKey;
import java.security.Signature;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseParser {
    private static final String BASE64_REGEX = "^-+\\ BEGIN\\ LICENSE\\ " + "-+$"
            + "[\\s]*([\\w\\s+=/]*)[\\s]*^-+\\ END\\ LICENSE\\ -+";
    private static final Base64 BASE64;
    private static byte[] PUBLIC_KEY;
    private static int SIGNATURE_LENGTH;

    static {
        // Line length 0 means encoded output is not wrapped, and false selects the standard
        // alphabet rather than the URL-safe one.
        BASE64 = new Base64(0, (byte[])null, false);
        // X.509-encoded RSA public key used to verify license signatures
        PUBLIC_KEY = new byte[]{ /* PUBLIC_KEY_BYTES */ };
        // Number of leading bytes of the decoded body that form the signature block; everything
        // after them is the signed data.
        SIGNATURE_LENGTH = 128;
    }

    public static LicenseInfo parseLicense(InputStream inputStream) throws IOException, ParseException {
        ByteBuffer rawBuffer = readFromStream(inputStream);
        ByteBuffer licenseBuffer = null;
        LicenseInfo licInfo = new LicenseInfo();
        // The decoder's default action reports malformed or unmappable input by throwing, which
        // sends bad input to the lenient retry below.
        CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
        String licenseText = null;

        try {
            licenseText = decoder.decode(rawBuffer).toString();
            // The raw text is stored as the license key only when it decodes cleanly; text
            // recovered by the lenient path is normalized but not stored.
            licInfo.setLicenseKey(licenseText);
        } catch (CharacterCodingException cce) {
            // The first decode consumed the buffer and left the decoder in a finished state, so
            // both must be reset before the second attempt.
            decoder.reset();
            rawBuffer.rewind();
            decoder.onMalformedInput(CodingErrorAction.REPLACE);
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

            try {
                licenseText = decoder.decode(rawBuffer).toString();
                if (licenseText != null) {
                    licenseText = LicenseFormatNormalizer.normalize(licenseText);
                }
            } catch (CharacterCodingException cce2) {
                throw new RuntimeException("LR001", cce2);
            }
        }

        // Flag 8 is Pattern.MULTILINE, so ^ and $ match at line boundaries; group 1 captures the
        // Base64 body between the dashed BEGIN LICENSE and END LICENSE lines, and find() uses the
        // first such block.
        Pattern pattern = Pattern.compile("^-+\\ BEGIN\\ LICENSE\\ -+$[\\s]*([\\w\\s+=/]*)[\\s]*^-+\\ END\\ LICENSE\\ -+", 8);
        Matcher matcher = pattern.matcher(licenseText);
        if (matcher.find() && matcher.groupCount() > 0) {
            String encodedLicense = matcher.group(1);
            byte[] decodedLicense = BASE64.decode(encodedLicense);
            licenseBuffer = ByteBuffer.wrap(decodedLicense);
            licenseBuffer.rewind();
        } else {
            throw new ParseException("LR002 : Wrong license format", 0);
        }

        // the signature precedes the signed license data
        byte[] licDataSignature = new byte[licenseBuffer.limit() >= SIGNATURE_LENGTH ? SIGNATURE_LENGTH : licenseBuffer.limit()];
        // For a 1000-byte decoded body the signature takes bytes 0–127 and licData the remaining
        // 872; a body shorter than 128 bytes yields a shortened signature and empty data.
        int licDataLength = licenseBuffer.limit() - SIGNATURE_LENGTH;
        byte[] licData = new byte[licDataLength >= 0 ? licDataLength : 0];
        licenseBuffer.get(licDataSignature);
        licenseBuffer.get(licData);
        // The LR003 and LR004 failures thrown inside this block are caught below and rewrapped as
        // LR005, with the original as the cause.
        try {
            Signature signature = Signature.getInstance("SHA1WithRSA");
            PublicKey publicKey = KeyManager.readPublic(new ByteArrayInputStream(PUBLIC_KEY));
            signature.initVerify(publicKey);
            signature.update(licData);
            if (!signature.verify(licDataSignature)) {
                throw new IOException("LR003 : RSA verification error");
            }

            parseLicenseInfo(licInfo, licData);
            checkDeviceAddress(licInfo);
            return licInfo;
        } catch (Exception e) {
            throw new IOException("LR005", e);
        }
    }

    private static void checkDeviceAddress(LicenseInfo info) throws Exception {
        // A license that lists no device address is not bound to a machine.
        if (info.getDeviceAddress().isEmpty()) {
            return;
        }
        NetworkInterface intf = getNetworkInterface();
        byte[] mac = intf.getHardwareAddress();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i != 0) {
                sb.append("-");
            }
            // Masking stops sign extension, so byte -1 becomes 255 and prints as "ff" rather than
            // a negative value; single-digit values get a leading zero.
            int curByte = 0xFF & mac[i];
            String char0 = Integer.toHexString(curByte);
            if (char0.length() == 1) {
                sb.append("0");
            }
            sb.append(char0);
        }

        // Bytes 0x0A and 0xFF give "0A-FF"; the match against the listed addresses is exact and
        // case-sensitive, so listed addresses must use this uppercase dash form.
        String currentAddr = sb.toString().toUpperCase();

        List<String> addresses = info.getDeviceAddress();
        boolean response = false;
        for (String addr : addresses) {
            if (currentAddr.equals(addr)) {
                response = true;
            }
        }
        if (!response) {
            // When the system property addr.out names a path, the local address is written there
            // before the failure is thrown, creating missing parent directories first.
            String out = System.getProperty("addr.out");
            if (out != null) {
                File outFile = new File(out);
                File parentDir = outFile.getParentFile();
                if (parentDir != null) {
                    parentDir.mkdirs();
                }
                Path file = Paths.get(outFile.toURI());
                // CREATE_NEW makes the write throw if the file already exists, and that exception
                // then propagates in place of LR004.
                OpenOption[] optionsArray = { StandardOpenOption.CREATE_NEW, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE };
                Files.write(file, currentAddr.getBytes(), optionsArray);
            }
            throw new IOException("LR004 : Invalid License.");
        }
    }

    /**
     * Skips loopback, down and virtual interfaces, then accepts an interface only if one of its
     * IPv4 addresses answers within 3000 ms and a socket can be bound to it; returns the first
     * such interface in enumeration order, or null.
     */
    private static NetworkInterface getNetworkInterface() throws Exception {
        NetworkInterface result = null;
        Enumeration en = NetworkInterface.getNetworkInterfaces();
        while (en.hasMoreElements()) {
            NetworkInterface intf = (NetworkInterface) en.nextElement();
            if (intf.isLoopback()) {
                continue;
            }
            if (!intf.isUp()) {
                continue;
            }
            if (intf.isVirtual()) {
                continue;
            }

            Enumeration a = intf.getInetAddresses();
            while (a.hasMoreElements()) {
                InetAddress ia = (InetAddress)a.nextElement();
                if (ia instanceof Inet6Address) {
                    continue;
                }
                if (!ia.isReachable(3000)) {
                    continue;
                }
                boolean connected = false;
                // Tries ports 10000 through 19999 in turn and stops at the first successful bind;
                // the channel is closed right away by try-with-resources.
                for (int i = 10000; i < 20000; i++) {
                    try (SocketChannel socket = SocketChannel.open()) {
                        socket.socket().setSoTimeout(3000);
                        socket.bind(new InetSocketAddress(ia, i));
                        connected = true;
                        break;
                    } catch (Exception ex) {
                        // Try next port
                    }
                }
                if (connected) {
                    result = intf;
                }
            }
            // Further addresses of the same interface are still checked before returning, but the
            // result is the same interface either way.
            if (result != null) {
                return result;
            }
        }
        return result;
    }

    /**
     * Fields are read strictly in the order they were written: eleven header objects, a property
     * count with key/value pairs, the generation timestamp, then a product count with id, name,
     * major, minor and feature pairs for each product; any change in order breaks the casts.
     */
    public static void parseLicenseInfo(LicenseInfo licInfo, byte[] rawData) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
        ObjectInputStream ois = new ObjectInputStream(bais);
        licInfo.setCustomer((String)ois.readObject());
        licInfo.setPerson((String)ois.readObject());
        licInfo.setLicenseNo((String)ois.readObject());
        licInfo.setVendor((String)ois.readObject());
        licInfo.setExpirationDate((Date)ois.readObject());
        licInfo.setValidFrom((Date)ois.readObject());
        licInfo.setUpgradeValidUntil((Date)ois.readObject());
        licInfo.setNote((String)ois.readObject());
        licInfo.setLicenseType((LicenseType)ois.readObject());
        licInfo.setIpAddress((String)ois.readObject());
        List<String> addresses = (List<String>)ois.readObject();
        licInfo.setDeviceAddress(addresses);

        // each primitive value in the stream is followed by an object that is read and discarded
        int cnt = ois.readInt();
        ois.readObject();
        for(int i = 0; i < cnt; ++i) {
            licInfo.setLicenseProperty((String)ois.readObject(), (String)ois.readObject());
        }

        licInfo.setGenerationTimestamp(ois.readLong());
        ois.readObject();
        int productCount = ois.readInt();
        ois.readObject();

        for(int i = 0; i < productCount; ++i) {
            Product product = new Product();
            product.setProductId((String)ois.readObject());
            product.setProductName((String)ois.readObject());
            int major = ois.readInt();
            ois.readObject();
            int minor = ois.readInt();
            ois.readObject();
            product.setProductVersion(new ProductVersion(major, minor));
            int featureCount = ois.readInt();
            ois.readObject();
            LicensedProduct licensedProduct = new LicensedProduct();
            licensedProduct.setProduct(product);

            for(int j = 0; j < featureCount; ++j) {
                String featureId = (String)ois.readObject();
                String featureValue = (String)ois.readObject();
                licensedProduct.addFeature(featureId, featureValue);
            }

            licInfo.addProduct(licensedProduct);
        }

    }

    /**
     * Performs a single read into a fixed 8192-byte buffer, then flips it so the data read can be
     * decoded from position zero; a null stream gives null.
     */
    private static ByteBuffer readFromStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        } else {
            ByteBuffer buffer;
            buffer = ByteBuffer.allocate(8192);
            Channels.newChannel(inputStream).read(buffer);
            buffer.flip();
            return buffer;
        }
    }
}
