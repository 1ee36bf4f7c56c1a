/*
 * Carries the given license's encrypted key and registered-to name up through the parent
 * constructor.
 */
package com.nortetix.license.client;

/**
 * The license has been deactivated.
 */
public class BlacklistedLicenseException extends InvalidLicenseException
{
    private static final long serialVersionUID = 1L;

    public BlacklistedLicenseException(final String message, final License license)
    {
        super(message, license);
    }
}
