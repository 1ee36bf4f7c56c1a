/*
 * Holds license state for the remote server API: MirrorConfigServer returns it from
 * setRegistration, getLicenseInfo and removeDevices. The first public constructor records a valid
 * license with device and configuration limits and leaves errorMessage null. The second turns an
 * InvalidLicenseException into a failed state in which limits are zero. Every field is final
 * except the two storage sizes, which are filled in later through setters. Being Serializable, it
 * is passed across remote calls.
 */
package com.nortetix.mirror.model;

import com.nortetix.license.client.InvalidLicenseException;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class LicenseInfo implements Serializable {

  /**
   * Both ends of a remote call must agree on this value; an instance serialized under a different
   * value fails to deserialize with InvalidClassException.
   */
  private static final long serialVersionUID = 2;

  private final List<Device> devices;
  private final String       maxDeviceMessage;
  private final String       generalLicenseInfo;
  private final String       licenseKey;
  private final String       registeredToName;
  private final boolean      demo;
  private final String       errorMessage;
  private final int          deviceLimit;
  private final int          configurationCountLimit;
  private final long         maxReleaseDate;

  /**
   * Unlike every other field these are set after construction, yet both count in equals and
   * hashCode, so changing them alters the hash of an instance already kept in a hash-based
   * collection.
   */
  private long syncDataSize;
  private long auditLogSize;


  /**
   * Valid-license path: errorMessage is always null here, which is how callers tell it apart from
   * the failure constructor.
   */
  public LicenseInfo( List<Device> devices,
                      String maxDeviceMessage,
                      String generalLicenseInfo,
                      String licenseKey,
                      String registeredToName,
                      boolean demo,
                      int deviceLimit,
                      int configurationCountLimit,
                      long maxReleaseDate ) {
    this.devices = devices;
    this.maxDeviceMessage = maxDeviceMessage;
    this.generalLicenseInfo = generalLicenseInfo;
    this.licenseKey = licenseKey;
    this.registeredToName = registeredToName;
    this.demo = demo;
    this.configurationCountLimit = configurationCountLimit;
    this.deviceLimit = deviceLimit;
    this.errorMessage = null;
    this.maxReleaseDate = maxReleaseDate;
  }

  /**
   * Failure path: cause must be non-null because its message is read. For a message "expired",
   * errorMessage, maxDeviceMessage and generalLicenseInfo all become "expired", both limits are 0
   * and maxReleaseDate is -1.
   */
  public LicenseInfo( List<Device> devices, InvalidLicenseException cause ) {
    this.devices = devices;
    this.errorMessage = cause.getMessage();
    this.configurationCountLimit = 0;
    this.deviceLimit = 0;
    this.maxDeviceMessage = this.generalLicenseInfo = cause.getMessage();
    this.licenseKey = null;
    this.registeredToName = null;
    this.demo = false;
    this.maxReleaseDate = -1;
  }

  private LicenseInfo() {
    this.devices = null;
    this.maxDeviceMessage = null;
    this.generalLicenseInfo = null;
    this.licenseKey = null;
    this.registeredToName = null;
    this.demo = false;
    this.errorMessage = null;
    this.deviceLimit = 0;
    this.configurationCountLimit = 0;
    this.maxReleaseDate = -1;
  }

  /**
   * Compares classes with getClass rather than instanceof, so a subclass instance never equals a
   * plain LicenseInfo.
   */
  @Override
  public boolean equals( Object o ) {
    if ( this == o ) return true;
    if ( o == null || getClass() != o.getClass() ) return false;
    LicenseInfo that = ( LicenseInfo )o;
    return demo == that.demo &&
           deviceLimit == that.deviceLimit &&
           configurationCountLimit == that.configurationCountLimit &&
           syncDataSize == that.syncDataSize &&
           auditLogSize == that.auditLogSize &&
           Objects.equals( devices, that.devices ) &&
           Objects.equals( maxDeviceMessage, that.maxDeviceMessage ) &&
           Objects.equals( generalLicenseInfo, that.generalLicenseInfo ) &&
           Objects.equals( licenseKey, that.licenseKey ) &&
           Objects.equals( registeredToName, that.registeredToName ) &&
           Objects.equals( errorMessage, that.errorMessage );
  }

  @Override
  public int hashCode() {
    return Objects.hash( devices,
                         maxDeviceMessage,
                         generalLicenseInfo,
                         licenseKey,
                         registeredToName,
                         demo,
                         errorMessage,
                         deviceLimit,
                         configurationCountLimit,
                         syncDataSize,
                         auditLogSize );
  }


  public List<Device> getDevices() { return devices; }

  public String getMaxDeviceMessage() { return maxDeviceMessage; }

  public String getGeneralLicenseInfo() { return generalLicenseInfo; }

  public String getLicenseKey() { return licenseKey; }

  public String getRegisteredToName() { return registeredToName; }

  public boolean isDemo() { return demo; }

  public void setSyncDataSize( long syncDataSize ) { this.syncDataSize = syncDataSize; }

  public long getSyncDataSize() { return syncDataSize; }

  public void setAuditLogSize( long auditLogSize ) { this.auditLogSize = auditLogSize; }

  public long getAuditLogSize() { return auditLogSize; }

  public String getErrorMessage() { return errorMessage; }

  public int getDeviceLimit() { return deviceLimit; }

  public int getConfigurationCountLimit() { return configurationCountLimit; }

  public long getMaxReleaseDate() { return maxReleaseDate; }
}
