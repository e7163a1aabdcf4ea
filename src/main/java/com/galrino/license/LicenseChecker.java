/*
 * Static shortcuts that wrap a product id and a major/minor version into a Product and ask the
 * LicenseManager singleton. No state is kept here, so each call reflects whatever that manager
 * currently holds.
 */
package com.galrino.license;

/**
 * 判断指定的某个产品是否已取得授权，通过本类实现
 *
 */
public class LicenseChecker {

	/**
	 * 判断某个版本的产品是否已被授权
	 */
	public static boolean isLicensed(String productId, int majorVersion,
			int minorVersion, String key) {

		Product product = new Product();
		product.setProductId(productId);
		product.setProductVersion(new ProductVersion(majorVersion, minorVersion));

		return LicenseManager.getInstance().isLicensed(product, key);
	}

	/**
	 * 判断某个版本的产品是否是免费授权
	 */
	public static boolean isCommunity(String productId, int majorVersion,
			int minorVersion) {

		Product product = new Product();
		product.setProductId(productId);
		product.setProductVersion(new ProductVersion(majorVersion, minorVersion));

		return LicenseManager.getInstance().isCommunity(product);
	}

	/**
	 * 判断某个版本的产品是否是试用
	 */
	public static boolean isEvaluation(String productId, int majorVersion,
			int minorVersion) {
		// Unlike the other two, this passes the raw id and version numbers straight to the manager
		// without building a Product.
		return LicenseManager.getInstance().isEvaluation(productId, majorVersion,
				minorVersion);
	}

}
