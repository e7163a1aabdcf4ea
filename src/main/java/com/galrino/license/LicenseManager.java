package com.galrino.license;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the registered license sources and answers licensing queries by combining their answers.
 * Sources are consulted in the order they were added.
 */
public class LicenseManager {

    private List<LicenseSource> licenseSources = new ArrayList<LicenseSource>();
    private Product defaultProduct = null;
    private LicenseStorage licenseStorage = null;

    private static LicenseManager instance = null;

    /**
     * Created on the first call. After that, every caller shares this one instance together with
     * its sources, default product and storage.
     */
    public static LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * Reinitialize LicenseManager, remove all previously defined sources,
     * selected default product and license storage.
     */
    public void reinit() {
        // Once cleared, isExpired returns true and getLicenseType returns null until new sources
        // are added, because both loop over an empty list.
        licenseSources.clear();
        defaultProduct = null;
        licenseStorage = null;
    }

    /**
     * Add license source.
     *
     * @param licenseSource
     * @return true if license source is added or false if it's already
     *         registered
     */
    public boolean addLicenseSource(LicenseSource licenseSource) {
        // Duplicates are detected with equals(), so a source that is equal to one already
        // registered is rejected.
        if (!licenseSources.contains(licenseSource)) {
            return licenseSources.add(licenseSource);
        }
        return false;
    }

    /**
     * Set default product. Product can still be overridden while calling
     * isLicensed method.
     *
     * @param product
     */
    public void setDefaultProduct(Product product) {
        this.defaultProduct = product;
    }

    /**
     * Remove previously added license source.
     *
     * @param licenseSource
     * @return true if license source was removed, false if it wasn't found in
     *         list.
     */
    public boolean removeLicenseSource(LicenseSource licenseSource) {
        return licenseSources.remove(licenseSource);
    }

    /**
     * Get descriptions of all previously added sources.
     *
     * @return
     */
    public List<String> getSourcesDescriptions() {
        List<String> descriptions = new ArrayList<String>();
        // A source whose description is null is skipped, so the result can be shorter than the
        // number of sources.
        for (Iterator<LicenseSource> iterator = licenseSources.iterator(); iterator
                .hasNext();) {
            LicenseSource source = iterator.next();
            String description = source.getDescription();
            if (description != null) {
                descriptions.add(description);
            }
        }
        return descriptions;
    }

    /**
     * Register license storage. License storage is used by storeLicense for
     * storing new licenses; licenses replaced by a newly stored license are
     * removed from the license sources.
     *
     * @see LicenseStorage
     * @param storage
     */
    public void setLicenseStorage(LicenseStorage storage) {
        this.licenseStorage = storage;
    }

    /**
     * Get product to pass for license source's isLicensed(Product, String)
     * method.
     *
     * @param product
     *            Product passed to LiceseManager's isLicensed(Product, String)
     *            method. If that object is null, the defaultProduct will be
     *            returned.
     * @return
     */
    private Product getProductToCheck(Product product) {
        // The default product may itself be null, and it is passed to the sources as it is.
        if (product != null) {
            return product;
        } else {
            return defaultProduct;
        }
    }

    /**
     * Check if specified feature (item) is licensed.
     *
     * @param product
     * @param item
     * @return
     */
    public boolean isLicensed(Product product, String item) {
        return isLicensed(product, item, false);
    }

