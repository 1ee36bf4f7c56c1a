package com.nortetix.mirror.model;

import com.nortetix.core.FeedbackException;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Base exception for sync failures; logs the original stack trace when wrapping a cause.
 *
 * @see MirrorConfigServer#getServerStatus()  for one use of this
 */

public class MirrorSyncException extends FeedbackException {

  private static final Logger log = Logger.getLogger( MirrorSyncException.class.getName() );

  public MirrorSyncException( String message ) {
    super( message );
  }

  /**
   * Falls back to cause.toString() when the cause has no message. The cause is not handed to
   * super, so this log entry is where its stack trace is kept.
   */
  public MirrorSyncException( @NotNull Throwable cause ) {
    super( Optional.ofNullable( cause.getMessage() ).orElse( cause.toString() ) );
    log.log( Level.WARNING, "Original stack trace nested in a MirrorSyncException: " + getMessage(), cause );
  }

  /**
   * The supplied message replaces the cause's; the cause is again only logged, not chained.
   */
  public MirrorSyncException( String message, @NotNull Throwable cause ) {
    super( message );
    log.log( Level.WARNING, "Original stack trace nested in a MirrorSyncException: " + getMessage(), cause );
  }

}
