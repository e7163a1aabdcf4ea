/*
 * Holds one parsed license: its raw key text, holder and date fields, free-form properties and the
 * list of licensed products. Lookups by product first match on product id, taking the first entry
 * in the list. Where a Product is given, they then require its version to be compatible with the
 * licensed version. isExpired compares the expiration date with the current time, and
 * isReplacementOf combines the generation timestamp, license number and product overlap to decide
 * whether this license supersedes another.
 */
package com.galrino.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * License详细信息类
 *
 */
public class LicenseInfo {

	private String licenseKey = null;// Licencse原文
	private String customer = null;// 客户名称（机构名称）
	private String person = null;// 联系人
	private String vendor = null;// 软件提供商
	private Map<String, String> licenseProperties = new HashMap<String, String>();// 额外的一些说明属性
	private LicenseType licenseType = null;// license的级别
	private String licenseNo = null;// license的序列号
	/**
	 * Null means the license never expires; see isExpired.
	 */
	private Date expirationDate = null;// 过期时间
	private String note = null;// 附注
	private Date validFrom = null;// 有效时间
	private Date upgradeValidUntil = null;// upgrade有效期限
	/**
	 * IP地址
	 */
	private String ipAddress;
	/**
	 * 设备地址
	 */
	private List<String> deviceAddress;
	/**
	 * 生成时间
	 */
	private long generationTimestamp = -1;

	/**
	 * Stays -1 until set; isReplacementOf lets a license replace only one with a strictly smaller
	 * timestamp.
	 */
	public long getGenerationTimestamp() {
		return generationTimestamp;
	}

	public void setGenerationTimestamp(long generationTimestamp) {
		this.generationTimestamp = generationTimestamp;
	}

	/**
	 * 这个license所许可的产品
	 */
	List<LicensedProduct> products = new ArrayList<LicensedProduct>();

	/**
	 * @return the licensedProducts
	 */
	public List<LicensedProduct> getLicensedProducts() {
		// A read-only view of the live list, so products added later still show through it.
		return Collections.unmodifiableList(products);
	}

	/**
	 * 加入License所允许的产品
	 */
	public void addProduct(LicensedProduct licensedProduct) {
		products.add(licensedProduct);
	}

	/**
	 * product's version
	 *
	 * @return the version
	 */
	public ProductVersion getVersion(String productId) {
		if (productId == null) {
			return null;
		}
		LicensedProduct licensedProduct = findLicensedProduct(productId);
		if (licensedProduct != null) {
			return licensedProduct.getProduct().getProductVersion();
		}
		return null;
	}

	/**
	 * get a unmodifiable map of addtional licenses properties.
	 */
	public Map<String, String> getLicenseProperties() {
		return Collections.unmodifiableMap(licenseProperties);
	}

	/**
	 * get addtional licenses property by name.
	 */
	public String getLicenseProperty(String name) {
		return this.licenseProperties.get(name);
	}

	/**
	 * set an addtional license proeprty.
	 *
	 * @param value
	 *            the value of the property.
	 */
	public void setLicenseProperty(String name, String value) {
		this.licenseProperties.put(name, value);
	}

	/**
	 * 取得根据某个属性被授权的值
	 *
	 * @return the value, null otherwise
	 */
	public String getLicensedValue(Product product, String featureId) {
		// Null when the product is null, absent or version-incompatible; otherwise whatever the
		// matching licensed product stores for featureId.
		LicensedProduct licensedProduct = findLicensedProduct(product);
		if (licensedProduct != null) {
			return licensedProduct.getFeature(featureId);
		}
		return null;
	}

	private LicensedProduct findLicensedProduct(Product product) {
		if (product == null) {
			return null;
		}
		LicensedProduct licensedProduct = findLicensedProduct(product
				.getProductId());
		if (licensedProduct == null) {
			return null;
		}
		// The requested version is the receiver and the licensed version the argument of
		// isCompatibleWith, so the direction of that check decides the match.
		if (product.getProductVersion().isCompatibleWith(
				licensedProduct.getProduct().getProductVersion())) {
			return licensedProduct;
		} else {
			return null;
		}
	}

	private LicensedProduct findLicensedProduct(String productId) {
		if (productId == null) {
			return null;
		}
		// Linear scan; if ids repeat, the first product with an equal id wins.
		for (Iterator<LicensedProduct> productIterator = products.iterator(); productIterator
				.hasNext();) {
			LicensedProduct product = productIterator.next();
			if (productId.equals(product.getProduct().getProductId())) {
				return product;
			}
		}
		return null;

	}

	/**
	 * product's licenseKey
	 *
	 * @return the licenseKey
	 */
	public String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * @param licenseKey
	 *            the licenseKey to set
	 */
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	/**
	 * license number
	 *
	 */
	public String getLicenseNo() {
		return licenseNo;
	}

	/**
	 * @param licenseNo
	 *            license No to set
	 */
	public void setLicenseNo(String licenseNo) {
		this.licenseNo = licenseNo;
	}

