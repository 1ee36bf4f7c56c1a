package com.nortetix.shared;

import java.util.Date;
import java.util.Iterator;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class Bool {

  /**
   * <code>false</code> if the string is <code>null</code> or blank, otherwise <code>true</code>
   */
  public static boolean forString(String aString) {
    // trim() strips only characters up to the space character, so a string of spaces, tabs or line
    // breaks counts as false.
    return aString != null && aString.trim().length() > 0;
  }

  /**
   * <code>false</code> if the value is <code>null</code> or <code>false</code>, otherwise <code>true</code>
   */
  public static boolean forBoolean(Boolean aBoolean) {
    return aBoolean != null && aBoolean.booleanValue();
  }

  /**
   * short-cut, returns <code>false</code> if the number is <code>null</code>, <code>0</code> or <code>-1</code>
   */
  public static boolean forNumber(Number num) {
    // The number is truncated to an int first, so 0.7 becomes 0 and -1.2 becomes -1, and both
    // count as false.
    return num != null && forInt(num.intValue());
  }

  public static boolean forInteger(Number integer) {
    return integer != null && forInt(integer.intValue());
  }

  public static boolean forInt(int integer) {
    return integer != 0 && integer != -1;
  }

  /**
   * Null-safe comparison. Note that we perform comparisons of date values by calling getTime() on the dates.
   * @return true if the two objects should be considered "equal"
   */
  public static boolean equals(@Nullable Object obj1, @Nullable Object obj2) {
    if (obj1 == null) {
      return obj2 == null;
    }
    if (obj2 == null) {
      return false;
    }

    if (obj1 instanceof Date && obj2 instanceof Date) {
      // compare by milliseconds so that Date subclasses holding the same instant match
      return ((Date) obj1).getTime() == ((Date) obj2).getTime();
    } else {
      return obj1.equals(obj2);
    }
  }

  /**
   * Null-safe case insensitive comparison; two nulls are equal.
   */
  public static boolean equalsIgnoreCase(String s1, String s2) {
    if (s1 == null) return s2 == null;
    // A non-null s1 never matches a null s2.
    return s1.equalsIgnoreCase(s2);
  }

  /**
   * Create iterators from the two streams and test that the elements match in the same order
   * and that both streams end at the same time.
   */
  public static boolean streamsMatch(Stream<?> a, Stream<?> b) {
    // Throw null pointer exception if either is null
    Iterator<?> ia = a.iterator();
    Iterator<?> ib = b.iterator();
    return iteratorsMatch(ia, ib);
  }

  public static boolean iteratorsMatch(Iterator<?> a, Iterator<?> b) {
    // Keep going while either side has elements. The two checks below catch unequal lengths before
    // next() is called, so next() never runs past the end. Two empty iterators match.
    while (a.hasNext() || b.hasNext()) {
      if (a.hasNext() == false)  return false; // Fewer elements in a
      if (b.hasNext() == false)  return false; // Fewer elements in b
      // Elements are compared with Bool.equals, so nulls match each other and Dates match by
      // instant.
      if (Bool.equals(a.next(), b.next()) == false) {
        return false;
      }
    }

    // We reach here if we exhaust the iterators without finding any problems
    return true; 
  }
}
