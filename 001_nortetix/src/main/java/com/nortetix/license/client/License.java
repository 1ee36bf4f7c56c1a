package com.nortetix.license.client;

import java.io.Serializable;

/**
 * The terms of one license: which order and product it is for, its variant, and its dates (epoch milliseconds).
 * <p>
 * Variants: 0 is the demo, 5 the FBA portfolio, 127 a deactivated license.
 */
public class License implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int orderID;
    private final short productCode;
    private final byte version;
    private final byte variant;
    private final long orderDate;
    private final long expirationDate;
    private final long maxReleaseDate;
    private final String encryptedKey;
    private final String registeredTo;

    /**
     * Reads a license from a key and the name it is registered to. This client does not know the format of license
     * keys, so it cannot decode any key: every key is refused.
     *
     * @throws InvalidLicenseException always
     */
    public License(final String licenseKey, final String companyName) throws InvalidLicenseException
    {
        throw new InvalidLicenseException("The license key could not be verified.", licenseKey, companyName);
    }

    public License(final int orderID, final short productCode, final byte version, final byte variant, final long orderDate,
                   final long expirationDate, final long maxReleaseDate, final String encryptedKey, final String registeredTo)
    {
        this.orderID = orderID;
        this.productCode = productCode;
        this.version = version;
        this.variant = variant;
        this.orderDate = orderDate;
        this.expirationDate = expirationDate;
        this.maxReleaseDate = maxReleaseDate;
        this.encryptedKey = encryptedKey;
        this.registeredTo = registeredTo;
    }

    public int getOrderID()
    {
        return orderID;
    }

    public short getProductCode()
    {
        return productCode;
    }

    public byte getVersion()
    {
        return version;
    }

    public byte getVariant()
    {
        return variant;
    }

    public long getOrderDate()
    {
        return orderDate;
    }

    public long getExpirationDate()
    {
        return expirationDate;
    }

    /**
     * @return the latest release date this license covers; 0 means no limit
     */
    public long getMaxReleaseDate()
    {
        return maxReleaseDate;
    }

    public String getEncryptedKey()
    {
        return encryptedKey;
    }

    public String getRegisteredTo()
    {
        return registeredTo;
    }

    public boolean isPortfolio()
    {
        return productCode == Registration.PORTFOLIO_PRODUCT_ID;
    }

    public String getVariantName()
    {
        switch (variant)
        {
            case 0:
                return "Demo";
            case 5:
                return "FBA Portfolio";
            case 127:
                return "Deactivated";
            default:
                return isPortfolio() ? "Portfolio" : "Licensed";
        }
    }

    @Override
    public String toString()
    {
        return "License{orderID=" + orderID + ", productCode=" + productCode + ", version=" + version + ", variant=" + variant + '}';
    }
}