	/**
	 * get expiration date.
	 *
	 * @return null if no expiration date.
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * set expiration date
	 *
	 */
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public LicenseType getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(LicenseType licenseType) {
		this.licenseType = licenseType;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getUpgradeValidUntil() {
		return upgradeValidUntil;
	}

	public void setUpgradeValidUntil(Date upgradeValidUntil) {
		this.upgradeValidUntil = upgradeValidUntil;
	}

	public final String getIpAddress() {
		// Never returns null: a missing address reads as an empty string.
		return ipAddress == null ? "" : ipAddress;
	}

	public final void setIpAddress(String currentIpAddress) {
		this.ipAddress = currentIpAddress;
	}

	public final List<String> getDeviceAddress() {
		// When no list exists yet, an empty immutable list is returned; otherwise the stored list
		// itself comes back, so callers can change it.
		return deviceAddress == null ? Collections.<String> emptyList()
				: deviceAddress;
	}

	public void addDeviceAddress(String address) {
		// Created lazily, so a license without device addresses keeps the field null.
		if (deviceAddress == null) {
			deviceAddress = new ArrayList<String>();
		}
		deviceAddress.add(address);
	}

	public final void setDeviceAddress(List<String> address) {
		this.deviceAddress = address;
	}

	/**
	 * 判断是否过期
	 *
	 */
	public boolean isExpired() {
		// No expiration date means never expired; a date exactly equal to now is not yet expired,
		// since before is strict.
		if (expirationDate == null) {
			return false;
		} else {
			return expirationDate.before(new Date());
		}
	}

	/**
	 * 判断是否包括相应的ID的产品
	 */
	protected boolean isProductLicensed(String productId) {
		if (productId == null) {
			return false;
		}
		for (Iterator<LicensedProduct> productIterator = products.iterator(); productIterator
				.hasNext();) {
			LicensedProduct product = productIterator.next();
			if (productId.equals(product.getProduct().getProductId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a fresh list on each call, so changing it does not touch this license.
	 */
	public List<Product> getProducts() {
		Iterator<LicensedProduct> it = products.iterator();
		List<Product> productList = new ArrayList<Product>();
		while (it.hasNext()) {
			LicensedProduct licenseProduct = it.next();
			productList.add(licenseProduct.getProduct());
		}
		return productList;

	}

	protected Product getProduct(String productId) {
		if (productId == null) {
			return null;
		}
		for (Iterator<LicensedProduct> productIterator = products.iterator(); productIterator
				.hasNext();) {
			LicensedProduct product = productIterator.next();
			if (productId.equals(product.getProduct().getProductId())) {
				return product.getProduct();
			}
		}
		return null;
	}

	/**
	 * 当前证书是否是另一张License的替代品
	 */
	public boolean isReplacementOf(LicenseInfo license) {
		if (license == null) {
			return false;
		}
		if (this == license) {
			return false;
		}
		// Only a strictly newer generation can replace; an equal timestamp, including both still
		// at -1, returns false.
		if (license.generationTimestamp >= this.generationTimestamp) {
			return false;
		}
		// A license without an expiration date is never replaced.
		if (license.getExpirationDate() == null) {
			return false;
		}

		// Once the timestamp and expiration checks pass, a shared license number is enough.
		if (getLicenseNo().equals(license.getLicenseNo())) {
			return true;
		}
		// Counts this license's products that the other also holds, where the other's version is
		// compatible with this one's.
		int matchingCount = 0;
		for (Iterator<LicensedProduct> productIterator = products.iterator(); productIterator
				.hasNext();) {
			LicensedProduct licensedProduct = productIterator.next();
			Product product = licensedProduct.getProduct();
			if (!license.isProductLicensed(product.getProductId())) {
				continue;
			}
			if (license.getProduct(product.getProductId()).getProductVersion()
					.isCompatibleWith(product.getProductVersion())) {
				matchingCount++;
			}
		}
		// An expired license is replaced when any product overlaps; a live one only when both
		// product sets match fully. For example, if this holds A and B and the unexpired other
		// holds A, B and C, the count 2 equals this size but not 3, so the result is false.
		if (license.isExpired()) {
			return matchingCount > 0;
		} else {
			return matchingCount == products.size()
					&& matchingCount == license.products.size();
		}
	}

	/**
	 * 判断是否适合某个产品
	 */
	public boolean isCompatibleWithProduct(Product product) {
		if (product == null) {
			return false;
		}
		// True on the first licensed product the given product reports itself compatible with; a
		// null product or an empty list gives false.
		List<LicensedProduct> licensedProductList = this.getLicensedProducts();
		Iterator<LicensedProduct> it = licensedProductList.iterator();
		while (it.hasNext()) {
			LicensedProduct licensedProduct = it.next();
			if (product.isCompatible(licensedProduct)) {
				return true;
			}
		}
		return false;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

}
