/*
 * Sync failure for network setup problems, built only from a message key.
 */
package com.nortetix.mirror.model;

public class NetworkMisconfigurationException extends MirrorSyncException {

  public NetworkMisconfigurationException( String key ) {
    super( key );
  }

}
