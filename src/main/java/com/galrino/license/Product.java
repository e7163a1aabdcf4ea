/*
 * Describes a product or module by id, name and major.minor version, and decides whether it
 * matches another product. Two products match when their ids are equal and
 * ProductVersion.isCompatibleWith accepts the versions. A version that was never set stays the
 * shared NO_VERSION instance, which display and compatibility code test by reference.
 */
package com.galrino.license;

/**
 * 表示一个产品或者子功能模块
 *
 */
public class Product implements Cloneable {

    private String productName = null; // 产品名称
    private String productId = null; // 产品ID标识
    /**
     * Starts as the shared sentinel, so code that compares against it by reference sees "no
     * version" until one is set.
     */
    private ProductVersion productVersion = ProductVersion.NO_VERSION;

    public Product() {
    }

    public Product(String productId, int major, int minor) {
        this(null, productId, major, minor);
    }

    public Product(String productName, String productId, int major, int minor) {
        super();
        this.productName = productName;
        this.productId = productId;
        // A negative major or minor keeps the sentinel, e.g. new Product("id", -1, 0) has no
        // version.
        if (major >=0 && minor >=0){
            this.productVersion = new ProductVersion(major, minor);
        }
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public ProductVersion getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(ProductVersion productVersion) {
        this.productVersion = productVersion;
    }

    public String getProductInfo() {
        // The Integer.MAX_VALUE test also catches copies of the sentinel that are a different
        // object; e.g. version 2.5 with name Foo gives "Foo v2.5.x".
        if (getProductVersion() != ProductVersion.NO_VERSION && getProductVersion() != null && getProductVersion().getMajor() < Integer.MAX_VALUE) {
            return getProductName() + " v" + getProductVersion().getMajor() + "." + getProductVersion().getMinor() + ".x";
        } else {
            return getProductName();
        }
    }

    @Override
    public String toString() {
        // Uses ProductVersion.toString, so an unset version prints as its Integer.MAX_VALUE
        // fields.
        return getProductName() + " (" + getProductId() + ") v" + getProductVersion();
    }

    /**
     * Builds a new Product instead of calling super.clone; the version goes through
     * ProductVersion.clone, which makes a new object without the suffix.
     */
    public Object clone() {
        Product product = new Product();
        product.productId = this.productId;
        product.productName = this.productName;
        product.productVersion = (ProductVersion) this.productVersion.clone();
        return product;
    }

    /**
     * 判断与某个产品是否兼容
     */
    public boolean isCompatible(LicensedProduct product) {
        // True only when both ids are non-null and equal and this version is compatible with the
        // other's; the LicensedProduct argument itself must not be null.
        return productId != null && product.getProduct() != null && product.getProduct().getProductId() != null &&
            productId.equals(product.getProduct().getProductId()) && productVersion.isCompatibleWith(product.getProduct().getProductVersion());
    }

    /**
     * Same rule, applied to a Product directly; a null argument gives false.
     */
    public boolean isCompatible(Product product) {
        return productId != null && product != null && product.getProductId() != null &&
            productId.equals(product.getProductId()) && productVersion.isCompatibleWith(product.getProductVersion());
    }

}
