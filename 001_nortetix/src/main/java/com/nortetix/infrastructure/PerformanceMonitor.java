/*
 * Renders an HTML diagnostics page with two kinds of data: request statistics gathered by
 * PerformanceFilter and per-thread CPU data from the JVM's ThreadMXBean. doGet first takes a
 * filter snapshot, a thread dump with starting CPU times, and copies of the extra attribute maps.
 * It then sleeps for a fixed interval and takes a second snapshot. Each table shows totals since
 * the last reset next to the change over that interval. The reset parameter clears the filter's
 * counters and records the relative attributes that later "since reset" values subtract.
 * Subclasses can add rows by overriding the two extra-attribute hooks.
 */
package com.nortetix.infrastructure;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that displays performance information related to all running threads, as well as performance information
 * collected by the PerformanceFilter.
 */
public class PerformanceMonitor extends HttpServlet {
	private static final Logger log = Logger.getLogger(PerformanceMonitor.class.getName());
	/**
	 * Relative attribute values captured at the last reset; it stays null until the first reset
	 * request, and until then the "since reset" column shows raw current values.
	 */
	private Map<String, Object> extraAttributesAtReset;

	/**
	 * Turns on per-thread CPU timing and contention timing once for the whole JVM. Either call may
	 * throw, for example UnsupportedOperationException on a JVM without that support, so each
	 * failure is only logged and the page still renders with whatever data is available.
	 */
	@Override
	public void init() throws ServletException {
		super.init();

		ThreadMXBean threadMX = ManagementFactory.getThreadMXBean();
		try {
			threadMX.setThreadCpuTimeEnabled(true);
		} catch (Exception e) {
			log.log(Level.WARNING, "Could not enable thread CPU time monitoring", e);
		}
		try {
			threadMX.setThreadContentionMonitoringEnabled(true);
		} catch (Exception e) {
			log.log(Level.WARNING, "Could not enable thread CPU contention monitoring", e);
		}
	}

