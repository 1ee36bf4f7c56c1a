package com.nortetix.license.client;

/**
 * The license could not be checked without a network connection.
 */
public class OfflineLicenseException extends InvalidLicenseException
{
    private static final long serialVersionUID = 1L;

    public OfflineLicenseException(final String message, final License license)
    {
        super(message, license);
    }
}
