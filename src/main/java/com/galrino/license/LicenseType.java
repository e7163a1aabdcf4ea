/*
 * Lists the three license kinds and derives a display label from each constant's name.
 */
package com.galrino.license;

/**
 *  许可证类型
 *
 */

public enum LicenseType {

    /**
     * 开源版
     */
    COMMUNITY,

    /**
     * 试用版
     */
    EVALUATION,

    /**
     * 商业版
     */
    COMMERCIAL;

    /**
     * Keeps the first letter and lowercases the rest, e.g. EVALUATION becomes Evaluation; a name
     * shorter than two characters would be returned unchanged.
     */
    public String getDescription() {
        String name = name();
        if (name != null && name.length() >= 2) {
            return name.substring(0, 1) + name.substring(1).toLowerCase();
        } else {
            return name;
        }
    }

}
