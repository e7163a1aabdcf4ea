/*
 * Loads license files from one directory into memory and answers license queries from that
 * in-memory copy. Construction runs init, which lists the directory through accept, parses each
 * matching file with LicenseParser, and records the result in licenses and its absolute path in
 * licenseNo2Path; refresh repeats the load. Query methods read only the licenses list.
 * storeLicense and removeLicense change both the list and the map and also write or delete the
 * file on disk.
 */
package com.galrino.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 本类实现在目录中查找license文件的功能
 *
 */
public class DirectoryLicenseSource implements LicenseSource, LicenseStorage, FilenameFilter {

	/**
	 * license文件所在的路径
	 */
	private String path = null;
	/**
	 * license文件名模式
	 */
	private String licenseFilenamePattern = ".*\\.dat";
	/**
	 * 查找到的license的列表
	 */
	private List<LicenseInfo> licenses = new ArrayList<LicenseInfo>();
	/**
	 * licenseNo 到 文件路径映射表
	 */
	private Map<String, String> licenseNo2Path = new HashMap<String, String>();

	/**
	 * 构造函数
	 *
	 * @param path
	 *            license文件的存放路径
	 */
	public DirectoryLicenseSource(String path) {
		this.path = path;
		init();
	}

	/**
	 *
	 * 构造函数
	 *
	 * @param path
	 *            license文件的存放路径
	 * @param filenamePattern
	 *            license文件名模式
	 */
	public DirectoryLicenseSource(String path, String filenamePattern) {
		this.path = path;
		this.licenseFilenamePattern = filenamePattern;
		init();
	}

	/**
	 * 初始化，读取所有的license文件
	 */
	private void init() {
		// A null path, a missing path or a plain file leaves the license list empty instead of
		// failing.
		if (this.path == null) {
			return;
		}
		File baseDir = new File(path);
		if(!baseDir.exists() || !baseDir.isDirectory()) {
			return;
		}
		// Passing this makes accept the filter, so only names fully matching
		// licenseFilenamePattern come back. list returns null on an I/O error, which is handled
		// like an empty directory.
		String[] fileNameArray = baseDir.list(this);
		if (null != fileNameArray) {
			for (String fileName : fileNameArray) {
				try {
					File file = new File(baseDir, fileName);
					// Each file is parsed on its own, so one unreadable or malformed file is
					// reported and skipped without stopping the rest.
					try (FileInputStream fis = new FileInputStream(file)) {
						LicenseInfo licenseInfo = LicenseParser
								.parseLicense(fis);
						// A null parse result is dropped silently. When two files carry the same
						// license number, both stay in the list, but the map keeps the path of the
						// one read last.
						if (licenseInfo != null) {
							licenses.add(licenseInfo);
							licenseNo2Path.put(licenseInfo.getLicenseNo(),
									file.getAbsolutePath());
						}
					}
				} catch (FileNotFoundException e) {
					System.out.println("File " + fileName
							+ " is not used as license. ");
				} catch (IOException e) {
					System.out.println("File " + fileName
							+ " is not used as license. ");
				} catch (ParseException e) {
					System.out.println("File " + fileName
							+ " is not a license file. ");
				}
			}
		}
	}

	/**
	 * 刷新本地license列表，将读取所有的license文件
	 */
	public void refresh() {
		// Only the list is emptied here; init then overwrites the path entry for each license
		// number it reads again.
		licenses.clear();
		init();
	}

	/**
	 * 根据产品、属性名，取得属性值
	 */
	public String[] getLicensedValue(Product product, String key) {
		// Collects one value per unexpired license, in list order, so the same value may appear
		// more than once; no match gives null rather than an empty array.
		List<String> valueList = new ArrayList<String>();
		for (Iterator<LicenseInfo> iterator = this.licenses.iterator(); iterator
				.hasNext();) {
			LicenseInfo licenseInfo = iterator.next();
			if (!licenseInfo.isExpired()) {
				String value = licenseInfo.getLicensedValue(product, key);
				if (value != null) {
					valueList.add(value);
				}
			}
		}
		if (valueList.size() == 0) {
			return null;
		} else {
			return valueList.toArray(new String[0]);
		}
	}

	/**
	 * 根据licenseNo取得licenseKey
	 */
	public String getLicenseKey(String licenseNo) {
		if (licenseNo == null) {
			return null;
		}
		for (Iterator<LicenseInfo> iterator = this.licenses.iterator(); iterator
				.hasNext();) {
			LicenseInfo licenseInfo = iterator.next();
			if (licenseNo.equals(licenseInfo.getLicenseNo())) {
				return licenseInfo.getLicenseKey();
			}
		}
		return null;
	}

