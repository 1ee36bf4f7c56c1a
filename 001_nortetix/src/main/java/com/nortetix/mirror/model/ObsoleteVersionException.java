/*
 * Version-mismatch failure, declared by MirrorConfigLogin.login, that can carry a required version
 * and per-platform download links.
 */
package com.nortetix.mirror.model;

import com.nortetix.infrastructure.Platform;

import java.net.URL;

public class ObsoleteVersionException extends MirrorSyncException {

  private String requiredVersion;
  private URL    macDownloadUrl;
  private URL    winDownloadUrl;

  /**
   * requiredVersion stays null with this constructor.
   */
  public ObsoleteVersionException(String message) {
    super( message );
  }

  public ObsoleteVersionException( String message, String requiredVersion ) {
    super( message );
    this.requiredVersion = requiredVersion;
  }

  public String getRequiredVersion() {
    return requiredVersion;
  }

  public URL getMacDownloadUrl() {
    return macDownloadUrl;
  }

  public void setMacDownloadUrl( URL macDownloadUrl ) {
    this.macDownloadUrl = macDownloadUrl;
  }

  public URL getWinDownloadUrl() {
    return winDownloadUrl;
  }

  public void setWinDownloadUrl( URL winDownloadUrl ) {
    this.winDownloadUrl = winDownloadUrl;
  }

  public URL getDownloadUrl() {
    // Chooses by platform: macDownloadUrl when Platform.isMac() is true, otherwise winDownloadUrl;
    // either one is null until its setter has run.
    return Platform.isMac() ? macDownloadUrl : winDownloadUrl;
  }
}
