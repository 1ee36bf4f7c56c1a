package com.nortetix.license.client;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.shared.StringUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class that manages validating a license. A separate {@link License} object is instantiated and used for
 * determining most license validation criteria.
 */
public class Registration implements Serializable
{
    /** The log. */
    private static final Logger log = Logger.getLogger(Registration.class.getName());

    /** The default demo timeout. */
    private static final long DEMO_TIMEOUT_MILLIS = 2 * 60 * 60 * 1000L; // 2 hours in ms

    /** The init time. */
    private static final String INIT_TIME = "initTime";

    /**
     * The store number of portfolio.
     */
    public static final int PORTFOLIO_PRODUCT_ID = 35;

    /**
     * The store number for mirrorsync.
     */
    public static final int MIRRORSYNC_PRODUCT_ID = 57;

    /** The major version and the minimum major version. */
    private final byte majorVersion, minimumMajorVersion;

    private final short storeNumber;

    /** The major release date. */
    private final Date majorReleaseDate;

    private final Date buildDate;

    private final String versionName;

    /** The key data. */
    private String licenseKey;

    /** The registered to. */
    private String companyName;

    /**
     * Null means the license is rebuilt from licenseKey and companyName on the next checkLicense.
     */
    @Nullable private License cachedLicense;

    /**
     * True once expirationDate has been computed for the current cachedLicense.
     */
    private boolean didSetExpirationDate = false;

    /**
     * Epoch milliseconds. A value of 0 means not yet computed.
     */
    private long expirationDate = 0;

    /**
     * requireLicenseKey rejects empty keys. The two portfolio flags decide which portfolio
     * variants are accepted.
     */
    private boolean requireLicenseKey = false, portfolioAllowed = true, fbaPortfolioAllowed = true;

    /** Any error encountered while setting the key and/or registered-to data */
    private InvalidLicenseException storedLicenseError;

    /** Determines if the license installed should work on any server or if it must match whatever's embedded */
    private boolean networkLicenseCheckRequired = true;

    /**
     * Defaults to 7,200,000 ms. A change takes effect only when the demo deadline is next
     * computed.
     */
    private long demoTimeoutMillis = DEMO_TIMEOUT_MILLIS;

    /**
     * Sets the store info.
     *
     * @param majorVersion the major version
     * @param minimumMajorVersion the minimum major version
     * @param versionName the version name
     * @param storeNumber the store number
     * @param majorReleaseDate the major release date
     * @param buildDate the build date
     */
    public Registration(byte majorVersion, byte minimumMajorVersion, String versionName, short storeNumber, Date majorReleaseDate, Date buildDate)
    {
        // Store number and major version must be positive. minimumMajorVersion is not checked
        // here; a value of 0 or below falls back to majorVersion in getMinimumMajorVersion().
        if (storeNumber <= 0) {
            throw new IllegalArgumentException("storeNumber must be greater than zero.");
        }
        if (majorVersion <= 0) {
            throw new IllegalArgumentException("majorVersion must be greater than zero.");
        }
        this.majorVersion = majorVersion;
        this.minimumMajorVersion = minimumMajorVersion;
        this.versionName = versionName;
        this.storeNumber = storeNumber;
        this.majorReleaseDate = majorReleaseDate;
        this.buildDate = buildDate;
    }

    public Registration(
        final byte majorVersion,
        byte minimumMajorVersion,
        String versionName,
        final short storeNumber,
        final String majorReleaseDate,
        final Date buildDateParam)
    {
        this(majorVersion, minimumMajorVersion, versionName, storeNumber, dateFor(majorReleaseDate), buildDateParam);
    }

    public Registration(DeploymentInfo instance)
    {
        // Narrowing casts wrap out-of-range values. For example, a major version of 200 becomes
        // -56 and is rejected by the constructor.
        this
            (
                (byte)(int)instance.getMajorVersion(),
                (byte) instance.getMinimumMajorVersion(),
                instance.getVersion(),
                (short) instance.getStoreNumber(),
                instance.getMajorReleaseDate(),
                instance.getLicenseCutoffDate()
            );
    }

