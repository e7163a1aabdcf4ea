/*
 * Represents a dotted version made of major, minor and revision integers plus an optional text
 * suffix. It can be parsed from a.b.c.suffix text and printed back in that form. Ordering and
 * compatibility look only at major and minor, while revision and suffix are carried for display. A
 * shared NO_VERSION instance, recognised by reference, means no version is set and is compatible
 * in both directions.
 */
package com.galrino.license;

/**
 * 表示一个产品或者子功能模块的版本号 ,采用<主版本号.小版本号>语义化描述
 *
 */
public class ProductVersion implements Comparable<ProductVersion>, Cloneable {

    private int major = 0;
    private int minor = 0;

    private int revision = 0;
    private String version_suffix = null;

    /**
     * Both parts are at Integer.MAX_VALUE, so it orders after every real version.
     */
    public static ProductVersion NO_VERSION = new ProductVersion(Integer.MAX_VALUE, Integer.MAX_VALUE);  // 表示无此设定

    public ProductVersion() {
    }

    /**
     * Each of the first three parts is parsed on its own, so a non-numeric part leaves that field
     * at 0; e.g. "3.x.7.beta" gives major 3, minor 0, revision 7, suffix beta. Parts after the
     * fourth are ignored, and null leaves 0.0.0.
     */
    public ProductVersion(String version) {
        if (version != null) {
            String comps[] = version.split("\\.");
            try {

                if (comps.length > 0) {
                    setMajor(Integer.parseInt(comps[0]));
                }

            } catch (NumberFormatException ex) {

            }
            try {
                if (comps.length > 1) {
                    setMinor(Integer.parseInt(comps[1]));
                }
            } catch (NumberFormatException ex) {

            }
            try {
                if (comps.length > 2) {
                    setRevision(Integer.parseInt(comps[2]));
                }

            } catch (NumberFormatException ex) {

            }
            if (comps.length > 3) {
                version_suffix = comps[3];
            }

        }
    }

    public ProductVersion(int major, int minor) {
        setMajor(major);
        setMinor(minor);

    }

    public ProductVersion(int major, int minor, int rev) {
        setMajor(major);
        setMinor(minor);
        setRevision(rev);

    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    /**
     * 判断目前版本与指定版本号是否兼容
     *
     * @param productVersion 待比较的版本号
     * @return true如果版本号兼容
     */
    public boolean isCompatibleWith(ProductVersion productVersion) {
        // The sentinel accepts any argument, including null.
        if (this == ProductVersion.NO_VERSION) {
            return true;
        }
        if (productVersion != null) {
            if (productVersion == ProductVersion.NO_VERSION) {
                return true;
            }
            // Compatible when this major.minor is at or below the other's, e.g. 1.2 against 1.5 or
            // 2.0 is true, against 1.1 false; a null argument is false.
            if (compareTo(productVersion) <= 0) {
                return true;
            }
        }
        return false;
    }

    public String getVersion_suffix() {
        return version_suffix;
    }

    public void setVersion_suffix(String version_suffix) {
        this.version_suffix = version_suffix;
    }

    /**
     * Revision and suffix are ignored, so 1.2.3 and 1.2.9 compare equal; a null argument throws
     * NullPointerException.
     */
    public int compareTo(ProductVersion productVersion) {
        if (this.getMajor() > productVersion.getMajor()) {
            return 1;
        }
        if (this.getMajor() < productVersion.getMajor()) {
            return -1;
        }

        if (this.getMinor() > productVersion.getMinor()) {
            return 1;
        }
        if (this.getMinor() < productVersion.getMinor()) {
            return -1;
        }

        return 0;
    }

    @Override
    public String toString() {
        // The suffix gets its own dot only when set, e.g. "1.2.0" or "1.2.0.beta".
        return getMajor() + "." + getMinor() + "." + getRevision() + (version_suffix != null ? "." + version_suffix : "");
    }

    @Override
    public Object clone() {
        // Copies major, minor and revision only; the suffix is dropped, and the copy is a new
        // object, never the NO_VERSION instance.
        ProductVersion productVersion = new ProductVersion(major, minor, revision);
        return productVersion;
    }

}