    /**
     * Check if specified feature (item) is licensed.
     *
     * @param product
     *            Product to be checked for compatibility with product specified
     *            in license file
     * @param item
     *            Feature identifier (name)
     * @param checkOnlyMostRecent
     *            If this parameter is set only the value of the most recent
     *            license is checked. Otherwise all license flags for specified
     *            item and product are taken and checked against Boolean; if at
     *            least one of them is true the item is considered licensed
     *            ('OR' logic is used).
     * @return true if feature is licensed.
     */
    public boolean isLicensed(Product product, String item,
            boolean checkOnlyMostRecent) {

        // This path passes product straight through without falling back to defaultProduct. A null
        // product therefore finds no license and returns false.
        if (checkOnlyMostRecent) {
            String licenseValue = getMostRecentLicensedValue(product, item);
            if (licenseValue == null) {
                return false;
            }
            try {
                // Only "true", in any letter case, parses as true. Any other text, including null,
                // counts as false.
                return Boolean.parseBoolean(licenseValue);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        String[] featureFlags = getLicensedValue(product, item);
        if (featureFlags == null) {
            return false;
        }
        // OR across all values: the first "true" wins. For example, ["false", "TRUE"] gives true.
        for (int i = 0; i < featureFlags.length; i++) {
            try {
                if (Boolean.parseBoolean(featureFlags[i])) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Get candidate most recent (timestamp) license value for feature specified
     * with key.
     *
     * @param key
     * @return most recent (timestamp) value for license feature. If license is
     *         not found on sources null is returned.
     */
    public String getMostRecentLicensedValue(Product product, String key) {
        // Expired licenses are excluded here.
        LicenseInfo license = getMostRecentLicense(product, false);
        if (license != null) {
            return license.getLicensedValue(product, key);
        }
        return null;
    }

    /**
     * Get license value(s) for specified key and product. Values are taken from
     * all registered license sources and added to an array.
     *
     * @param product
     * @param key
     *            Feature identifier (name)
     * @return String array with value(s) on all available sources or null if no
     *         values are available.
     */
    public String[] getLicensedValue(Product product, String key) {
        // Values from all sources are concatenated in source order. Null entries inside a source's
        // array are kept.
        List<String> featureFlagList = new ArrayList<String>();
        for (Iterator<LicenseSource> it = licenseSources.iterator(); it
                .hasNext();) {
            LicenseSource licenseSource = it.next();
            String[] featureValues = licenseSource.getLicensedValue(
                    getProductToCheck(product), key);
            if (featureValues != null) {
                for (String value : featureValues) {
                    featureFlagList.add(value);
                }
            }
        }
        // An empty result is reported as null, never as an empty array.
        if (featureFlagList.size() == 0) {
            return null;
        }

        return featureFlagList.toArray(new String[0]);
    }

    /**
     * Get license integer value(s) for specified key and product. Values are
     * taken from all registered license sources and added to an array. If one
     * of values found on license sources is not a proper integer, null is
     * returned.
     *
     * @param product
     * @param key
     *            Feature identifier (name)
     * @return Integer array with value(s) from all available sources or null if
     *         no values are available.
     */
    public int[] getLicensedValueInt(Product product, String key) {
        String[] featureValues = getLicensedValue(product, key);
        if (featureValues == null) {
            return null;
        }
        int[] result = new int[featureValues.length];
        for (int i = 0; i < featureValues.length; i++) {
            try {
                // One unparsable value voids the whole result. For example, ["5", "x"] gives null,
                // not [5]. A null entry also throws NumberFormatException.
                int parsed = Integer.parseInt(featureValues[i]);
                result[i] = parsed;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            }

        }
        return result;
    }

    /**
     * Get minimal license integer value for specified key and product. Values
     * are taken from all registered licene sources. Returned value is minimal
     * number found in integer values available on license sources. If no
     * values are found on license sources, or one of them is not a proper
     * integer, the maximal possible integer is returned.
     *
     */
    public int getLicensedValueIntMin(Product product, String key) {
        int[] allValues = getLicensedValueInt(product, key);
        // Callers cannot tell "no value" or "bad value" apart from a real value of
        // Integer.MAX_VALUE. For example, ["5", "3"] gives 3.
        if (allValues == null) {
            return Integer.MAX_VALUE;
        }
        int min = Integer.MAX_VALUE;
        for (int value : allValues) {
            if (value < min) {
                min = value;
            }
        }
        return min;
    }

    /**
     * Get maximum license integer value for specified key and product. Values
     * are taken from all registered license sources. Returned value is maximal
     * number found on license sources for specified key. If no values are
     * found on license sources, or one of them is not a proper integer, the
     * minimal possible integer is returned.
     *
     */
    public int getLicensedValueIntMax(Product product, String key) {
        int[] allValues = getLicensedValueInt(product, key);
        // Same rule as the minimum, mirrored: ["5", "3"] gives 5, and a missing or bad value gives
        // Integer.MIN_VALUE.
        if (allValues == null) {
            return Integer.MIN_VALUE;
        }
        int max = Integer.MIN_VALUE;
        for (int value : allValues) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * Get license date value(s) for specified key and product. Values are
     * taken from all registered license sources and parsed in the form
     * yyyy-MM-dd. If one of values found on license sources is not a proper
     * date, null is returned.
     *
     * @param product
     * @param key
     *            Feature identifier (name)
     * @return Date array with value(s) from all available sources or null if
     *         no values are available.
     */
    public Date[] getLicensedValueDate(Product product, String key) {
        String[] featureValues = getLicensedValue(product, key);
        if (featureValues == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        Date[] result = new Date[featureValues.length];
        for (int i = 0; i < featureValues.length; i++) {
            try {
                result[i] = format.parse(featureValues[i]);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        return result;
    }

    /**
     * A null product always yields null. Compatibility is decided by the license
     * (isCompatibleWithProduct). On equal timestamps the strict comparison keeps the license found
     * first in source order.
     */
    private LicenseInfo getMostRecentLicense(Product product, boolean includeExpired) {
        if (product == null) {
            return null;
        }
        LicenseInfo recentLicenseInfo = null;
        List<LicenseInfo> allLicenses = getAllLicenses();
        for (Iterator<LicenseInfo> it = allLicenses.iterator(); it.hasNext();) {
            LicenseInfo licenseInfo = it.next();
            if (licenseInfo.isCompatibleWithProduct(product)) {
                if (!includeExpired && licenseInfo.isExpired()) {
                    continue;
                }
                if ((recentLicenseInfo == null)
                        || recentLicenseInfo.getGenerationTimestamp() < licenseInfo
                                .getGenerationTimestamp()) {
                    recentLicenseInfo = licenseInfo;
                }
            }
        }
        return recentLicenseInfo;
    }

    /**
     * Get most recent (timestamp) license info among licenses that are not
     * expired.
     *
     * @param product
     * @return most recent license on all sources only for specified product or
     *         null if license is not found
     */
    public LicenseInfo getMostRecentLicense(Product product) {
        return getMostRecentLicense(product, false);
    }

    /**
     * Gets all licenses from all sources.
     *
     * @param filterProduct
     *            If null is passed, this method will call getAllLicenses() and
     *            return result. If filterProduct is non null LicenseManager
     *            will buil list with all licenses compatible with specified
     *            product.
     * @return gets all licenses on this manager.
     */
    public List<LicenseInfo> getLicenses(Product filterProduct) {
        // Here compatibility is decided by filterProduct.isCompatible, which is the reverse
        // direction from getMostRecentLicense.
        if (filterProduct == null) {
            return getAllLicenses();
        }

        List<LicenseInfo> matchedLicenseList = new ArrayList<LicenseInfo>();
        List<LicenseInfo> allLicenseList = getAllLicenses();

        Iterator<LicenseInfo> allLicenseIterator = allLicenseList.iterator();
        while (allLicenseIterator.hasNext()) {
            LicenseInfo licenseInfo = allLicenseIterator.next();
            List<Product> productList = licenseInfo.getProducts();
            // A license is added once for every compatible product it lists, so the same license
            // can appear more than once in the result.
            Iterator<Product> productIterator = productList.iterator();
            while (productIterator.hasNext()) {
                Product product = productIterator.next();
                if (product == null) {
                    continue;
                }
                if (filterProduct.isCompatible(product)) {
                    matchedLicenseList.add(licenseInfo);
                }
            }
        }
        return matchedLicenseList;
    }

    /**
     * Private method to return all available licenses from all license sources.
     *
     * @return List of LicenseInfo objects taken from all license sources.
     */
    private List<LicenseInfo> getAllLicenses() {
        // A fresh list is built on every call. Sources that return null are skipped.
        List<LicenseInfo> licenses = new ArrayList<LicenseInfo>();
        for (Iterator<LicenseSource> iterator = licenseSources.iterator(); iterator
                .hasNext();) {
            LicenseSource source = iterator.next();
            List<LicenseInfo> sourceLicenses = source.getAllLicenses();
            if (sourceLicenses != null) {
                licenses.addAll(sourceLicenses);
            }
        }
        return licenses;
    }

    /**
     * Parse license from given stream.
     *
     * @param inputStream
     *            Stream containing license
     * @return LicenseInfo object
     * @throws IOException
     * @throws ParseException
     */
    public LicenseInfo parseLicense(InputStream inputStream) throws IOException, ParseException {
        return LicenseParser.parseLicense(inputStream);
    }

    /**
     * Add specified license to the license storage. All existing licenses
     * replaced by the stored license are removed.
     *
     * @param licenseInfo License info
     * @param overwrite
     * @return true if at least one existing license was removed
     * @throws IOException
     * @throws ParseException
     */

    public boolean storeLicense(LicenseInfo licenseInfo, boolean overwrite) throws IOException,
            ParseException {
        boolean erased = false;
        // Storing requires a storage; without one a NullPointerException is thrown before anything
        // is changed.
        if (licenseStorage != null) {
            LicenseInfo stored = licenseStorage.storeLicense(licenseInfo, overwrite);
            // A null result from the storage means nothing was stored. In that case no license is
            // removed and false is returned.
            if (stored != null) {
                // new license inserted (stored)
                List<LicenseInfo> allLicenses = getAllLicenses();
                // The scan runs after storing, so the list is taken from the sources' state at
                // that point.
                for (Iterator<LicenseInfo> it = allLicenses.iterator(); it
                        .hasNext();) {
                    LicenseInfo licInfo = it.next();
                    if (stored.isReplacementOf(licInfo)) {
                        // removeLicense stops at the first source that removes the number, so
                        // copies of the same license in later sources remain.
                        this.removeLicense(licInfo.getLicenseNo());
                        // at least one license removed...
                        erased = true;
                    }
                }
            }
        } else {
            throw new NullPointerException("No license storage available");
        }
        return erased;
    }

    /**
     * Remove license with specified license number. Sources are tried in turn
     * until one of them removes the license. If license is not found on any
     * source return false, if licence is removed return true.
     *
     * @param licenseNo
     * @return true if license has been removed from one of the sources
     */

    public boolean removeLicense(String licenseNo) {
        for (Iterator<LicenseSource> it = licenseSources.iterator(); it
                .hasNext();) {
            LicenseSource licenseSource = it.next();
            // Sources are tried in registration order, and the search ends at the first success.
            if (licenseSource.removeLicense(licenseNo)) {
                return true;
            }
        }
        // specified license was not found on any source
        return false;
    }

    /**
     * Check if license is expired on all license sources.
     *
     * @param product
     * @return true if all licenses are expired. If there is at least one valid
     *         license returns false.
     */

    public boolean isExpired(Product product) {
        // With no sources registered the loop does not run, and true is returned.
        for (Iterator<LicenseSource> it = licenseSources.iterator(); it
                .hasNext();) {
            LicenseSource licenseSource = it.next();
            boolean expired = licenseSource.isExpired(product);
            if (!expired) {
                // there is at least one licensed product
                return false;
            }
        }
        // at this point all products have expired license
        return true;
    }

    /**
     * Get license type for specified product. If type is not defined， which
     * means that this product is not used in this application， return null
     *
     * @param product
     * @return LicenseType for specified product
     */

    public LicenseType getLicenseType(Product product) {
        // When several sources report a type, the greatest one according to compareTo wins.
        // Sources that report null are ignored.
        LicenseType licensedType = null;
        for (Iterator<LicenseSource> it = licenseSources.iterator(); it
                .hasNext();) {
            LicenseSource licenseSource = it.next();
            LicenseType type = licenseSource.getLicenseType(product);
            if (type != null) {
                if (licensedType == null) {
                    licensedType = type;
                } else {
                    if (licensedType.compareTo(type) < 0)
                        licensedType = type;
                }
            }
        }
        return licensedType;
    }

    /**
     * Check if specified product is running as evaluation version
     *
     * @param product
     * @return true if specified product is running as evaluation version.
     */

    public boolean isEvaluation(Product product) {
        // Identity comparison with the LicenseType constants. A null type (no source knows the
        // product) is never evaluation.
        return (getLicenseType(product) == LicenseType.EVALUATION);
    }

    public boolean isEvaluation(String productId, int majorVersion,
            int minorVersion) {
        // The product is built with null as its first constructor argument.
        Product product = new Product(null, productId, majorVersion,
                minorVersion);
        return isEvaluation(product);
    }

    /**
     * Check if specified product is running as community version
     *
     * @param product
     * @return true if specified product is running as community version.
     */

    public boolean isCommunity(Product product) {
        return (getLicenseType(product) == LicenseType.COMMUNITY);
    }

    /**
     * Check if specified product is running as community version
     *
     * @param productId
     * @param majorVersion
     * @param minorVersion
     * @return true if specified product is running as community version.
     */

    public boolean isCommunity(String productId, int majorVersion,
            int minorVersion) {
        // Same construction as isEvaluation(String, int, int).
        Product product = new Product(null, productId, majorVersion,
                minorVersion);
        return isCommunity(product);
    }

    /**
     * Check if specified product is running as commercial version
     *
     * @param product
     * @return true if specified product is running as commercial version.
     */

    public boolean isCommercial(Product product) {
        return (getLicenseType(product) == LicenseType.COMMERCIAL);
    }

    /**
     * Check if specified product is running as commercial version
     *
     * @param productId
     * @param majorVersion
     * @param minorVersion
     * @return true if specified product is running as commercial version.
     */

    public boolean isCommercial(String productId, int majorVersion,
            int minorVersion) {
        // Same construction as isEvaluation(String, int, int).
        Product product = new Product(null, productId, majorVersion,
                minorVersion);
        return isCommercial(product);
    }

}
