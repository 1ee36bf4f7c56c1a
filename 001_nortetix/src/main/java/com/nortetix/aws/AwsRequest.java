package com.nortetix.aws;

import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A request to an AWS service: its parameters, the signer that authorizes it and the retry
 * loop around the subclass's {@link #_send(String)}. T is the concrete subclass.
 */
public abstract class AwsRequest<T extends AwsRequest<T>> {
	private static final Logger log = Logger.getLogger( AwsRequest.class.getName() );

	/**
	 * System property holding a base URL such as http://127.0.0.1:8025. When set, every AWS
	 * endpoint URL becomes that base followed by the endpoint's host and path, so requests reach
	 * a stand-in on this machine. Unset, endpoint URLs are used as written.
	 */
	public static final String ENDPOINT_PROPERTY = "nortetix.aws.endpoint";

	private static final int MAX_TRIES = 3;
	private static final int DEFAULT_BACKOFF_MILLIS = 1000;
	private static final int MAX_VALUE_DESCRIPTION = 100;
	private static final int MAX_DESCRIPTION = 1000;

	@Nullable
	private final Signer signer;
	private final Map<String, Object> queryParams = new LinkedHashMap<>();
	private final Map<String, Object> postParams = new LinkedHashMap<>();

	protected AwsRequest( @Nullable Signer signer ) {
		this.signer = signer;
	}

	/**
	 * @return url, or with {@link #ENDPOINT_PROPERTY} set, the property's base followed by the
	 * url's host and path.
	 */
	public static String endpoint( String url ) {
		String base = System.getProperty( ENDPOINT_PROPERTY );
		if( base == null ) return url;
		return base + "/" + url.substring( url.indexOf( "://" ) + 3 );
	}

	/**
	 * Sets a parameter that belongs in the query string, replacing an earlier value.
	 */
	public T setQueryParam( String name, String value ) {
		queryParams.put( name, value );
		return (T) this;
	}

	/**
	 * Sets a parameter that belongs in the request body, replacing an earlier value.
	 */
	public T setPostParam( String name, String value ) {
		postParams.put( name, value );
		return (T) this;
	}

	/**
	 * @return The query or post parameter of that name, or null.
	 */
	public Object getParam( String name ) {
		Object value = queryParams.get( name );
		return value != null ? value : postParams.get( name );
	}

	/**
	 * @return Query parameters followed by post parameters, in the order they were first set.
	 */
	public Map<String, ?> getAllParams() {
		Map<String, Object> all = new LinkedHashMap<>( queryParams );
		all.putAll( postParams );
		return all;
	}

	public Map<String, ?> getQueryParams() {
		return Collections.unmodifiableMap( queryParams );
	}

	@Nullable
	public Signer getSigner() {
		return signer;
	}

	/**
	 * @return The signer's default region, or usEast1 when there is none. Never null.
	 */
	@NotNull
	public Region getRegion() {
		Region region = signer == null ? null : signer.getDefaultRegion();
		return region == null ? Region.usEast1 : region;
	}

	/**
	 * All parameters, each value cut to 100 characters and the whole to 1000, for messages.
	 */
	public String getParamDescriptionTruncated() {
		String description = getAllParams().entrySet().stream()
			.map( e -> e.getKey() + "=" + StringUtils.truncate( String.valueOf( e.getValue() ), MAX_VALUE_DESCRIPTION ) )
			.collect( Collectors.joining( ", ", "{", "}" ) );
		return StringUtils.truncate( description, MAX_DESCRIPTION );
	}

	public AwsResult sendWithRetry() throws IOException {
		return sendWithRetry( null, null );
	}

	/**
	 * Sends the request, trying up to three times when the connection fails, the service is
	 * throttling or it reports an internal error, and doubling the wait before each new try.
	 * The result of the last try is returned as it is, error or not; callers check it.
	 *
	 * @param throttlingLock shared by the requests that count against one sending rate. Each send
	 *                       holds its read lock; a throttled request holds the write lock while it
	 *                       waits, so the others pause too. Null for none.
	 * @param backoffMillis wait before the second try, or null for one second.
	 */
	public AwsResult sendWithRetry( @Nullable ReentrantReadWriteLock throttlingLock, @Nullable Integer backoffMillis ) throws IOException {
		long delay = backoffMillis == null ? DEFAULT_BACKOFF_MILLIS : backoffMillis;
		for( int attempt = 1; ; attempt++ ) {
			AwsResult result;
			try {
				if( throttlingLock != null ) throttlingLock.readLock().lock();
				try {
					result = _send( null );
				} finally {
					if( throttlingLock != null ) throttlingLock.readLock().unlock();
				}
			} catch( IOException e ) {
				if( attempt >= MAX_TRIES ) throw e;
				log.log( Level.INFO, "Attempt " + attempt + " of " + this + " failed, retrying in " + delay + " ms: " + e );
				backOff( delay, null );
				delay *= 2;
				continue;
			}
			if( !result.isRetry() || attempt >= MAX_TRIES ) return result;
			log.log( Level.INFO, "Attempt " + attempt + " of " + this + " got HTTP " + result.getResponseCode() + " " + result.getErrorCode() + ", retrying in " + delay + " ms" );
			backOff( delay, result.isThrottled() ? throttlingLock : null );
			delay *= 2;
		}
	}

	private static void backOff( long millis, @Nullable ReentrantReadWriteLock throttlingLock ) throws IOException {
		if( throttlingLock != null ) throttlingLock.writeLock().lock();
		try {
			Thread.sleep( millis );
		} catch( InterruptedException e ) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException( "Interrupted while waiting to retry" );
		} finally {
			if( throttlingLock != null ) throttlingLock.writeLock().unlock();
		}
	}

	/**
	 * Makes one attempt and returns its downloaded result.
	 * @param nextToken the paging token of a previous answer, or null for the first page.
	 */
	protected abstract AwsResult _send( String nextToken ) throws IOException;

	@Override
	public String toString() {
		return getClass().getSimpleName() + getParamDescriptionTruncated();
	}
}
