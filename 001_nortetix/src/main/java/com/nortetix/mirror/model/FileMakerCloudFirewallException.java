/*
 * Database error with a fixed message about a firewall blocking FileMaker Server port 2399; both
 * constructors use it, and one also keeps the cause.
 */
package com.nortetix.mirror.model;

import com.nortetix.sync.DatabaseException;

public class FileMakerCloudFirewallException extends DatabaseException {

  private static final String MESSAGE =
    "There is a firewall blocking access to the FileMaker Server on port 2399. " +
    "This must be disabled for synchronization to work.";

  public FileMakerCloudFirewallException() {
    super(MESSAGE);
  }

  public FileMakerCloudFirewallException(final Throwable cause) {
    super(MESSAGE, cause);
  }
}
