package com.galrino.license;

import java.util.List;

/**
 * LicenseManager consults implementations in registration order. It tolerates null from
 * getLicensedValue, getAllLicenses and getDescription by skipping that source.
 */
public interface LicenseSource {

	
	
	
	/**
	 * Get license value(s) for specified product and feature key
	 * @param product
	 * @param key
	 * @return
	 */
	public String[] getLicensedValue(Product product, String key);
	
	/**
	 * Get all license info objects
	 * @return
	 */
	public List<LicenseInfo> getAllLicenses();
	
	/**
	 * Get license key of the license with specified number
	 * @param licenseNo
	 * @return
	 */
	public String getLicenseKey(String licenseNo);
	
	/**
	 * Get source description
	 * @return
	 */
	public String getDescription();

	/**
	 * Remove specified license
	 * @param licenseNo - license number
	 * @return - false if specified license isn't found in this source
	 */
	public boolean removeLicense(String licenseNo);

	/**
	 * Check if specified product is expired.
	 * @param product - product to check
	 * @return - true if specified product is expired
	 */
	public boolean isExpired(Product product);

	
	/**
	 * Get license type from specific license
	 * @param product
	 * @return
	 */
	public LicenseType getLicenseType(Product product);





	
	
}
