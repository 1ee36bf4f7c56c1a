package com.nortetix.infrastructure;

import com.nortetix.data.BeanUtils;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.shared.DebugTimer;
import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.coyote.ProtocolHandler;

/**
 * This filter tracks the times the through-put and performance of the web application.
 */
public class PerformanceFilter implements Filter
{
    private static final Logger log = Logger.getLogger(PerformanceFilter.class.getName());

    public static final String DEBUG_TIMER = "DEBUG_TIMER";

    /**
     * Requests slower than this many milliseconds are logged as warnings.
     */
    private static final int SLOW_QUERY_THRESHOLD = 1000;
    /**
     * Maximum number of slow requests retained.
     */
    private static final int SLOWEST_REQUEST_COUNT = 12;
    /**
     * What time the server came up
     */
    private static long startTime;
    /**
     * external shutdown flag
     */
    private static boolean enabled = false;
    /**
     * The max threads the servlet container is configured to use. Initially null; it is looked up the first time it is
     * needed. This value is used solely to estimate the server's CPU utilization.
     */
    private static Integer maxThreads = null;
    /**
     * Asynchronous queue for handling performance data
     */
    private static ExecutorService queueThread;
    private static int totalRequests = 0;
    private static int activeRequests = 0;
    private static long totalProcessingTime = 0;
    private static int slowRequestThreshold = 0;
    /**
     * Sorted by duration, longest first, so last() is always the fastest retained request. Requests of
     * equal duration are told apart by identity, so each one is kept.
     */
    private static final SortedSet<RequestInfo> slowestRequests = new ConcurrentSkipListSet<>((o1, o2) -> o1.duration != o2.duration ? Integer.compare(o2.duration, o1.duration) : Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2)));
    /**
     * Total CPU usage across all threads at the point of the last reset
     */
    private static long allCpuTimeAtReset;
    /**
     * Holds the time of the last reset
     */
    private static long resetTime;
    /**
     * Map of ipaddress-->request count. Keys are IPv4 addresses packed into an Integer (translate via {@link BigInteger})
     * or {@link InetAddress} objects for other addresses.
     */
    private static final Map<Object, Integer> requestCountByAddress = new HashMap<>(16384);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        queueThread = Executors.newSingleThreadExecutor(new MyThreadFactory("PerformanceFilter"));
        startTime = System.currentTimeMillis();
        enabled = true;
        // queueThread is already set, so this reset runs through the queue.
        reset();
    }

    private static long getAllCpuTime()
    {
        ThreadMXBean threadMX = ManagementFactory.getThreadMXBean();
        // The sum covers only threads alive now. CPU time of threads that ended since the reset is
        // not part of it.
        ThreadInfo[] threadInfos = threadMX.dumpAllThreads(false, false);
        long allCpuTime = 0;
        for (ThreadInfo threadInfo : threadInfos)
        {
            // Per-thread CPU time is in nanoseconds.
            allCpuTime += threadMX.getThreadCpuTime(threadInfo.getThreadId());
        }
        return allCpuTime;
    }

    @SuppressWarnings("RedundantTypeArguments")
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        // Unlike the static server start time, requestStart marks the start of this
        // request.
        final long requestStart = System.currentTimeMillis();
        final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        final String remoteAddress = ServletUtil.getRequestIpAddress(httpServletRequest);
        final String queryString = httpServletRequest.getQueryString();
        // The query string is cut to 255 characters plus "..." so long queries do not bloat the
        // stored URL.
        final String requestURL = httpServletRequest.getRequestURL().toString() + ((queryString != null && !queryString.isEmpty()) ? "?" + (queryString.length() > 255 ? queryString.substring(0, 255) + "..." : queryString) : "");
        final String method = httpServletRequest.getMethod();
        String message = "Starting request from address " + remoteAddress;
        DebugTimer dt = new DebugTimer(message);
        // Exposes the timer to code further down the chain under DEBUG_TIMER.
        request.setAttribute(DEBUG_TIMER, dt);
        // Every counter and collection below is changed only by tasks on the single-thread queue,
        // so plain static fields are enough and the updates never race each other. This increment
        // is queued before the request runs, and its decrement is queued after it.
        queueThread.execute(() -> activeRequests++);
        try
        {
            chain.doFilter(request, response);
        }
        catch (IOException e)
        {
            // Each handler only records the failure on the timer and rethrows the same exception.
            dt.markTime("IOException: " + e);
            throw e;
        }
        catch (ServletException e)
        {
            dt.markTime("ServletException: " + e);
            throw e;
        }
        catch (RuntimeException e)
        {
            dt.markTime("RuntimeException: " + e);
            throw e;
        }
        catch (Error e)
        {
            dt.markTime("Error: " + e);
            throw e;
        }
        finally
        {
            // Duration in milliseconds, captured here so the queued task records the time the
            // request ended, not the time the task runs.
            final int duration = (int) (System.currentTimeMillis() - requestStart);
            queueThread.execute(() -> {
                activeRequests--;
                totalRequests++;
                totalProcessingTime += duration;
                if (duration >= slowRequestThreshold)
                {
                    slowestRequests.add(new RequestInfo(duration, method, requestURL, remoteAddress, new Date(requestStart)));
                    // Keeps at most SLOWEST_REQUEST_COUNT entries by dropping the fastest, then
                    // raises the threshold to the fastest one kept. The threshold stays 0 until
                    // the set first overflows, so every request is a candidate until then.
                    while (slowestRequests.size() > SLOWEST_REQUEST_COUNT)
                    {
                        slowestRequests.remove(slowestRequests.last());
                        slowRequestThreshold = slowestRequests.last().duration;
                    }
                }
                /// Add up the requests by address.
                try
                {
                    // A textual IP literal is parsed without a name lookup. On failure the request
                    // is logged but not counted by address, while the totals above are already
                    // updated.
                    InetAddress inetAddress = InetAddress.getByName(remoteAddress);
                    Object key;
                    if (inetAddress instanceof Inet4Address)
                    {
                        key = new BigInteger(inetAddress.getAddress()).intValue();
                    }
                    else
                    {
                        key = inetAddress;
                    }
                    Integer count = requestCountByAddress.get(key);
                    if (count == null)
                    {
                        count = 1;
                    }
                    else
                    {
                        count = count + 1;
                    }
                    requestCountByAddress.put(key, count);
                }
                catch (Exception ex)
                {
                    log.log(Level.SEVERE, "Could not translate " + remoteAddress + " into a numeric value. Request:\n" + method + " " + requestURL, ex);
                }
                if (duration > SLOW_QUERY_THRESHOLD)
                {
                    // activeRequests is read when this task runs, which is why the message warns
                    // it may differ from when the request happened.
                    log.warning("Slow processing (" + duration + " ms) for request from " + remoteAddress + ": " + requestURL + "; request count at the point of logging (which may not match when the request occurred) is " + activeRequests);
                }
            });
            dt.stop(500);
        }
    }

    @Override
    public void destroy()
    {
        enabled = false;
        // Already queued updates still run after shutdown.
        queueThread.shutdown();
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Gets the current performance data.
     *
     * @return the data
     * @throws InterruptedException if the query is interrupted while waiting
     */
    public static PerformanceSnapshot getPerformanceData() throws InterruptedException
    {
        // Built on the queue thread, so the snapshot reflects every update queued before it. When
        // called before init, it runs on the caller instead.
        Supplier<PerformanceSnapshot> task = () -> new PerformanceSnapshot(resetTime, activeRequests, totalRequests, totalProcessingTime, slowestRequests, allCpuTimeAtReset, requestCountByAddress);
        if (queueThread == null)
        {
            return task.get();
        }
        return ThreadUtil.getInterruptible(CompletableFuture.supplyAsync(task, queueThread));
    }

    /**
     * Clears the debuggin information
     */
    public static void reset()
    {
        Runnable task = () -> {
            totalRequests = 0;
            totalProcessingTime = 0;
            slowRequestThreshold = 0;
            slowestRequests.clear();
            resetTime = System.currentTimeMillis();
            // activeRequests is not cleared, because requests already in flight will still queue
            // their decrement.
            allCpuTimeAtReset = getAllCpuTime();
            requestCountByAddress.clear();
        };
        if (queueThread == null)
        {
            task.run();
        }
        else
        {
            try
            {
                // If interrupted while waiting, the reset task may still be queued and run later.
                ThreadUtil.getInterruptible(queueThread.submit(task));
            }
            catch (InterruptedException e)
            {
                // At least we tried
                Thread.currentThread().interrupt();
            }
        }

    }

    /**
     * Gets the server start time.
     *
     * @return the server start time
     */
    public static long getStartTime()
    {
        return startTime;
    }

    /**
     * Utility class that holds a snapshot of the filter's performance state.
     */
    public static class PerformanceSnapshot
    {
        public PerformanceSnapshot(long resetTime, int activeRequests, int totalRequests, long totalProcessingTime, SortedSet<RequestInfo> slowestRequests, long allCpuTimeAtReset, Map<Object, Integer> requestCountByAddress)
        {
            this.resetTime = resetTime;
            this.creationstamp = System.currentTimeMillis();
            this.activeRequests = activeRequests;
            this.totalRequests = totalRequests;
            this.totalProcessingTime = totalProcessingTime;
            // CPU time is read when the snapshot is built, so getCpuTimeNanosSinceReset spans
            // reset to creation.
            this.allCpuTimeSnapshot = getAllCpuTime();
            // Copies taken so later updates on the queue thread do not change this snapshot.
            this.slowestRequests = new ArrayList<>(slowestRequests);
            this.allCpuTimeAtReset = allCpuTimeAtReset;
            this.requestCountByAddress = new HashMap<>(requestCountByAddress);
        }

        private final long resetTime;
        private final long creationstamp;
        private final long activeRequests;
        private final long totalRequests;
        private final long totalProcessingTime;
        private final long allCpuTimeSnapshot;
        private final ArrayList<RequestInfo> slowestRequests;
        private final long allCpuTimeAtReset;

        private final HashMap<Object, Integer> requestCountByAddress;

        public long getActiveRequests()
        {
            return activeRequests;
        }

        /**
         * Returns this snapshot's own map, not the live one.
         */
        public HashMap<Object, Integer> getRequestCountByAddress()
        {
            return requestCountByAddress;
        }

        /**
         * @return Total number of requests
         */
        public long getTotalRequests()
        {
            return totalRequests;
        }

        /**
         * @return The average request's processing time
         */
        public float getAverageRequestTime()
        {
            // Avoids dividing by zero when no request has completed since the reset.
            if (totalRequests == 0)
            {
                return 0;
            }
            return (float) totalProcessingTime / totalRequests;
        }

        /**
         * @return The number of requests/second since {@link #reset()} was called
         */
        public float getRequestsPerSecond()
        {
            // Measured to the moment of the call, not to snapshot creation. For example, 600
            // requests over 120000 ms gives 5.0.
            long timespan = System.currentTimeMillis() - resetTime;
            return totalRequests * 1000.0f / timespan;
        }

        /**
         * @return The number of millisecond's since the last {@link #reset()}
         */
        public long getMillisecondsSinceReset()
        {
            // Fixed at snapshot creation, so repeated calls return the same span.
            return creationstamp - resetTime;
        }

        /**
         * @return The total amount of time spent processing requests since {@link #reset()} was called, across all-processing
         * threads
         */
        public long getTotalProcessingTimeMs()
        {
            return totalProcessingTime;
        }

        /**
         * @return the average time spent in a single processing thread since {@link #reset()} was called
         */
        public float getThreadProcessingTimeMs()
        {
            // For example, 400000 ms of processing across 200 threads gives 2000 ms per thread.
            return (float) totalProcessingTime / getMaxThreads();
        }

        /**
         * @return The ratio of time spent by the entire server doing processing over the entire time since {@link #reset()} was
         * called
         */
        public float getProcessingTotalTimeFraction()
        {
            // Can exceed 1 when requests overlap. For example, 30000 ms of processing in 60000 ms
            // gives 0.5.
            return (float) getTotalProcessingTimeMs() / getMillisecondsSinceReset();
        }

        /**
         * The processing thread time/total time fraction
         *
         * @return The ratio of processing/total time
         */
        public float getProcessingThreadTimeFraction()
        {
            // Divides by the configured thread count. For example, 0.5 with 200 threads gives
            // 0.0025.
            return getProcessingTotalTimeFraction() / getMaxThreads();
        }

        /**
         * @return The difference of the current CPU time and the CPU time at the point of the last {@link #reset()}
         */
        public long getCpuTimeNanosSinceReset()
        {
            return allCpuTimeSnapshot - allCpuTimeAtReset;
        }

        public List<RequestInfo> getSlowestRequests()
        {
            return slowestRequests;
        }

        /**
         * Gets the average CPU time fraction used across all CPUs.
         *
         * @return a value between 0 and max CPUS
         */
        public float getCpuTimeFractionSinceReset()
        {
            long cpuTimeSinceReset = getCpuTimeNanosSinceReset();
            // Milliseconds become nanoseconds to match the CPU time. For example, 60000 ms gives
            // 60,000,000,000 ns. With 120,000,000,000 ns of CPU time the result is 2.0, the work
            // of two CPUs.
            long nanosecondsSinceReset = getMillisecondsSinceReset() * 1_000_000;
            return (float) cpuTimeSinceReset / nanosecondsSinceReset;
        }

        public long getResetTime()
        {
            return resetTime;
        }

        /**
         * Gets the IP addresses with the most requests.
         *
         * @param howMany the maximum number of rows to return
         * @return An array of rows of IP requests <code>Object[IP, count]</code> in descending order by request count
         */
        public Object[][] getBusiestRequestors(int howMany)
        {
            List<Map.Entry<Object, Integer>> requestCounts = new ArrayList<>(getRequestCountByAddress().entrySet());
            requestCounts.sort((o1, o2) -> {
                // Negated difference sorts the highest counts first. Counts are positive, so the
                // subtraction cannot overflow.
                int result = o1.getValue() - o2.getValue();
                result *= -1;
                return result;
            });
            // A howMany larger than the number of addresses returns all of them. A negative one
            // makes subList throw.
            requestCounts = requestCounts.subList(0, Math.min(howMany, requestCounts.size()));
            Object[][] result = new Object[requestCounts.size()][2];
            int n = 0;
            for (Map.Entry<Object, Integer> entry : requestCounts)
            {
                try
                {
                    InetAddress inetAddress;
                    if (entry.getKey() instanceof InetAddress)
                    {
                        inetAddress = (InetAddress) entry.getKey();
                    }
                    else
                    {
                        // Turns the packed int back into bytes. Any failure to form an address is
                        // handled below.
                        inetAddress = InetAddress.getByAddress(BigInteger.valueOf((Integer) entry.getKey()).toByteArray());
                    }
                    result[n][0] = inetAddress;
                }
                catch (UnknownHostException e)
                {
                    String byteDescription = String.valueOf(entry.getKey());
                    log.log(Level.WARNING, "Could not convert " + byteDescription + " into an InetAddress", e);
                    result[n][0] = byteDescription;
                }
                result[n][1] = entry.getValue();
                n++;
            }
            return result;
        }

        /**
         * Gets the value of maxThreads for the system.
         *
         * @return the value
         */
        public int getMaxThreads()
        {
            // Looked up once and cached in the static field for all later snapshots.
            if (maxThreads == null)
            {
                // Uses the first registered MBean server and, below, the first service only.
                MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
                int largestMaxThreads;
                try
                {
                    ObjectName name = new ObjectName("Catalina", "type", "Server");
                    Server server = (Server) mBeanServer.getAttribute(name, "managedResource");
                    Service service = server.findServices()[0];
                    largestMaxThreads = 0;
                    for (Connector connector : service.findConnectors())
                    {
                        ProtocolHandler protocol = connector.getProtocolHandler();
                        try
                        {
                            // A connector without a maxThreads value counts as 0. The largest
                            // value across connectors wins.
                            int protocolMaxThreads = (Integer) Optional.ofNullable(BeanUtils.readValue(protocol, "maxThreads")).orElse(0);
                            largestMaxThreads = Math.max(largestMaxThreads, protocolMaxThreads);
                        }
                        catch (Throwable t)
                        {
                            log.log(Level.WARNING, "Could not get maxThreads for protocol " + protocol, t);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure in the lookup falls back to 1 thread.
                    log.log(Level.WARNING, "Couldn't calculate maxThreads; using 1", e);
                    largestMaxThreads = 1;
                }
                maxThreads = largestMaxThreads;
            }
            return maxThreads;
        }
    }

    /**
     * Simple data class aggregating information about a request
     */
    @SuppressWarnings("unused")
    public static final class RequestInfo
    {
        final int duration;
        private final String method;
        final String url;
        final String ipAddress;
        final Date date;

        /**
         * Creates a new instance of the object
         *
         * @param duration  how long it took (ms)
         * @param method    the HTTP method
         * @param url       the request URL
         * @param ipAddress the requestor's IP address
         * @param date      The date the request started
         */
        public RequestInfo(int duration, String method, String url, String ipAddress, Date date)
        {
            this.duration = duration;
            this.method = method;
            this.url = url;
            this.ipAddress = ipAddress;
            this.date = date;
        }

        @Override
        public String toString()
        {
            return "RequestInfo{" +
                    "duration=" + duration +
                    ", date='" + date + '\'' +
                    ", method='" + method + '\'' +
                    ", url='" + url + '\'' +
                    ", ipAddress='" + ipAddress + '\'' +
                    '}';
        }
    }
}
