/*
 * Carries the refused license key and the name it is registered to; either may be null, since the
 * shorter constructors pass null for what they lack, and a caller can mark the failure as
 * retryable.
 */
package com.nortetix.license.client;

/**
 * The license key and registered-to data were refused, or the license no longer covers this use.
 */
public class InvalidLicenseException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String licenseKey;
    private final String licensedTo;
    /**
     * False unless setPossibleToRetry is called.
     */
    private boolean possibleToRetry = false;

    public InvalidLicenseException(final String message)
    {
        this(message, (String) null, null);
    }

    public InvalidLicenseException(final String message, final String licenseKey)
    {
        this(message, licenseKey, null);
    }

    public InvalidLicenseException(final String message, final License license)
    {
        // Takes both values from the license, which therefore must not be null.
        this(message, license.getEncryptedKey(), license.getRegisteredTo());
    }

    public InvalidLicenseException(final String message, final String licenseKey, final String licensedTo)
    {
        super(message);
        this.licenseKey = licenseKey;
        this.licensedTo = licensedTo;
    }

    public String getLicenseKey()
    {
        return licenseKey;
    }

    public String getLicensedTo()
    {
        return licensedTo;
    }

    public void setPossibleToRetry(final boolean possibleToRetry)
    {
        this.possibleToRetry = possibleToRetry;
    }
}