	/**
	 * POST is handled exactly like GET, so a reset works with either method.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Handles the request in one of two modes: a reset that redirects, or a report whose response
	 * takes at least measurementTime milliseconds because of the sampling sleep.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Only the presence of the parameter matters, so both "?reset" and "?reset=anything"
		// trigger it.
		if (request.getParameter("reset") != null) {
			PerformanceFilter.reset();
			extraAttributesAtReset = getExtraRelativeAttributes();
			// getRequestURI excludes the query string, so the redirect target no longer carries
			// "reset", and reloading the page does not reset the counters again.
			response.sendRedirect(request.getRequestURI());
			return;
		} else {
			response.setContentType("text/html;charset=UTF-8");

			// Sampling interval in milliseconds; it also labels the right-hand column headers.
			int measurementTime = 2000;

			PrintWriter w = response.getWriter();

			String title = request.getContextPath();

			w.write("<html><head>");
			w.write("<title>Thread info for web application " + title + "</title>");

			// Colors for the thread states
			w.write("<style type=\"text/css\">\n" +
				"table.myTable { border-collapse:collapse; }\n" +
				"table.myTable td, table.myTable th { border:1px solid black;padding:5px; }\n" +
				".TIMED_WAITING { color:brown }\n" +
				".WAITING { color:brown }\n" +
				".RUNNABLE { color:green }\n" +
				".NEW { color:grey }\n" +
				".BLOCKED { color:red }\n" +
				".TERMINATED { color:grey }\n" +
				"</style>");

			w.write("</head><body>");
			w.write("<p>Time at start of request: " + new Date().toString() + "</p>");

			// Start of the measured window; the interval deltas divide by time elapsed since here,
			// which includes the thread dump and the sleep.
			long measurementStart = System.currentTimeMillis();

			boolean performanceFilterEnabled = PerformanceFilter.isEnabled();

			final PerformanceFilter.PerformanceSnapshot snapshot1;
			final long resetTime;
			final long totalRequests;
			final long activeRequests;
			final float averageRequestTime;		// milliseconds
			final float requestsPerSecond;
			final float secondsSinceReset;		// seconds
			final long totalProcessingTimeMilliseconds;
			final float threadProcessingTimeMilliseconds;
			final float processingTotalTimeFraction;
			final float processingThreadTimeFraction;
			final long totalCpuTimeNanoseconds;
			final float totalCpuFraction;
			// All these locals are final and assigned on both branches, so the summary block below
			// can read them; with the filter disabled every value is zero and snapshot1 is null.
			if (performanceFilterEnabled) {
				try {
					snapshot1 = PerformanceFilter.getPerformanceData();
				} catch (InterruptedException e1) {
					throw new ServletException("Thread was interrupted while gathering performance statistics", e1);
				}

				resetTime = snapshot1.getResetTime();
				totalRequests = snapshot1.getTotalRequests();
				activeRequests = snapshot1.getActiveRequests();
				averageRequestTime = snapshot1.getAverageRequestTime();
				requestsPerSecond = snapshot1.getRequestsPerSecond();
				secondsSinceReset = snapshot1.getMillisecondsSinceReset() / 1000f;
				totalProcessingTimeMilliseconds = snapshot1.getTotalProcessingTimeMs();
				threadProcessingTimeMilliseconds = snapshot1.getThreadProcessingTimeMs();
				processingTotalTimeFraction = snapshot1.getProcessingTotalTimeFraction();
				processingThreadTimeFraction = snapshot1.getProcessingThreadTimeFraction();
				totalCpuTimeNanoseconds = snapshot1.getCpuTimeNanosSinceReset();
				totalCpuFraction = snapshot1.getCpuTimeFractionSinceReset();		// CPU % of all cores (up to 100 * #cores)
			} else {
				snapshot1 = null;

				resetTime = 0;
				totalRequests = 0;
				activeRequests = 0;
				averageRequestTime = 0;
				requestsPerSecond = 0;
				secondsSinceReset = 0;
				totalProcessingTimeMilliseconds = 0;
				threadProcessingTimeMilliseconds = 0;
				processingTotalTimeFraction = 0;
				processingThreadTimeFraction = 0;
				totalCpuTimeNanoseconds = 0;
				totalCpuFraction = 0;
			}

			// Per-thread record of CPU and user time in nanoseconds, read at two moments, plus the
			// wall-clock millisecond times of those two readings. The same class also serves as an
			// accumulator for the "All threads" row.
			class AllThreadData {
				ThreadInfo threadInfo;
				StackTraceElement[] stackTrace;
				private long allThreadCpuTime;
				private long allThreadUserTime;
				private long delayedThreadCpuTime;
				private long delayedThreadUserTime;
				private long sample1time;
				private long sample2time;

				/**
				 * Nanosecond differences are narrowed to int, which is enough for the few seconds
				 * a sample spans.
				 */
				public int getElapsedCpuTime() {
					return (int) (delayedThreadCpuTime - allThreadCpuTime);
				}

				public int getElapsedUserTime() {
					return (int) (delayedThreadUserTime - allThreadUserTime);
				}

				public int getElapsedSampleTime() {
					return (int) (sample2time - sample1time);
				}