	/**
	 * 接口方法实现，是否包含license文件
	 */
	public boolean accept(File dir, String fileName) {
		if (fileName == null) {
			return false;
		}
		// Pattern.matches needs the whole name to match, so with the default pattern "x.dat" is
		// accepted and "x.dat.bak" is not.
		return Pattern
				.matches(licenseFilenamePattern, fileName);
	}

	/**
	 * 接口方法实现，存储license
	 */
	public LicenseInfo storeLicense(LicenseInfo licenseInfo, boolean overwrite)
			throws IOException, ParseException {
		// The file name is always the license number plus ".dat", whatever pattern this instance
		// was built with; without overwrite, an existing file aborts before anything changes.
		File file = new File(path, licenseInfo.getLicenseNo() + ".dat");
		if (!overwrite && file.exists()) {
			throw new IOException("License file already exists");
		}
		removeLicense(licenseInfo.getLicenseNo());
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(licenseInfo.getLicenseKey().getBytes());
		fos.close();
		// The key text is parsed again from memory rather than from the file. The parsed result,
		// not the argument, is what gets listed, mapped under its own license number and returned,
		// so a null result leaves the written file unlisted.
		LicenseInfo license = LicenseParser
				.parseLicense(new ByteArrayInputStream(licenseInfo
						.getLicenseKey().getBytes()));
		if (license != null) {
			licenseNo2Path.put(license.getLicenseNo(), file.getAbsolutePath());
			licenses.add(license);
		}
		return license;
	}

	/**
	 * 接口方法实现，取得license来源说明
	 */
	public String getDescription() {
		return "Directory \"" + path + "\"";
	}

	/**
	 * 接口方法实现，删除license
	 */
	public boolean removeLicense(String licenseNo) {
		if (licenseNo == null) {
			return false;
		}
		// The loop does not stop at a match, so when numbers repeat, the last matching entry in
		// the list is the one removed.
		int index = -1;
		for (int i = 0; i < licenses.size(); i++) {
			if (licenseNo.equals(licenses.get(i).getLicenseNo())) {
				index = i;
			}
		}
		if (index >= 0) {
			boolean removed = (licenses.remove(index) != null);
			if (removed) {
				// The map entry goes with the list entry; the file is deleted only if a path was
				// recorded, and a failed delete is not reported.
				final String filePath = licenseNo2Path.remove(licenseNo);
				if (filePath != null) {
					File licenseFile = new File(filePath);
					licenseFile.delete();
				}
			}
			return removed;
		}
		return false;
	}

	/**
	 * 接口方法实现，取得所有的license信息的列表
	 */
	public List<LicenseInfo> getAllLicenses() {
		return Collections.unmodifiableList(this.licenses);
	}

	/**
	 * 取得针对某一产品的授权级别
	 */
	public LicenseType getLicenseType(Product product) {
		LicenseType licenseType = null;
		// Without a product, every license counts, expired ones included. compareTo <= 0 lets a
		// later equal or greater type replace the current one, so the greatest type wins: types X
		// < Y held as X, Y, X give Y. While nothing is chosen, even a null type is taken.
		if (product == null) {
			for (Iterator<LicenseInfo> iterator = licenses.iterator(); iterator
					.hasNext();) {
				LicenseInfo licenseInfo = iterator.next();
				if (licenseType == null
						|| (licenseInfo.getLicenseType() != null && licenseType
								.compareTo(licenseInfo.getLicenseType()) <= 0)) {
					licenseType = licenseInfo.getLicenseType();
				}
			}
			return licenseType;
		}
		if (product.getProductId() == null) {
			return null;
		}
		for (Iterator<LicenseInfo> iterator = this.licenses.iterator(); iterator
				.hasNext();) {
			LicenseInfo licenseInfo = iterator.next();
			if (licenseInfo.isCompatibleWithProduct(product)) {
				if (licenseType == null
						|| (licenseInfo.getLicenseType() != null && licenseType
								.compareTo(licenseInfo.getLicenseType()) <= 0)) {
					licenseType = licenseInfo.getLicenseType();
				}
			}
		}
		return licenseType;
	}

	/**
	 * 判断是否过期
	 */
	public boolean isExpired(Product product) {
		// Returns false as soon as one license (compatible with the product, when one is given)
		// has not expired, so an empty list counts as expired.
		if (product == null) {
			for (Iterator<LicenseInfo> iterator = this.licenses.iterator(); iterator
					.hasNext();) {
				LicenseInfo licenseInfo = iterator.next();
				if (!licenseInfo.isExpired()) {
					return false;
				}
			}
			return true;
		} else {
			for (Iterator<LicenseInfo> iterator = this.licenses.iterator(); iterator
					.hasNext();) {
				LicenseInfo licenseInfo = iterator.next();
				if (licenseInfo.isCompatibleWithProduct(product) && !licenseInfo.isExpired()) {
					return false;
				}
			}
			return true;
		}
	}
}
