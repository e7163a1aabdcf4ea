/*
 * Command-line example that registers one directory as both the license source and the license
 * storage of the shared LicenseManager, optionally installs a license file into that directory,
 * then prints what the manager reports for one product and feature. The order matters: the source
 * is added and the storage set before storeLicense or any query, because LicenseManagerTest shows
 * that storeLicense throws with no storage set and that a product with no sources counts as
 * expired.
 */
import com.galrino.license.DirectoryLicenseSource;
import com.galrino.license.LicenseChecker;
import com.galrino.license.LicenseManager;
import com.galrino.license.Product;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 示例：调用方应用如何使用本库检查license
 *
 * 参数：license目录 产品ID 主版本号 小版本号 功能名 [待安装的license文件]
 */
public class LicenseExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.out.println("Usage: LicenseExample <folder> <productId> <major> <minor> <feature> [licenseFile]");
            System.exit(1);
        }
        String productId = args[1];
        // Integer.parseInt throws NumberFormatException when the major or minor argument is not an
        // integer, which ends the program before any source is registered.
        int major = Integer.parseInt(args[2]);
        int minor = Integer.parseInt(args[3]);
        LicenseManager manager = LicenseManager.getInstance();
        DirectoryLicenseSource folder = new DirectoryLicenseSource(args[0]);
        manager.addLicenseSource(folder);
        manager.setLicenseStorage(folder);

        if (args.length > 5) {
            try (InputStream in = new FileInputStream(args[5])) {
                // A license that fails parsing or storing is only reported; the program then goes
                // on with whatever licenses the folder already holds.
                manager.storeLicense(manager.parseLicense(in), false);
                System.out.println("Installed " + args[5]);
            } catch (Exception e) {
                System.out.println("License " + args[5] + " refused: " + e.getMessage());
            }
        }

        Product product = new Product(productId, major, minor);
        System.out.println("Sources: " + manager.getSourcesDescriptions());
        // Passing null as the product lists the licenses of every product, as
        // licensesAreListedPerProduct checks.
        System.out.println("Licenses held: " + manager.getLicenses(null).size());
        // LicenseChecker asks the same shared manager, so it sees the folder registered above.
        System.out.println("Licensed " + args[4] + ": " + LicenseChecker.isLicensed(productId, major, minor, args[4]));
        System.out.println("License type: " + manager.getLicenseType(product));
        System.out.println("Expired: " + manager.isExpired(product));
    }
}
