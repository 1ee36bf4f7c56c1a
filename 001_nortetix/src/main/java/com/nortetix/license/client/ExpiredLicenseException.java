package com.nortetix.license.client;

/**
 * The license (or the demo time) has run out, or it does not cover a release this recent.
 */
public class ExpiredLicenseException extends InvalidLicenseException
{
    private static final long serialVersionUID = 1L;

    public ExpiredLicenseException(final String message, final String licenseKey)
    {
        super(message, licenseKey);
    }
}
