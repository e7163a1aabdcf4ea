/*
 * Pairs a Product with string feature key/value pairs held in a java.util.Properties, and exposes
 * their count, their keys and lookup by key.
 */
package com.galrino.license;

import java.util.Enumeration;
import java.util.Properties;

/**
 *   表示已授权的产品信息
 *
 */
public class LicensedProduct {

    private Product product = null;
    private Properties properties = new Properties();

    public LicensedProduct() {
    }

    public LicensedProduct(Product product) {
        super();
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getFeaturesCount() {
        return properties.size();
    }


    public Enumeration<?> getFeatureKeys() {
        return properties.propertyNames();
    }

    /**
     * A null key returns null here instead of reaching Properties.getProperty, which throws
     * NullPointerException on null.
     */
    public String getFeature(String key) {
        if (key == null) {
            return null;
        }
        return properties.getProperty(key);

    }

    /**
     * Properties.setProperty throws on a null key or value; a repeated key replaces the earlier
     * value, so getFeaturesCount counts distinct keys.
     */
    public void addFeature(String key, String value) {
        properties.setProperty(key, value);
    }

}
