/*
 * Pairs a configuration name with an int frequency, both fixed at construction because no setters
 * exist.
 */
package com.nortetix.mirror.model;

public class ScheduleInfo {

  private String configName;
  private int    frequency;

  public ScheduleInfo( String configName, int frequency ) {
    this.configName = configName;
    this.frequency = frequency;
  }

  public String getConfigName() {
    return configName;
  }

  public int getFrequency() {
    return frequency;
  }
}