    /**
     * Parses a short US-format date.
     *
     * @param majorReleaseDate the date text
     * @return the date
     */
    private static Date dateFor(final String majorReleaseDate)
    {
        try
        {
            // The short US pattern is month/day/two-digit year. Text that fails to parse surfaces
            // as an unchecked RuntimeException that wraps the ParseException.
            return DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse(majorReleaseDate);
        }
        catch (final ParseException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true if the key data was set, false if it wasn't set (or if the same values were provided twice).
     *
     * @param companyName the registered to
     * @param licenseKey the key data
     * @return true, if successful
     */
    public boolean setInfo(final String companyName, final String licenseKey)
    {
        synchronized (this) {
            // A pair that already failed returns false, so the stored error stays in place and the
            // same rejected values are not validated again. When an error is stored, both
            // arguments must be non-null.
            if (storedLicenseError != null
                && companyName.equals(storedLicenseError.getLicensedTo())
                && licenseKey.equals(storedLicenseError.getLicenseKey())) {
                return false;
            }
            if (this.companyName != null && this.companyName.equals(companyName) && this.licenseKey != null && this.licenseKey.equals(licenseKey)) {
                return false;
            }
            // Each setter drops the cached license and clears the stored error, so the next
            // checkLicense rebuilds from the new values.
            setCompanyName(companyName);
            setLicenseKey(licenseKey);
            return true;
        }
    }

    /**
     * Gets the registered to.
     *
     * @return the registered to
     */
    public String getCompanyName()
    {
        return companyName;
    }

    /**
     * Sets the company name.
     *
     * @param companyName the new company name
     */
    public void setCompanyName(final String companyName)
    {
        this.companyName = companyName;
        // Clearing the cache also resets didSetExpirationDate, so the expiration is recomputed for
        // the new values.
        setCachedLicense(null);

        // this may have fixed a problem with the prior license
        synchronized (this) {
            storedLicenseError = null;
        }
    }

    /**
     * Gets the key data.
     *
     * @return the key data
     */
    public String getLicenseKey()
    {
        return licenseKey;
    }

    /**
     * Sets the key data.
     *
     * @param key the new license key
     */
    public void setLicenseKey(final String key)
    {
        this.licenseKey = key;
        setCachedLicense(null);
        // this may have fixed a problem with the prior license
        synchronized (this) {
            storedLicenseError = null;
        }
    }

    /**
     * Gets the major version.
     *
     * @return the major version
     */
    public byte getMajorVersion()
    {
        return majorVersion;
    }

    /**
     * Gets the major release date.
     *
     * @return the major release date
     */
    public Date getMajorReleaseDate()
    {
        return majorReleaseDate;
    }

    public Date getBuildDate()
    {
        return buildDate;
    }

    /**
     * Gets the store number.
     *
     * @return the store number
     */
    public short getStoreNumber()
    {
        return storeNumber;
    }

    /**
     * Gets the version name.
     *
     * @return the version name
     */
    public String getVersionName()
    {
        return versionName;
    }

    public long getDemoTimeoutMillis()
    {
        return demoTimeoutMillis;
    }

    public void setDemoTimeoutMillis(long demoTimeoutMillis)
    {
        this.demoTimeoutMillis = demoTimeoutMillis;
    }

    /**
     * Checks the license for the given key and registered-to data and throws an {@link InvalidLicenseException} if there's any problem.
     *
     * @throws InvalidLicenseException if the key data is invalid
     */
    public void checkLicense()
        throws InvalidLicenseException
    {
        synchronized (this)
        {
            // A stored error is rethrown before any other check. Only setCompanyName,
            // setLicenseKey or storeLicenseError(null) clear it.
            if (storedLicenseError != null)
            {
                // an earlier error was stored for the current key/company name
                throw storedLicenseError;
            }
        }

        final String licenseKey = getLicenseKey();
        final String companyName = getCompanyName();
        // With requireLicenseKey set, an empty key is rejected before a demo license could be
        // created.
        if ((licenseKey == null || licenseKey.isEmpty()) && requireLicenseKey)
        {
            throw new InvalidLicenseException("This product must be registered with a valid license key.", licenseKey);
        }

        if (cachedLicense == null)
        {
            // A demo license is used only when both key and company name are empty. If either one
            // is filled, createLicense is used, and it may throw.
            if ((licenseKey == null || licenseKey.isEmpty()) && (companyName == null || companyName.isEmpty())) {
                cachedLicense = createDemoLicense();
            } else {
                cachedLicense = createLicense(licenseKey, companyName);
            }
        }

        // variant 0 is the demo variant
        if (!didSetExpirationDate)
        {
            if (cachedLicense.getVariant() == 0)
            {
                log.info("Registered successfully with demo license; will run for two hours after launch. (Registration object " + System.identityHashCode(this) + ")");
                // A fresh demo deadline is computed only while no expiration date is recorded.
                // With the default timeout and a launch at T, the deadline is T + 7,200,000 ms.
                if (getExpirationDate() == 0)
                {
                    // Set the demo expiration relative to when the product was launched
                    setExpirationDate(getInitTime() + getDemoTimeoutMillis());
                    log.log(Level.INFO, "Expiration date " + new Date(getExpirationDate()));
                }
                // Keeps the earlier of the launch-based deadline and the demo license's own
                // expiration date.
                if (cachedLicense.getExpirationDate() < getExpirationDate())
                {
                    // the key may have expired before the demo timeout has expired
                    setExpirationDate(cachedLicense.getExpirationDate());
                }
            }
            else
            {
                log.fine("Registered successfully.");
                setExpirationDate(cachedLicense.getExpirationDate());
            }
            didSetExpirationDate = true;
        }
        // A demo also counts as expired when the clock reads earlier than the recorded launch
        // time. An expirationDate still at 0 makes every license expired.
        final boolean isExpired = (System.currentTimeMillis() > expirationDate) || (cachedLicense.getVariant() == 0 && System.currentTimeMillis() < getInitTime());
        // Portfolio licenses skip the product-code, minimum-version and expiry checks in the else
        // branch. Only the build-date, annual and deactivation checks below still apply to them.
        if (cachedLicense.isPortfolio())
        {
            // variant 5 is the FBA portfolio variant
            if (cachedLicense.getVariant() == 5 && !isFbaPortfolioAllowed())
            {
                throw new InvalidLicenseException("This product is not covered by the FBA Portfolio license.", cachedLicense);
            }
            else if (cachedLicense.getVariant() != 5 && !isPortfolioAllowed())
            {
                throw new InvalidLicenseException("This product is not covered by the Acme Portfolio license.", cachedLicense);
            }
            // This runs after the allowed-flag checks, so a disallowed portfolio reports that
            // error first even when its variant is 0.
            if (cachedLicense.getVariant() == 0)
            {
                throw new InvalidLicenseException("Portfolio licenses cannot use DEMO variants", cachedLicense);
            }
            else if (cachedLicense.getVersion() != 1)
            {
                throw new InvalidLicenseException("This Portfolio license has an embedded version of '" + cachedLicense.getVersion() + "'; version must be '1' for Portfolio licenses.", cachedLicense);
            }
        }
        else
        {
            if (storeNumber != cachedLicense.getProductCode())
            {
                throw new InvalidLicenseException("License key provided is for a different product (expected " + storeNumber + "; found " + cachedLicense.getProductCode() + ")", licenseKey, companyName);
            }
            else if (cachedLicense.getVersion() > 0 && cachedLicense.getVersion() < getMinimumMajorVersion())
            {
                throw new InvalidLicenseException("License is for an older product version.", licenseKey, companyName);
            }
            else if (isExpired)
            {
                if (cachedLicense.getVariant() == 0)
                {
                    throw new ExpiredLicenseException("DEMO mode expired! (" + storeNumber + ") You can continue to run in demo mode by restarting FileMaker, or you can register with a valid license key from https://www.vendor.example.", cachedLicense.getEncryptedKey());
                }
                else
                {
                    throw new ExpiredLicenseException("This license key expired on " + new Date(getExpirationDate()), cachedLicense.getEncryptedKey());
                }
            }
        }

        final Date buildDate = this.buildDate;
        // This is skipped when no build date was given or the license has a max release date of 0.
        if (buildDate != null && cachedLicense.getMaxReleaseDate() != 0 && buildDate.getTime() > cachedLicense.getMaxReleaseDate())
        {
            final DateFormat df = DateFormat.getDateInstance();

            throw new ExpiredLicenseException
                (
                    "Your license covers products released up to " + df.format(new Date(cachedLicense.getMaxReleaseDate())) +
                        ", but the release date is " + df.format(buildDate) + ". " +
                        "Renew your license at https://vendor.example/renew (order ID " + cachedLicense.getOrderID() + " / registered to " + companyName + ")",
                    cachedLicense.getEncryptedKey()
                );
        }

        // days 2+ after the expiration, and only if the product's annual licensing
        if (System.currentTimeMillis() - (1000 * 60 * 60 * 24) > cachedLicense.getMaxReleaseDate() && isAnnualLicensing())
        {
            final DateFormat df = DateFormat.getDateInstance();

            throw new ExpiredLicenseException
                (
                    "Your license expired on " + df.format(new Date(cachedLicense.getMaxReleaseDate())) + ". " +
                        "Renew your license at https://vendor.example/renew (order ID " + cachedLicense.getOrderID() + " / registered to " + companyName + ")",
                    cachedLicense.getEncryptedKey()
                );
        }

        // variant 127 marks a deactivated license
        if (cachedLicense.getVariant() == 127)
        {
            throw new BlacklistedLicenseException("This license has been deactivated.", cachedLicense);
        }
    }

    private boolean isAnnualLicensing()
    {
        try
        {
            // MirrorSync versions 6.9 and newer use annual-licensing logic
            return storeNumber == Registration.MIRRORSYNC_PRODUCT_ID && Float.parseFloat(getVersionName()) >= 6.9f;
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, "Could not determine if this registration is for an annual product", e);
            return false;
        }
    }

    @NotNull
    protected License createLicense(String licenseKey, String companyName) throws InvalidLicenseException
    {
        return new License(licenseKey, companyName);
    }

    /**
     * Subclasses may override this method. The demo license has variant 0 and the current store
     * number and major version.
     */
    @NotNull
    protected License createDemoLicense()
    {
        // Demo license valid from the launch time until the demo timeout has passed
        final long initTime = getInitTime();

        return
            new License
                (
                    0,
                    storeNumber,
                    majorVersion,
                    (byte) 0,
                    initTime,
                    initTime + getDemoTimeoutMillis(),
                    Long.MAX_VALUE,
                    null,
                    null
                );
    }

    /**
     * Gets the system property key for the init time.
     *
     * @return the string
     */
    private String initTimePrefKey()
    {
        // The key is "com.nortetix.license.client.RegistrationinitTime", the class name with the
        // suffix appended directly.
        return Registration.class.getName() + INIT_TIME;
    }

    /**
     * Gets the init time.
     *
     * @return the init time
     */
    private long getInitTime()
    {
        final Properties p = System.getProperties();
        final String timeInitText = initTimePrefKey();
        // The launch time lives in the JVM-wide system properties as a Long under the key from
        // initTimePrefKey(), so every Registration in the process shares one demo clock, and it
        // restarts only when the process restarts.
        final Long initTime = (Long) p.get(timeInitText);
        if (initTime == null)
        {
            // first time - set the preference so that it can be retrieved later in this session.
            final long currentTimeMillis = System.currentTimeMillis();
            // This stores a Long object rather than a String, so System.getProperty will not
            // return it, and any String put under the same key makes the cast above throw
            // ClassCastException.
            p.put(timeInitText, currentTimeMillis);
            return currentTimeMillis;
        }
        else
        {
            return initTime;
        }
    }

    /**
     * Gets the license info.
     *
     * @return the license info
     */
    public final String getLicenseInfo()
    {
        try
        {
            checkLicense();
            // A normal return from checkLicense leaves cachedLicense set, so this never fails at
            // this point.
            return getLicenseInfo(Objects.requireNonNull(cachedLicense), expirationDate);
        }
        catch (final InvalidLicenseException ex)
        {
            log.log(Level.WARNING, "Invalid license", ex);
            return ex.getMessage();
        }
    }

    /**
     * Gets the license info.
     *
     * @param authorizationData the authorization data
     * @return the license info
     */
    public String getLicenseInfo(final License authorizationData, final long expirationDate)
    {
        final StringBuilder result = new StringBuilder();
        result.append("Major Version: ").append(getMajorVersion()).append(StringUtils.CR);
        result.append("Type: ").append(authorizationData.getVariantName()).append(StringUtils.CR);
        result.append("Registered To: ").append(authorizationData.getRegisteredTo()).append(StringUtils.CR);
        // Long.MAX_VALUE means no expiration, and the line is left out.
        if (expirationDate != Long.MAX_VALUE)
        {
            String expirationLabel = authorizationData.isPortfolio() ? "Portfolio renewal date: " : "Expires on: ";
            result.append(expirationLabel).append(DateFormat.getDateTimeInstance().format(new Date(expirationDate))).append(StringUtils.CR);
        }
        return result.toString();
    }

    /**
     * Gets the authorization data.
     *
     * @return the authorization data
     * @throws InvalidLicenseException the invalid license exception
     */
    public License getLicense() throws InvalidLicenseException
    {
        return getLicense(true);
    }

    @NotNull public License getLicense(final boolean runChecks) throws InvalidLicenseException
    {
        // A license that is already cached is returned without running checks, even when runChecks
        // is true.
        if (cachedLicense == null) {
            if (!runChecks) {
                // Without checks, a new license is built on every call and never cached.
                // createLicense may still throw.
                return createLicense(getLicenseKey(), getCompanyName());
            }
            // This either fills cachedLicense or throws.
            checkLicense();
        }
        return cachedLicense;
    }

    /**
     * @param cachedLicense reset with null to create a new authorization object after changing the key data
     */
    public void setCachedLicense(final License cachedLicense)
    {
        this.cachedLicense = cachedLicense;
        // Resets the flag so the next checkLicense recomputes expirationDate for whatever license
        // is cached now.
        didSetExpirationDate = false;
    }

    /**
     * Gets the expires.
     *
     * @return the expires
     */
    public long getExpirationDate()
    {
        return expirationDate;
    }

    /**
     * Sets the expires.
     *
     * @param expirationDate the new expiration date
     */
    private void setExpirationDate(final long expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public boolean isRequireLicenseKey()
    {
        return requireLicenseKey;
    }

    public void setRequireLicenseKey(final boolean requireLicenseKey)
    {
        this.requireLicenseKey = requireLicenseKey;
    }

    private boolean isPortfolioAllowed()
    {
        return portfolioAllowed;
    }

    public void setPortfolioAllowed(final boolean portfolioAllowed)
    {
        this.portfolioAllowed = portfolioAllowed;
    }

    public boolean isFbaPortfolioAllowed()
    {
        return fbaPortfolioAllowed;
    }

    public void setFbaPortfolioAllowed(boolean fbaPortfolioAllowed)
    {
        this.fbaPortfolioAllowed = fbaPortfolioAllowed;
    }

    public synchronized void storeLicenseError(@Nullable final InvalidLicenseException e)
    {
        storedLicenseError = e;
    }

    public boolean isDemo()
    {
        // This is false until a license has been cached by checkLicense or getLicense.
        return cachedLicense != null && cachedLicense.getVariant() == 0;
    }

    @SuppressWarnings({"RedundantIfStatement"})
    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final Registration that = (Registration) o;

        // Only configuration and key data are compared. Cached license, stored error, expiration
        // state, demo timeout and build date are ignored, and hashCode uses the same fields.
        if (fbaPortfolioAllowed != that.fbaPortfolioAllowed)
        {
            return false;
        }
        if (majorVersion != that.majorVersion)
        {
            return false;
        }
        if (minimumMajorVersion != that.minimumMajorVersion)
        {
            return false;
        }
        if (networkLicenseCheckRequired != that.networkLicenseCheckRequired)
        {
            return false;
        }
        if (portfolioAllowed != that.portfolioAllowed)
        {
            return false;
        }
        if (requireLicenseKey != that.requireLicenseKey)
        {
            return false;
        }
        if (storeNumber != that.storeNumber)
        {
            return false;
        }
        if (!Objects.equals(companyName, that.companyName))
        {
            return false;
        }
        if (!Objects.equals(licenseKey, that.licenseKey))
        {
            return false;
        }
        if (!Objects.equals(majorReleaseDate, that.majorReleaseDate))
        {
            return false;
        }
        if (!Objects.equals(versionName, that.versionName))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = majorVersion;
        result = 31 * result + (int) minimumMajorVersion;
        result = 31 * result + (int) storeNumber;
        result = 31 * result + (majorReleaseDate != null ? majorReleaseDate.hashCode() : 0);
        result = 31 * result + (versionName != null ? versionName.hashCode() : 0);
        result = 31 * result + (licenseKey != null ? licenseKey.hashCode() : 0);
        result = 31 * result + (companyName != null ? companyName.hashCode() : 0);
        result = 31 * result + (requireLicenseKey ? 1 : 0);
        result = 31 * result + (portfolioAllowed ? 1 : 0);
        result = 31 * result + (fbaPortfolioAllowed ? 1 : 0);
        result = 31 * result + (networkLicenseCheckRequired ? 1 : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "Registration{" +
            "storeNumber=" + storeNumber +
            ", majorVersion=" + majorVersion +
            ", versionName='" + versionName + '\'' +
            ", companyName='" + companyName + '\'' +
            '}';
    }

    /**
     * @return true if a license must match the current network or whether it can run on any network
     */
    public boolean isNetworkLicenseCheckRequired()
    {
        return networkLicenseCheckRequired;
    }

    public void setNetworkLicenseCheckRequired(final boolean networkLicenseCheckRequired)
    {
        this.networkLicenseCheckRequired = networkLicenseCheckRequired;
    }

    public byte getMinimumMajorVersion()
    {
        // A minimum of 0 or below means only licenses for the current major version or later are
        // accepted.
        return minimumMajorVersion > 0 ? minimumMajorVersion : majorVersion;
    }
}