				/**
				 * Returns a fraction rather than a percentage, because percentFormat multiplies by
				 * 100 when it formats. Example: 500,000,000 ns of CPU over a 2000 ms sample gives
				 * 500 / 2000 = 0.25, shown as "25%".
				 */
				public double getCpuPercentage() {
					// Get CPU times (nanoseconds -> milliseconds)
					double cpuTimeInMillis = (delayedThreadCpuTime - allThreadCpuTime) / 1000000D;
					// Check cycles available (only single threaded, so no cores needed)
					int availableCycles = getElapsedSampleTime();

					return cpuTimeInMillis / availableCycles;
				}
			}

			ThreadMXBean threadMX = ManagementFactory.getThreadMXBean();
			final List<AllThreadData> allThreads;
			{
				// Passing false twice skips locked monitor and synchronizer details; this
				// capture's stack traces are the ones shown later, so they reflect each thread
				// before the sleep.
				final ThreadInfo[] threadInfos = threadMX.dumpAllThreads(false, false);
				allThreads = new ArrayList<AllThreadData>(threadInfos.length);
				for (ThreadInfo threadInfo : threadInfos) {
					AllThreadData allThreadData = new AllThreadData();
					allThreads.add(allThreadData);
					allThreadData.threadInfo = threadInfo;
					// Starting CPU and user times are read right after the dump. getThreadCpuTime
					// returns -1 for a thread that is no longer alive or when CPU timing is off.
					allThreadData.allThreadCpuTime = threadMX.getThreadCpuTime(allThreadData.threadInfo.getThreadId());
					allThreadData.allThreadUserTime = threadMX.getThreadUserTime(allThreadData.threadInfo.getThreadId());
					// Each thread records its own start time, so its CPU percentage uses its own
					// elapsed window.
					allThreadData.sample1time = System.currentTimeMillis();
					allThreadData.stackTrace = threadInfo.getStackTrace();
				}
			}

			// Note the values at the beginning of the sampling interval...
			Map<String, Object> extraRelativeAttributesSnapshot = new HashMap<String, Object>(getExtraRelativeAttributes());
			// Both maps are copied now so that the hook calls after the sleep are compared against
			// values from the start of the interval.
			Map<String, Object> extraFixedAttributesSnapshot = new HashMap<String, Object>(getExtraFixedAttributes());

			// Wait until the sampling interval is over
			final PerformanceFilter.PerformanceSnapshot snapshot2;
			try {
				// The sleep makes the interval between the two filter snapshots; any filter
				// activity during it shows up as the snapshot2 minus snapshot1 deltas.
				Thread.sleep(measurementTime);
				snapshot2 = PerformanceFilter.getPerformanceData();
			} catch (InterruptedException e) {
				throw new RuntimeException("Interrupted while waiting for thread sample", e);
			}

			DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();
			// The '%' suffix in the pattern makes DecimalFormat multiply by 100, so fractions are
			// passed in: 0.125 prints as "12.5%", and a core count of 4 prints as "400%".
			NumberFormat percentFormat = new DecimalFormat("#,###.###%");
			NumberFormat numberFormat = NumberFormat.getInstance();
				numberFormat.setGroupingUsed(true);
				numberFormat.setMaximumFractionDigits(3);
			NumberFormat intFormat = NumberFormat.getIntegerInstance();			// used to display integers in attributes

			// Paint summary statistics
			w.write("<p><a href=\"?reset\">Reset</a>"
				+ " (last reset time: " + dateTimeFormat.format(resetTime) + ")"
				+ "<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">");

			{
				// The actual window, for example 2040 ms, is used rather than the nominal 2000 ms,
				// so the rates reflect real elapsed time.
				long measurementDuration = System.currentTimeMillis() - measurementStart;
				if (performanceFilterEnabled && snapshot2 != null) {
					// Interval CPU is the second snapshot's since-reset CPU minus the first's,
					// then converted from nanoseconds to milliseconds and seconds.
					long totalCpuTimeNanoseconds2 = snapshot2.getCpuTimeNanosSinceReset() - totalCpuTimeNanoseconds;
					long totalCpuTimeMilliseconds2 = totalCpuTimeNanoseconds2 / 1000000;
					float totalCpuTimeSeconds = totalCpuTimeNanoseconds / 1000000000f;
					float totalCpuTimeSeconds2 = totalCpuTimeMilliseconds2 / 1000f;
					// CPU milliseconds per wall-clock millisecond. Four fully busy cores over 2000
					// ms give 8000 / 2000 = 4, shown as "400%", which matches the "max" label
					// built from the core count.
					float totalCpuFraction2 = (float) totalCpuTimeMilliseconds2 / measurementDuration;
					long totalRequests2 = snapshot2.getTotalRequests() - totalRequests;
					// Multiplying by 1000 before dividing turns a per-millisecond rate into a
					// per-second rate: 51 requests in 2040 ms gives 25 requests per second.
					float requestsPerSecond2 = (1000L * totalRequests2) / (float) measurementDuration;
					float totalProcessingTimeMilliseconds2 = snapshot2.getTotalProcessingTimeMs() - totalProcessingTimeMilliseconds;
					// A window with no requests gets an average of 0 instead of a division by
					// zero.
					float averageRequestTime2 = totalRequests2 == 0 ?
						0 : totalProcessingTimeMilliseconds2 / totalRequests2;
					float processingTotalTimeFraction2 = totalProcessingTimeMilliseconds2 / (float) measurementDuration;
					float threadProcessingTimeMilliseconds2 = snapshot2.getThreadProcessingTimeMs() - threadProcessingTimeMilliseconds;
					int maxThreads = snapshot2.getMaxThreads();
					// Processing time spread over every possible worker thread. For example, 4080
					// ms of processing with 200 max threads over 2040 ms gives 4080 / 408000 = 1%.
					float processingThreadTimeFraction2 = totalProcessingTimeMilliseconds2
						/ (float) (maxThreads * measurementDuration);

					w.write("<tr><th></th><th>Since reset</th><th>Since " + measurementTime + " milliseconds</th></tr>");
					w.write("<tr><td>Seconds since reset</td><td colspan=2>" + secondsSinceReset + " seconds</td></tr>");
					w.write("<tr><td>Current request count</td><td colspan=2>" + activeRequests + "</td></tr>");
					w.write("<tr><td>Max threads</td><td colspan=2>" + maxThreads + "</td></tr>");
					// The core count labels the upper bound of the CPU row, since each core adds
					// up to 100%.
					int cores = Runtime.getRuntime().availableProcessors();
					w.write("<tr><td>Processing cores</td><td colspan=2>" + cores + "</td></tr>");

					w.write("<tr><td>Slowest requests<br><small>(Mouse over for details)</small></td><td colspan=2>"
						+ slowestRequestsHtml(snapshot2.getSlowestRequests()) + "</td></tr>");

					// CPU times
					w.write("<tr><td>Total CPU time (max " + percentFormat.format(cores) + ")</td><td>"
						+ numberFormat.format(totalCpuTimeSeconds) + " seconds / " + percentFormat.format(totalCpuFraction)
						+ "</td><td>" + numberFormat.format(totalCpuTimeSeconds2) + " seconds / " + percentFormat.format(totalCpuFraction2)
						+ "</td></tr>");

					// Total requests
					w.write("<tr><td>Total requests</td><td>" + numberFormat.format(totalRequests) + "</td><td>"
						+ numberFormat.format(totalRequests2) + "</td></tr>");

					// Average response time
					w.write("<tr><td>Average response time</td><td>" + numberFormat.format(averageRequestTime) + " milliseconds</td><td>"
						+ numberFormat.format(averageRequestTime2) + " milliseconds</td></tr>");

					// Total requests per second
					w.write("<tr><td>Requests/sec</td><td>" + numberFormat.format(requestsPerSecond)
						+ "</td><td>" + numberFormat.format(requestsPerSecond2)
						+ "</td></tr>");

					// Total time (spent processing requests)
					w.write("<tr><td>Total processing time (max " + percentFormat.format(maxThreads) + ")</td><td>"
						+ (totalProcessingTimeMilliseconds/1000f) + " seconds (" + percentFormat.format(processingTotalTimeFraction) + ")</td><td>"
						+ (totalProcessingTimeMilliseconds2/1000f) + " seconds (" + percentFormat.format(processingTotalTimeFraction2) + ")</td></tr>");

					// Total processing time per max thread
					w.write("<tr><td>Total processing time per max thread (max 100%)</td><td>" + numberFormat.format(threadProcessingTimeMilliseconds / 1000f) + " seconds (" + percentFormat.format(processingThreadTimeFraction) + ")"
						+ "</td><td>" + numberFormat.format(threadProcessingTimeMilliseconds2 / 1000f) + " seconds (" + percentFormat.format(processingThreadTimeFraction2) + ")</td></tr>");

					// Unique IP address count
					w.write("<tr><td>Unique IP address count</td><td>"
						+ snapshot1.getRequestCountByAddress().size()
						+ "</td><td>"
						+ (snapshot2.getRequestCountByAddress().size() - snapshot1.getRequestCountByAddress().size())
						+ "</td></tr>");

					// Most requests
					final Object[][] busiestRequestors = snapshot1.getBusiestRequestors(8);
					StringBuilder ipAddresses = new StringBuilder();
					String delim = "";
					int busyRequestorCount = 0;
					// Each entry pairs a requester, held as either a String or an InetAddress,
					// with an Integer request count. The counts are summed to give the share of
					// all traffic since reset that these requesters produced.
					for (Object[] o : busiestRequestors) {
						Integer count = (Integer) o[1];
						busyRequestorCount += count.intValue();
						String hostName;
						if (o[0] instanceof String) {
							hostName = (String) o[0];
						} else {
							// getCanonicalHostName may do a reverse lookup. When it resolves to
							// nothing better, it returns the literal address, and only that
							// address is shown.
							InetAddress address = (InetAddress) o[0];
							hostName = address.getCanonicalHostName();
							if (!hostName.equals(address.getHostAddress())) {
								hostName = hostName + " (" + address.getHostAddress() + ")";
							}
						}
						// Each line shows the count, its share of the since-reset total, and the
						// host, with entries separated by <br>.
						ipAddresses.append(delim)
							.append(numberFormat.format(count))
							.append("(").append(percentFormat.format((float) (count) / (float) totalRequests)).append(")")
							.append(" - ").append(hostName);
						delim = "<br>";
					}
					w.write("<tr><td>Most requests (" + percentFormat.format((float) busyRequestorCount / (float) totalRequests)
							+ " of all traffic)</td><td colspan=\"2\">" + ipAddresses + "</td></tr>");
				} else {
					w.write("<tr><td colspan3>Enable PerformanceFilter to see metrics here</td></tr>");
				}
			}

			// Show any relative global multi-threaded attributes
			{
				// The hook is called again after the sleep; each numeric entry is compared with
				// the copy taken before it, and with the value stored at reset.
				Map<String, Object> extraRelativeAttributes = getExtraRelativeAttributes();
				for (Map.Entry<String,Object> entry : extraRelativeAttributes.entrySet()) {
					Object value = entry.getValue();
					if (value instanceof Number) {
						// if both values are numeric, allow numeric formatting
						Object oldValue = extraRelativeAttributesSnapshot.get(entry.getKey());
						if (oldValue instanceof Number) {
							// Integral values are formatted without fractions. Example: 100 at
							// reset, 150 at the start of sampling and 170 now gives 70 in the
							// since-reset column and 20 in the interval column.
							if (value instanceof Long || value instanceof Integer) {
								long longValue = ((Number) value).longValue();
								Number delta = longValue - ((Number) oldValue).longValue();

								// With no reset yet, or a key that did not exist at reset, the
								// current value is shown whole in the since-reset column.
								Object resetSnapshot = extraAttributesAtReset == null
									?
										null
									:
										extraAttributesAtReset.get(entry.getKey());
								long valueAtReset;
								if (resetSnapshot instanceof Long || resetSnapshot instanceof Integer) {
									valueAtReset = longValue - ((Number) resetSnapshot).longValue();
								} else {
									valueAtReset = longValue;
								}

								w.write("<tr><td>" + entry.getKey() + "</td><td>"
									+ intFormat.format(valueAtReset)
									+ "</td><td>" + intFormat.format(delta) + "</td></tr>");
							} else {
								double doubleValue = ((Number) value).doubleValue();
								Number delta = doubleValue - ((Number) oldValue).doubleValue();

								Object resetSnapshot = extraAttributesAtReset == null
									?
										null
									:
										extraAttributesAtReset.get(entry.getKey());
								double valueAtReset;
								// Non-integral numbers use the same scheme, formatted with up to
								// three fraction digits.
								if (resetSnapshot != null) {
									valueAtReset = doubleValue - ((Number) resetSnapshot).doubleValue();
								} else {
									valueAtReset = doubleValue;
								}

								w.write("<tr><td>" + entry.getKey() + "</td><td>"
									+ numberFormat.format(valueAtReset)
									+ "</td><td>" + numberFormat.format(delta) + "</td></tr>");
							}
							// Skips the generic row below, so each numeric attribute is written
							// only once.
							continue;
						}
					}

					// default: Format attribute with its toString() method
					w.write("<tr><td>" + entry.getKey() + "</td><td colspan=2>" + value + "</td></tr>");
				}
			}

			// Show any fixed global single-threaded attributes
			{
				Map<String, Object> extraAttributes = getExtraFixedAttributes();
				// The extra section and its header row appear only when the hook returns entries.
				if (extraAttributes.size() > 0) {
					// Add a section header row
					w.write("<tr><th></th><th>Overall</th><th>Since " + measurementTime + " milliseconds</th></tr>");

					for (Map.Entry<String, Object> entry : extraAttributes.entrySet()) {
						Object value = entry.getValue();
						if (value instanceof Number) {
							// if both values are numeric, allow numeric formatting
							Object oldValue = extraFixedAttributesSnapshot.get(entry.getKey());
							if (oldValue instanceof Number) {
								// Fixed attributes show their current value and the change over
								// the interval; they are not measured from the reset.
								if (value instanceof Long || value instanceof Integer) {
									long longValue = ((Number) value).longValue();
									Number delta = longValue - ((Number) oldValue).longValue();
									w.write("<tr><td>" + entry.getKey()
										+ "</td><td colspan>" + intFormat.format(longValue)
										+ "</td><td colspan>" + intFormat.format(delta)
										+ "</td></tr>");
								} else {
									double doubleValue = ((Number) value).doubleValue();
									Number delta = doubleValue - ((Number) oldValue).doubleValue();
									w.write("<tr><td>" + entry.getKey()
										+ "</td><td colspan>" + numberFormat.format(doubleValue)
										+ "</td><td colspan>" + numberFormat.format(delta)
										+ "</td></tr>");
								}
								continue;
							}
						}

						// default: Format attribute with its toString() method
						w.write("<tr><td>" + entry.getKey() + "</td><td colspan=2>" + value + "</td></tr>");
					}
				}
			}

			w.write("</table></p>");

			// Second CPU readings are taken only after the summary tables have been written, so
			// each thread's window runs from its first reading to this one and is longer than
			// measurementTime.
			ListIterator<AllThreadData> li = allThreads.listIterator();
			while (li.hasNext()) {
				AllThreadData allThreadData = li.next();
				allThreadData.delayedThreadCpuTime = threadMX.getThreadCpuTime(allThreadData.threadInfo.getThreadId());
				allThreadData.delayedThreadUserTime = threadMX.getThreadUserTime(allThreadData.threadInfo.getThreadId());
				allThreadData.sample2time = System.currentTimeMillis();
				// Threads whose CPU time is now -1 are dropped from the list, such as threads that
				// ended during the sleep, so they add nothing to the totals or the tables.
				if (allThreadData.delayedThreadCpuTime == -1) {
					li.remove();
				}
			}

			// Orders the threads by elapsed interval CPU, highest first, then by stack depth,
			// deepest first, then by thread name, so the busiest threads head the table.
			allThreads.sort((o1, o2) -> {
				int elapsedCpuTimeDiff = o1.getElapsedCpuTime() - o2.getElapsedCpuTime();
				if (elapsedCpuTimeDiff != 0) {
					return -1 * elapsedCpuTimeDiff;		// Inverted: higher CPU usage goes first
				} else {
					int stackDepthDiff = o1.stackTrace.length - o2.stackTrace.length;
					if (stackDepthDiff != 0) {
						return -1 * stackDepthDiff;		// Inverted: greater stack depth goes first
					} else {
						return o1.threadInfo.getThreadName().compareTo(o2.threadInfo.getThreadName());
					}
				}
			});

			// display thread CPU times
			w.write("<p>Thread CPU times:\n");
				w.write("<table class=\"myTable\">\n");
				w.write("<tr><th>Thread name/ID</th><th>Execution point / depth</th><th>All thread time / user time</th><th>" + measurementTime + " millisecond thread time/user time</th><th>CPU %</th></tr>\n");
				int runnableCount = 0;
				int blockedCount = 0;
				int waitingCount = 0;

				// A fresh AllThreadData used only as a sum of all remaining threads' CPU and user
				// times; its other fields stay unused.
				AllThreadData combinedThread = new AllThreadData();
				for (AllThreadData thread : allThreads) {
					combinedThread.allThreadCpuTime += thread.allThreadCpuTime;
					combinedThread.allThreadUserTime += thread.allThreadUserTime;
					combinedThread.delayedThreadCpuTime += thread.delayedThreadCpuTime;
					combinedThread.delayedThreadUserTime += thread.delayedThreadUserTime;

					// calculate totals for all threads; TERMINATED and NEW are not counted
					Thread.State state = thread.threadInfo.getThreadState();
					if (state == Thread.State.BLOCKED) {
						blockedCount++;
					} else if (state == Thread.State.RUNNABLE) {
						runnableCount++;
					} else if (state == Thread.State.TIMED_WAITING) {
						waitingCount++;
					} else if (state == Thread.State.WAITING) {
						waitingCount++;
					}
				}
				// The combined window is taken from the first and last entries of the sorted list.
				// With an empty list it falls back to the request start and the current time.
				// Because CPU is summed across threads, this percentage can go past 100%: two busy
				// threads over about 2000 ms show about 200%.
				combinedThread.sample1time = allThreads.isEmpty() ? measurementStart : allThreads.get(0).sample1time;
				combinedThread.sample2time = allThreads.isEmpty() ? System.currentTimeMillis() : allThreads.get(allThreads.size() - 1).sample2time;
				w.write("<p>" + allThreads.size() + " threads: Runnable (" + runnableCount + ")"
					+ " / Waiting (" + waitingCount + ")"
					+ " / Blocked (" + blockedCount + ")"
					+ "</p>");

				// display all threads totals
				w.write("<tr style=\"background-color:#f0f8ff\">");
					w.write("<td><b>All threads</b></td>");
					w.write("<td></td>");
					w.write("<td>" + numberFormat.format(combinedThread.allThreadCpuTime) + " / " + numberFormat.format(combinedThread.allThreadUserTime) + "</td>");
					w.write("<td>" + numberFormat.format(combinedThread.delayedThreadCpuTime - combinedThread.allThreadCpuTime) + " / " + numberFormat.format(combinedThread.delayedThreadUserTime - combinedThread.allThreadUserTime) + "</td>");
					// This row is not closed with </tr>; the first per-thread row follows it
					// directly.
					w.write("<td>" + percentFormat.format(combinedThread.getCpuPercentage()) + "</td>");

				// display individual thread totals
				for (AllThreadData thread : allThreads) {
					w.write("<tr>");
					String threadClass = thread.threadInfo.getThreadState().name();
					// The link target is the thread ID, which matches the named anchor written
					// before each stack trace below. The state name becomes the CSS class that
					// picks the state colour.
					w.write("<td><a href=\"#" + thread.threadInfo.getThreadId() + "\" class=\"" + threadClass + "\">" + thread.threadInfo.getThreadName() + " / " + thread.threadInfo.getThreadId() + "</a></td>");

					int executionDepth = thread.stackTrace.length;
					// Execution point is the top stack frame from the initial dump, followed by
					// the depth; a thread with an empty stack shows an empty cell.
					String executionStatus = executionDepth == 0 ? "" : thread.stackTrace[0].toString() + " / " + executionDepth;
					w.write("<td>" + executionStatus + "</td>");
					w.write("<td>" + numberFormat.format(thread.allThreadCpuTime) + " / " + numberFormat.format(thread.allThreadUserTime) + "</td>");
					w.write("<td>" + numberFormat.format(thread.getElapsedCpuTime()) + " / " + numberFormat.format(thread.getElapsedUserTime()) + "</td>");
					w.write("<td>" + percentFormat.format(thread.getCpuPercentage()) + "</td>");
					w.write("</tr>\n");
				}

				w.write("</table>");
			w.write("</p>\n\n");

			// Paint individual thread stack traces...
			for (AllThreadData thread : allThreads) {
				final ThreadInfo info = thread.threadInfo;

				w.write("<a name=\"" + info.getThreadId() + "\" class=\"" + info.getThreadState().name() + "\"><hr><p>\n");
				w.write("Thread name: " + info.getThreadName() + " / ID: " + info.getThreadId() + " / state: " + info.getThreadState() + "</a>\n");
				// Waited and blocked times are only printed when contention monitoring is both
				// supported and enabled; init tries to turn it on.
				if (threadMX.isThreadContentionMonitoringSupported()
					&& threadMX.isThreadContentionMonitoringEnabled()) {
					w.write("<br>Milliseconds spent waiting: " + numberFormat.format(info.getWaitedTime())
						+ " / blocked: " + numberFormat.format(info.getBlockedTime()) + "\n");
				}

				// Lock details are printed only for BLOCKED threads, naming the lock and the
				// thread that owns it.
				if (info.getThreadState() == Thread.State.BLOCKED) {
					w.write("<br>Currently waiting for lock " + info.getLockName() + " owned by " + info.getLockOwnerName() + " / thread ID " + info.getLockOwnerId() + "\n");
				}

				for (final StackTraceElement traceElement : thread.stackTrace) {
					w.write("<br>&nbsp;&nbsp;&nbsp;&nbsp;" + traceElement.toString() + "\n");
				}

				w.write("</p>\n");
			}

			w.write("\n\n</body></html>");
		}
	}

	/**
	 * Builds a list item for each slow request. The item's text shows the duration and a shortened
	 * path, and its tooltip holds the request's full string form.
	 */
	private String slowestRequestsHtml(List<PerformanceFilter.RequestInfo> slowestRequests) {
		StringBuilder sb = new StringBuilder("<ul>\n");
		for (PerformanceFilter.RequestInfo eachRequest : slowestRequests) {
			// The search for '/' starts at index 9, past a scheme's "://", so the first slash
			// found begins the path. If no slash is found, the whole URL is kept.
			int beginIndex = eachRequest.url.indexOf('/', 9);
			String shortUrl = beginIndex == -1
				?
					eachRequest.url
				:
					eachRequest.url.substring(beginIndex);
			// Anything from '?' onward is cut, so the visible text shows only the path without
			// query parameters.
			int endIndex = shortUrl.indexOf('?');
			if (endIndex != -1) {
				shortUrl = shortUrl.substring(0, endIndex);
			}
			// "%,d" adds locale grouping, for example 12345 becomes "12,345ms". Both the tooltip
			// and the path are escaped because they sit inside an attribute and inside element
			// text.
			sb.append(String.format("\t<li title=\"%s\">%,dms: %s</li>\n",
				escapeHtml(String.valueOf(eachRequest)),
				eachRequest.duration,
				escapeHtml(shortUrl)));
		}
		sb.append("</ul>\n");
		return sb.toString();
	}

	// Request URLs come from clients, so they are escaped before being written into the page
	private static String escapeHtml(String text) {
		// Replaces each of the five characters that are special in HTML text and attributes with
		// its entity and copies all other characters unchanged. For example, "<a&b>" becomes
		// "&lt;a&amp;b&gt;".
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns any global fixed attributes that should be displayed during each sampling run.
	 *
	 * @return a map of name/value pairs.
	 */
	@SuppressWarnings("unused")
	protected Map<String, Object> getExtraFixedAttributes() {
		// The default has no entries, so the fixed section is skipped unless a subclass overrides
		// this method.
		return new LinkedHashMap<String, Object>();
	}

	/**
	 * Returns any global attributes that should be displayed at the beginning of the sampling run but that differ
	 * at the end of the sample period. Numeric values are formatted as numerics.
	 *
	 * @return a map of name/value pairs.
	 */
	@SuppressWarnings("unused")
	protected Map<String, Object> getExtraRelativeAttributes() {
		// The default has no entries. doGet calls this at reset, before the sleep and after it, so
		// an override should return current values each time.
		return new LinkedHashMap<String, Object>();
	}
}
