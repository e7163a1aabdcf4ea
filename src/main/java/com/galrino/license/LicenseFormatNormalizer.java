/*
 * Rewrites license text into a fixed line layout. splitParts cuts the text at the first and last
 * run of seven hyphens, and replaceWhiteSpaces strips all whitespace from the middle part.
 * normalize regroups that middle and rejoins it with the unchanged text before and after.
 */
package com.galrino.license;

/**
 * 规范化license文件
 *
 */
public class LicenseFormatNormalizer {

	/**
	 * 空格的字符匹配模式
	 */
	private static String WHITESPACE = "\\s";

	/**
	 * 将license文件内容进行规范化
	 *
	 * @param text
	 *            规范化之前的license
	 *
	 * @return 规范化之后的license
	 */
	public static String normalize(String text) {
		String[] parts = splitParts(text);
		if (parts == null) {
			return text;
		}
		String licenseText = replaceWhiteSpaces(parts[1]);
		// Text with no separator, or a middle shorter than 148 characters after stripping, comes
		// back unchanged.
		if (licenseText.length() < 2 * 74) {
			return text;
		}
		// The first and last 73 characters each become one line split into space-separated groups
		// (31, 5, 7, 30 and 32, 3, 7, 31), while the rest is wrapped every 76 characters; for
		// example, 160 characters leave a single 14-character middle line.
		String rest = licenseText.substring(73, licenseText.length() - 73);
		int tailStart = licenseText.length() - 73;
		StringBuilder sb = new StringBuilder();
		sb.append(licenseText.substring(0, 31));
		sb.append(" ");
		sb.append(licenseText.substring(31, 36));
		sb.append(" ");
		sb.append(licenseText.substring(36, 43));
		sb.append(" ");
		sb.append(licenseText.substring(43, 73));
		sb.append(System.getProperty("line.separator"));
		while (rest.length() > 76) {
			sb.append(rest.substring(0, 76));
			sb.append(System.getProperty("line.separator"));
			rest = rest.substring(76);
		}
		if (rest.length() > 0) {
			sb.append(rest);
			sb.append(System.getProperty("line.separator"));
		}
		sb.append(licenseText.substring(tailStart, tailStart + 32));
		sb.append(" ");
		sb.append(licenseText.substring(tailStart + 32, tailStart + 35));
		sb.append(" ");
		sb.append(licenseText.substring(tailStart + 35, tailStart + 42));
		sb.append(" ");
		sb.append(licenseText.substring(tailStart + 42));
		String prefix = parts[0];
		if (prefix == null || prefix.length() == 0) {
			prefix = "";
		} else {
			// A line separator is added only when the prefix does not already end in a newline.
			if (prefix.charAt(prefix.length() - 1) != '\n') {
				prefix += System.getProperty("line.separator");
			}
		}
		return prefix
				+ sb.toString()
				+ (((parts[2] == null) || (parts[2].length() <= 0)) ? ""
						: System.getProperty("line.separator") + parts[2]);
	}

	/**
	 * 去掉空格字符
	 */
	protected static String replaceWhiteSpaces(String text) {
		if (text == null) {
			return null;
		}
		return text.replaceAll(WHITESPACE, "");
	}

	/**
	 * 将license拆分成3部分
	 */
	protected static String[] splitParts(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = new String[3];
		String separator = "-------";
		int start = text.indexOf(separator);
		if (start < 0) {
			return null;
		}
		// With a single separator, start and end cover the same run, so the middle part is just
		// the seven hyphens.
		int end = text.lastIndexOf(separator);
		end += separator.length();
		parts[0] = text.substring(0, start);
		parts[1] = text.substring(start, end);
		parts[2] = text.substring(end);
		return parts;
	}
}
