/*
 * Lists the AWS regions by code and display location, and picks the ones with the lowest latency
 * from this machine. getRegionsByLatency builds one task per region that times HEAD requests to
 * that region's EC2 endpoint and runs all the tasks at once on its own thread pool. It then either
 * keeps the first region to answer or collects every region that answered, sorted by average time.
 * getRegionByCode and getRegionCodes look regions up by code, and toString shows the location
 * rather than the constant name.
 */
package com.nortetix.aws;

import com.nortetix.data.tuple.Pair;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.DebugTimer;
import com.nortetix.thread.MyThreadFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum Region {

	usEast1("us-east-1", "Virginia"),
	usEast2("us-east-2", "Ohio"),
	usWest1("us-west-1", "California"),
	usWest2("us-west-2", "Oregon"),

	afSouth1("af-south-1", "Cape Town"),
	apEast1("ap-east-1", "Hong Kong"),
	apSouth1("ap-south-1", "Mumbai"),
	apSouth2("ap-south-2", "Hyderabad"),
	apNortheast1("ap-northeast-1", "Tokyo"),
	apNortheast2("ap-northeast-2", "Seoul"),
	apNortheast3("ap-northeast-3", "Osaka-Local"),
	apSoutheast1("ap-southeast-1", "Singapore"),
	apSoutheast2("ap-southeast-2", "Sydney"),
	apSoutheast3("ap-southeast-3", "Jakarta"),
	apSoutheast4("ap-southeast-4", "Melbourne"),

	caCentral1("ca-central-1", "Montreal"),
	cnNorth1("cn-north-1", "Beijing"),
	cnNorthwest1("cn-northwest-1", "China (Ningxia)"),

	euCentral1("eu-central-1", "Frankfurt"),
	euCentral2("eu-central-2", "Zurich"),
	euSouth1("eu-south-1", "Milan"),
	euSouth2("eu-south-2", "Spain"),
	euWest1("eu-west-1", "Ireland"),
	euWest2("eu-west-2", "London"),
	euWest3("eu-west-3", "Paris"),
	euNorth1("eu-north-1", "Stockholm"),

	meSouth1("me-south-1", "Middle East (Bahrain)"),
	meCentral1("me-central-1", "Middle East (UAE)"),

	saEast1("sa-east-1","São Paulo");

	private static final Logger log = Logger.getLogger(Region.class.getName());

	/**
	 * code is the form used to build endpoint hosts and the value getRegionByCode matches;
	 * location is what toString returns, so log text and exception messages show e.g. "Ohio"
	 * rather than usEast2.
	 */
	public final String code;
	public final String location;

	Region(String code, String location) {
		this.code = code;
		this.location = location;
	}

	/**
	 * Returns regions ordered fastest first, or only the first region to succeed when onlyFastest
	 * is set; that second mode returns an empty list if it fails or times out. maxWaitTime is in
	 * milliseconds and bounds the wait for the checks; testCount is the number of HEAD requests
	 * per region.
	 */
	@NotNull
	public static List<Region> getRegionsByLatency(
		final int testCount, @Nullable Integer maxWaitTime,
		boolean onlyFastest, boolean detailedLogging
	) throws InterruptedException {

		// A null wait becomes Integer.MAX_VALUE milliseconds, about 24 days, so in practice the
		// call waits for every check.
		int timeout = maxWaitTime == null ? Integer.MAX_VALUE : maxWaitTime;

		// Copied into an ArrayList because the fixed-size list from Arrays.asList does not support
		// remove; the two China regions are left out of the test.
		Collection<Region> allRegions = new ArrayList<>( Arrays.asList( values() ) );
		allRegions.remove( cnNorthwest1 );
		allRegions.remove( cnNorth1 );

		try(DebugTimer dt = new DebugTimer(
				"Starting threads to check ping times to " + allRegions.size() + " regions",
				detailedLogging
		) ) {

			// One thread per region so every check runs at the same time; with 27 regions left
			// after the removals, that is 27 threads.
			ExecutorService worker = Executors.newFixedThreadPool( allRegions.size(), new MyThreadFactory( "getRegionsByLatency" ) );

			try {
				// phase 1: check ping time for each region
				List<Callable<Pair<Region, Long>>> checks = allRegions.stream().map( ( region ) ->
					(Callable<Pair<Region, Long>>) () -> {
						int successCount = 0;
						long duration = 0;

						// Each attempt opens a new connection to this URL; only the response code
						// is needed, so HEAD avoids transferring a body.
						URL url = IOUtils.toUrl(AwsRequest.endpoint("http://ec2." + region.code + ".amazonaws.com"));

						// ping each region testCount times
						dt.markTime("Running " + testCount + " latency tests for " + region.code);

						// Only the most recent failure is kept, and it is rethrown when no attempt
						// succeeds.
						IOException lastFailure = null;

						for(int n = 1; n <= testCount; n++) {
							try {
								HttpURLConnection connection = (HttpURLConnection) url.openConnection();
								connection.setRequestMethod( "HEAD" );
								// The clock starts after the connection is set up and stops once
								// getResponseCode returns, so the time covers connecting and the
								// HEAD round trip.
								long startTime = System.currentTimeMillis();
								connection.getResponseCode(); // make HTTP request
								duration += ( System.currentTimeMillis() - startTime );
								successCount++;
							} catch( IOException e ) {
								lastFailure = new IOException("Failed to connect to region " + region, e );
							}
						}

						if(successCount > 0) {
							// Failed attempts are left out of the average: with testCount 3, two
							// successes taking 40 and 60 ms give 100 / 2 = 50 ms, and integer
							// division drops any remainder.
							long averageLatency = duration / successCount;
							return new Pair<>( region, averageLatency );
						}
						if(lastFailure != null) {
							throw lastFailure;
						}
						// Reached only when no attempt ran at all, which happens when testCount is
						// zero or negative.
						throw new RuntimeException("successCount was 0, but lastFailure is null");
					}
				).collect( Collectors.toList() );

				// phase 2: choose the fastest region
				List<Pair<Region, Long>> lowestLatency;
				if(onlyFastest) {
					try {
						// invokeAny returns the result of the first check to complete without
						// throwing and cancels the rest, so this is the region whose whole series
						// finished first, not a comparison of averages.
						lowestLatency = Collections.singletonList(
								worker.invokeAny( checks, timeout, TimeUnit.MILLISECONDS )
						);
						log.info("Ping time for fastest region (" + lowestLatency.get(0).a + ") is " + lowestLatency.get(0).b + " milliseconds");
					} catch(Exception e) {
						log.log( Level.WARNING, "Could not establish a successful connection to any region", e );
						return Collections.emptyList();
					}
				}
				else {
					// invokeAll returns once every check has finished or failed, or the timeout
					// passes and the unfinished checks are cancelled.
					lowestLatency = worker.invokeAll(checks, timeout, TimeUnit.MILLISECONDS).stream().map(
						(future) -> {
							try {
								// After invokeAll every future is already done, so get returns at
								// once or throws: CancellationException for checks cut off by the
								// timeout, ExecutionException for checks that threw.
								return future.get(timeout, TimeUnit.MILLISECONDS);
							} catch( Exception e ) {
								// be less jarring with this particular message!
								if(e.getMessage() != null && e.getMessage().toLowerCase().contains("failed to connect to region")) {
									log.log(Level.WARNING, "Region failed to connect, this is not uncommon: " + e.getMessage());
								} else {
									log.log(Level.WARNING, e.getMessage(), e );
								}
								// Null marks a failed or cancelled region and is filtered out
								// before sorting.
								return null;
							}
						}
					)
					.filter(Objects::nonNull)
					.sorted(Comparator.comparingLong(o -> o.b)) // to ascending latency
					.collect(Collectors.toList());
				}

				return lowestLatency.stream().map( ( pair ) -> pair.a ).collect( Collectors.toList() );
			} finally {
				// shutdownNow interrupts any check still running, so the pool's threads do not
				// outlive the call, whether it returns or throws.
				worker.shutdownNow();
			}
		}
	}
	
	/**
	 * @param code If code is null, returns usEast1.  If code doesn't match any known region a RuntimeException is thrown.
	 * @return The region, MAY NEVER BE NULL!
	 */
	public static Region getRegionByCode( String code ) {
		// A null code defaults to usEast1; otherwise a linear scan compares codes exactly and
		// case-sensitively, so "US-EAST-1" is rejected.
		if( code == null ) return usEast1;
		for( Region possible : Region.values() ) {
			if( code.equals( possible.code ) ) {
				return possible;
			}
		}
		// The message lists every code, one per line, including the China regions that latency
		// testing skips.
		throw new IllegalArgumentException( "No region found for code: " + code + ".  Valid values are:\n" + getRegionCodes() );
	}
	
	public static String getRegionCodes() {
		return Arrays.stream( Region.values() ).map( Region::getCode ).collect( Collectors.joining( "\n" ) );
	}
	
	public String getCode() {
		return code;
	}
	
	public String getLocation() {
		return location;
	}

	@Override
	public String toString() {
		return location;
	}

}
