/*
 * Declares how a LicenseInfo is persisted, with a flag that says whether existing data may be
 * overwritten.
 */
package com.galrino.license;

import java.io.IOException;
import java.text.ParseException;

/**
 * 许可证存储模块的接口,具体实现可以有不同的实现,比如存放在本地文件中
 *
 */
public interface LicenseStorage {

    public LicenseInfo storeLicense(LicenseInfo licenseInfo, boolean overwrite) throws IOException, ParseException;

}
