/*
 * Server-unavailable error that passes the caller's message straight to its superclass.
 */
package com.nortetix.mirror.model;

public class FileMakerCloudNoRelayException extends ServerUnavailableException {

  public FileMakerCloudNoRelayException(final String message) {
    super(message);
  }
}
