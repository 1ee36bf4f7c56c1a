/*
 * A Jackson-bound value object holding a device count and a list of configurations. Each
 * configuration pairs a count with a list of DatabaseClassification values and a free-form
 * property map. Equality and hashing compare every field and go into the nested lists, so
 * instances with equal content are equal. The only setter is setDeviceCount, and lists and maps
 * are stored as passed, without copying.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class Capabilities {
    private int deviceCount;
    private List<Configuration> configurations;

    /**
     * Jackson builds instances through this constructor, matching the JSON keys "deviceCount" and
     * "configurations".
     */
    public Capabilities(
            @JsonProperty("deviceCount") int deviceCount,
            @JsonProperty("configurations") List<Configuration> configurations) {
        this.deviceCount = deviceCount;
        this.configurations = configurations;
    }

    public List<Configuration> getConfigurations() { return configurations; }

    public int getDeviceCount() { return deviceCount; }
    public void setDeviceCount(int deviceCount) { this.deviceCount = deviceCount; }

    public static final class Configuration {
        /**
         * Unlike the other fields, count is package-private, so code in the same package can
         * change it directly.
         */
        int count;
        private List<DatabaseClassification> databases;
        private Map<String,Object> properties;

        /**
         * A convenience constructor. For example, new Configuration(2, a, b) stores the fixed-size
         * list [a, b] from Arrays.asList and an empty immutable properties map.
         */
        public Configuration(int count, DatabaseClassification...databases) {
            this(count,Arrays.asList(databases), Collections.emptyMap());
        }

        /**
         * equals, hashCode and toString use Objects.equals and Objects.hash or string
         * concatenation, so they accept null lists or maps despite the NotNull annotations.
         */
        public Configuration(@JsonProperty("count") int count,
                             @NotNull @JsonProperty("databases") List<DatabaseClassification> databases,
                             @NotNull @JsonProperty("properties") Map<String,Object> properties) {
            this.count = count;
            this.databases = databases;
            this.properties = properties;
        }

        public List<DatabaseClassification> getDatabases() { return databases; }
        public Map<String,Object> getProperties() { return properties; }

        public int getCount() { return count; }

        @Override
        public String toString() {
            return "Configuration{" +
                    "count=" + count +
                    ", databases=" + databases +
                    ", properties=" + properties +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Configuration that = (Configuration) o;

            // List equality depends on order, so databases [A, B] and [B, A] make two
            // configurations unequal even when their counts match.
            return count == that.count &&
                    Objects.equals(databases, that.databases) &&
                    Objects.equals(properties, that.properties);
        }

        @Override
        public int hashCode() {
            return Objects.hash(count, databases, properties);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Capabilities that = (Capabilities) o;

        // Configurations are compared as a list, so the same configurations in a different order
        // make two Capabilities unequal.
        return deviceCount == that.deviceCount &&
                Objects.equals(configurations, that.configurations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceCount, configurations);
    }
}
