package com.nortetix.license.client;

/**
 * The license is in use on more machines or by more users than it allows.
 */
public class LicenseExceededException extends InvalidLicenseException
{
    private static final long serialVersionUID = 1L;

    public LicenseExceededException(final String message, final License license)
    {
        super(message, license);
    }
}
