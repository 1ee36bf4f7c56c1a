/*
 * Database failure built from a message key, optionally wrapping the underlying cause.
 */
package com.nortetix.mirror.model;

import com.nortetix.sync.DatabaseException;

public class MissingDriverException extends DatabaseException {

  public MissingDriverException( String key ) {
    super( key );
  }

  public MissingDriverException( String key, Throwable cause ) { super( key, cause ); }
}
