/*
 * Keeps a license key and the time it was cached in a PropertiesHolder so that the license can be
 * checked without reaching the server. cacheLicense stores the key and the current time under
 * property names built from the registration's store number. checkRegistration reads them back,
 * pushes the key into params.registration, runs the registration's own check and then enforces the
 * maxDaysOffline limit. Both values are also held in fields that are loaded from the properties on
 * first read.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.OfflineLicenseException;
import com.nortetix.shared.StringUtils;
import com.nortetix.util.PropertiesHolder;

import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

public class OfflineModel {
    private static final Logger log = Logger.getLogger(OfflineModel.class.getName());

    private final LicenseParams params;
    /**
     * Null means not yet loaded. It is filled from props on read and set directly by cacheLicense.
     */
    private                                 String      cachedLicenseKey;
    /**
     * Zero means not yet loaded, so a missing timestamp (read as "0") is looked up again on every
     * call.
     */
    private                                 long        cachedOn;
    private final                           PropertiesHolder props;

    public OfflineModel(final LicenseParams params, PropertiesHolder props) {
        this.params = params;
        this.props = props;
    }

    public void checkRegistration(boolean requireNetworkOnActivation) throws InvalidLicenseException {
        String cachedLicenseKey = getCachedLicenseKey();
        // With nothing cached and the network not required, the method returns without running any
        // key or day check.
        if (cachedLicenseKey == null) {
            if (requireNetworkOnActivation) {
                throw new OfflineLicenseException("You must have a network connection when you use this software for the first time.",
                        params.registration.getLicense(false));
            } else {
                log.warning("Could not communicate with license server on initial activation, but requireNetworkOnActivation is false, so will proceed normally.");
            }
        } else {
            //Make sure that online licensekey is also set on the oflineModels registration key
            params.registration.setLicenseKey(cachedLicenseKey);
            //Check the local key
            params.registration.checkLicense();
            //Check the number of offline days
            checkOfflineMaxDays();
            log.info("Local license check succeeded");
        }
    }

    private void checkOfflineMaxDays() throws InvalidLicenseException {
        long cachedOn = getCachedOn();
        // A limit of zero forbids offline use entirely, whatever the timestamp.
        if (params.maxDaysOffline == 0) {
            throw new InvalidLicenseException("Please connect to the internet to use this software",
                    params.registration.getLicense(false));
        }
        // The cast to long keeps the product from overflowing int. For example, 30 days is
        // 2,592,000,000 ms, which is above Integer.MAX_VALUE. With 7 days the window ends
        // 604,800,000 ms after cachedOn. A cachedOn of 0 puts that window at the epoch, so the
        // check fails.
        if (System.currentTimeMillis() > cachedOn + (long)params.maxDaysOffline * 24 * 60 * 60 * 1000) {
            throw new InvalidLicenseException("You have been offline for more than " + params.maxDaysOffline + " days, please connect to the internet to register with Sampleco license server.",
                    params.registration.getLicense(false));
        }
    }

    private String getCachedLicenseKey() {
        if (cachedLicenseKey == null) {
            cachedLicenseKey = props.getProperty(prefKeyForLicense(), null);
        }
        return cachedLicenseKey;
    }
    private long getCachedOn() {
        if (cachedOn == 0) {
            cachedOn = Long.parseLong(props.getProperty(prefKeyForCacheTimestamp(), "0"));
        }
        return cachedOn;
    }

    public void cacheLicense(final String licenseKey) throws BackingStoreException {
        // A null or empty key leaves both the fields and the stored properties unchanged.
        if (StringUtils.isEmpty(licenseKey)) {
            return;
        }
        cachedLicenseKey = licenseKey;
        cachedOn = System.currentTimeMillis();
        props.put(prefKeyForLicense(), licenseKey);
        props.put(prefKeyForCacheTimestamp(), String.valueOf(cachedOn));
        props.save(null);
    }

    private String prefKeyForLicense() {
        // Putting the store number in the name keeps the entries of different registrations apart.
        return "com.nortetix.license." + params.registration.getStoreNumber() + ".license";
    }

    private String prefKeyForCacheTimestamp() {
        return "com.nortetix.license." + params.registration.getStoreNumber() + ".cachedOn";
    }
}
