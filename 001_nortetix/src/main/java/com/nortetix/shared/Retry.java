/*
 * Runs a task repeatedly until it succeeds, waiting between tries with a delay that starts at a
 * given value and doubles each time. The one- to three-type overloads fill unused slots with
 * NoSuchException.class and delegate to the four-type version. Only failures matching an expected
 * type are retried, and the last failure after maxTries returns to the caller. Subclasses can stop
 * retries through shouldRetry and cap waits through maxRetryDelay.
 */
package com.nortetix.shared;

import com.nortetix.core.ExceptionCoreUtils;

import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Retry
{
	/**
	 * Static, so setLoggingLevel changes the level for every Retry at once; warnings always log at
	 * WARNING.
	 */
	private static Level loggingLevel = Level.INFO;
	private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger(Retry.class.getName());
	/**
	 * Used only in log messages and toString; may be null.
	 */
	private final String description;

	public Retry(@Nullable String description)
	{
		this.description = description;
	}

	public Retry()
	{
		this("<No description>");
	}

	public final <T, E1 extends Exception> T doTask(int maxTries, int startingDelayMilliseconds,
											  Class<E1> expectedExceptionType1,
											  CallableWithRetry<T> callable)
			throws E1
	{
		return doTask(maxTries, startingDelayMilliseconds, expectedExceptionType1,
				NoSuchException.class, NoSuchException.class, NoSuchException.class, callable);
	}

	public final <T, E1 extends Exception, E2 extends Exception> T doTask(int maxTries, int startingDelayMilliseconds,
											  Class<E1> expectedExceptionType1,
											  Class<E2> expectedExceptionType2,
											  CallableWithRetry<T> callable)
			throws E1, E2
	{
		return doTask(maxTries, startingDelayMilliseconds, expectedExceptionType1,
				expectedExceptionType2, NoSuchException.class, NoSuchException.class, callable);
	}

	public final <T,
			E1 extends Exception,
			E2 extends Exception,
			E3 extends Exception>
		T doTask(int maxTries, int startingDelayMilliseconds,
					 Class<E1> expectedExceptionType1,
					 Class<E2> expectedExceptionType2,
					 Class<E3> expectedExceptionType3,
					 CallableWithRetry<T> callable)
		throws
			E1, E2, E3
	{
		return doTask(maxTries, startingDelayMilliseconds, expectedExceptionType1,
				expectedExceptionType2, expectedExceptionType3, NoSuchException.class, callable);
	}

	public final <T,
			E1 extends Exception,
			E2 extends Exception,
			E3 extends Exception,
			E4 extends Exception>
		T doTask(int maxTries, int startingDelayMilliseconds,
				 Class<E1> expectedExceptionType1,
				 Class<E2> expectedExceptionType2,
				 Class<E3> expectedExceptionType3,
				 Class<E4> expectedExceptionType4,
				 CallableWithRetry<T> callable)
				 throws E1, E2, E3, E4
	{
		final long startTime = System.currentTimeMillis();
		// Zero marks that no wait has happened yet, so the first wait uses
		// startingDelayMilliseconds.
		int delay = 0;
		// Counts from 1 and is passed with maxTries to the task, so the task can see which try it
		// is on.
		int attempt = 1;

		while (true) {
			try
			{
				T result = callable.call(attempt, maxTries);
				// Success on the first try logs nothing; success on attempt 3 logs "3rd attempt"
				// with the time since the first try began.
				if (attempt > 1) {
					long duration = System.currentTimeMillis() - startTime;
					String attemptName = (attempt == 2) ? "2nd" : ((attempt == 3) ? "3rd" : (attempt + "th"));
					log.log(loggingLevel, "Task completed on the " + attemptName + " attempt after " +
						duration + " milliseconds. Task description: " + description);
				}
				return result;
			}
			catch (Exception e)
			{
				// Manually check exception types
				try {
					// The retry decision below runs only in the catch of what this call throws; ex
					// is checked against the expected types, while e, the task's own exception, is
					// what later gets rethrown.
					ExceptionCoreUtils.rethrowTypeSafeException(e, false, false, expectedExceptionType1,
						expectedExceptionType2, expectedExceptionType3, expectedExceptionType4);
				} catch (Exception ex) {
					if (!expectedExceptionType1.isAssignableFrom(ex.getClass())
							&& !expectedExceptionType2.isAssignableFrom(ex.getClass())
							&& !expectedExceptionType3.isAssignableFrom(ex.getClass())
							&& !expectedExceptionType4.isAssignableFrom(ex.getClass())) {
						log.warning("For retry %s, Actual exception type %s is not assignable from any of the expected types: %s, %s, %s, %s. Abandoning."
							.formatted(description, e.getClass().getName(), expectedExceptionType1.getName(), expectedExceptionType2.getName(),
								expectedExceptionType3.getName(), expectedExceptionType4.getName()));
						// The E1 cast is erased at runtime, so ex is thrown unchanged whatever its
						// type.
						throw ((E1)ex);
					}
					// With maxTries 3, failures on attempts 1 and 2 are retried; a failure on
					// attempt 3 falls through to the warning and rethrow below.
					if (attempt < maxTries) {
						try {
							// Runs before any waiting, so an override that throws ends the loop at
							// once and its exception reaches the caller.
							shouldRetry(e);
						} catch (Exception exc) {
							throw ((E1) exc);
						}
						// With a starting delay of 100, the waits are 100, 200 and 400
						// milliseconds, each capped by maxRetryDelay().
						if (delay == 0)
							delay = startingDelayMilliseconds;
						else
							delay *= 2;
						delay = Math.min(delay, maxRetryDelay()); // Cap the delay
						attempt++;
						log.log(loggingLevel, "Task failed; attempt #" + attempt + " will run in " + delay +
							" milliseconds. Task description: " + description + ". Exception: " + e);
						try {
							Thread.sleep(delay);
							continue;
						} catch (InterruptedException ie) {
							log.warning("Interruption occurred while waiting to retry task " + description);
							// Catching InterruptedException clears the flag, so it is set again
							// for callers to see.
							Thread.currentThread().interrupt(); // Recover interrupt
							throw ((E1) e); // Rethrow the original exception
						}
					}
					log.warning("Attempt " + attempt + " equals maxTries " + maxTries + " for retry " + description + "; abandoning");
					throw ((E1) e);
				}
			}
		}
	}

	// Override this if you want. Throwing from here stops the retries, and the thrown exception is passed to the caller.
	protected void shouldRetry(@NotNull Exception e) throws Exception
	{
	}

	/**
	 * The default leaves the doubling uncapped.
	 */
	protected int maxRetryDelay()
	{
		return Integer.MAX_VALUE;
	}

	public static void setLoggingLevel(Level loggingLevel)
	{
		Retry.loggingLevel = loggingLevel;
	}

	@Override
	public String toString()
	{
		return "Retry{" +
				"description='" + description + '\'' +
				'}';
	}
}
