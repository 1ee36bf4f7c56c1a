/*
 * Keeps timing statistics per action name in a static concurrent map. addSample creates an entry
 * on first use and passes each value to _log. Under the instance lock, _log updates a 30-sample
 * window sum, an overall sum, an exponential moving average, the count and the last-activity time.
 * The Callable overload times a task in milliseconds and records it only if the task returns
 * normally. The two attribute methods format every entry as a string for reporting.
 */
package com.nortetix.shared;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects simple performance information about system actions.
 */
public class PerformanceInfo implements Serializable {
  /**
   * Shared by all callers; no code here removes entries.
   */
  public static final ConcurrentHashMap<String, PerformanceInfo> performanceInfoMap = new ConcurrentHashMap<String, PerformanceInfo>();

  private static final long serialVersionUID = 5601189073215391459L;

  /**
   * Capacity 30: when it is full, _log evicts the oldest value first, so movingSum covers at most
   * the 30 latest samples.
   */
  transient ArrayBlockingQueue<Long> recentSamples = new ArrayBlockingQueue<Long>(30);

  /**
   * Only ever set once in initialization
   */
  final Date runningSince = new Date();

  /**
   * Modified synchronized
   */
  Date lastActivity = new Date();

  /**
   * Must synchronize all updates
   */
  transient long movingSum = 0;
  /**
   * Must synchronize all updates
   */
  transient long overallSum = 0;
  /**
   * must synchronize all updates
   */
  double exponentialMovingAvg = 0.0;

  /**
   * needs synchronize updates
   */
  long totalCount = 0;

  /**
   * Must be synchronized
   */
  private transient long previousValue;

  public synchronized double getExponentialMovingAvg() {
    return exponentialMovingAvg;
  }

  public synchronized Date getLastActivity() {
    return lastActivity;
  }

  public synchronized long getTotalCount() {
    return totalCount;
  }

  public synchronized long getOverallSum() {
    return overallSum;
  }

  public synchronized Date getRunningSince() {
    return runningSince;
  }

  public static void addSample(String action, long value) {
    // computeIfAbsent yields one instance per action even when first calls race, so all samples
    // for a name reach the same object.
    PerformanceInfo performanceInfo = performanceInfoMap.computeIfAbsent(action, actionString -> new PerformanceInfo());
    performanceInfo._log(value);
  }

  public static <E> E addSample(String action, Callable<E> task) {
    long start = System.currentTimeMillis();
    E result;
    try {
      // Unchecked exceptions are rethrown and checked ones wrapped; either way no sample is
      // recorded, because addSample runs only after call returns.
      result = task.call();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    long end = System.currentTimeMillis();
    addSample(action, end - start);
    return result;
  }

  private synchronized void _log(final long value) {
    // offer fails only when the queue is full; the oldest value is then polled and subtracted from
    // movingSum before retrying.
    while (!recentSamples.offer(value)) {
      Long polled = recentSamples.poll();
      if (polled != null) {
        movingSum -= polled;
      }
    }
    movingSum += value;

    overallSum += value;

    // A count of 0 means no sample yet, so the first sample becomes the average as is.
    if (totalCount == 0) {
      exponentialMovingAvg = value;
    } else {
      // Each new sample gets weight 0.75: with an average of 100 and a value of 200, the average
      // becomes 100 + 0.75 × 100 = 175.
      double smoothingFactor = 0.75;
      exponentialMovingAvg += smoothingFactor * (value - exponentialMovingAvg);
      previousValue = value;
    }

    totalCount++;

    lastActivity = new Date();
  }

  @Override
  public String toString() {
    return "PerformanceInfo{" +
        "exponentialMovingAvg=" + exponentialMovingAvg +
        '}';
  }

  public static Map<String, Object> getExtraFixedAttributes() {
    HashMap<String, Object> result = new HashMap<String, Object>(performanceInfoMap.size() + 12);
    for (Map.Entry<String, PerformanceInfo> e : performanceInfoMap.entrySet()) {
      PerformanceInfo value = e.getValue();
      // No grouping - no commas folks!
      synchronized (value) {
        result.put(e.getKey(),
            String.format("%d: %dms avg overall, %dms moving avg", value.totalCount, Math.round((float)value.overallSum / (float)value.totalCount), Math.round(value.exponentialMovingAvg)));
      }
    }
    return result;
  }

  public static Map<String, Object> getExtraRelativeAttributes() {
    HashMap<String, Object> result = new HashMap<String, Object>(performanceInfoMap.size());
    for (Map.Entry<String, PerformanceInfo> e : performanceInfoMap.entrySet()) {
      PerformanceInfo value = e.getValue();
      result.put(e.getKey(),
          String.format("%,d ms avg", Math.round(value.getExponentialMovingAvg())));
    }
    return result;
  }

  public static PerformanceInfo getAction(String action) {
    // Returns null for an action that has never been sampled.
    return performanceInfoMap.get(action);
  }
}
