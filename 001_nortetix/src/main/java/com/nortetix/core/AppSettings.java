/*
 * Holds application configuration as a Properties map backed by optional defaults, filled from a
 * properties stream, and also consults launch arguments and an optional lookup function. One
 * shared instance is created by an init overload, which may run only once; getSharedInstance
 * lazily creates an empty one if none exists. getProperty resolves a key from a "-key" launch
 * argument first, then this map and the defaults, then the lookup function, and caches each lookup
 * answer, storing a miss as the MISSING marker. applySettings pushes values into a bean's
 * one-String-argument setters, first from stored properties and then from launch arguments, so
 * arguments win.
 */
package com.nortetix.core;

import com.nortetix.io.IOUtils;
import com.nortetix.shared.StringUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class AppSettings extends Properties {
    private static final Logger LOG = Logger.getLogger(AppSettings.class.getName());

    /**
     * Marker stored for keys the lookup function could not resolve, so later reads return null
     * without calling the function again; getProperty, containsKey and applyProperties treat a key
     * holding it as absent.
     */
    private final static String MISSING = "NO_PROPERTY_DEFINED";

    private final String[] args;
    /**
     * Number of argument slots that can hold a key: args.length - 1, because a key needs a value
     * after it, or 0 with no arguments; for an empty array it is -1, so the scanning loops do not
     * run.
     */
    private final int argKeyLength;

    /**
     * Volatile so the double-checked creation in getSharedInstance hands other threads a fully
     * built instance.
     */
    private static volatile AppSettings sharedInstance;
    private final Function<String, String> lookupFunction;

    /**
     * Loads the properties as a class-path resource of mainClass; if mainClass or propertiesPath
     * is null, nothing is read. A path that resolves to nothing throws IllegalArgumentException,
     * an IOException from loading is rethrown wrapped in RuntimeException, and the stream is
     * closed whether or not loading succeeds.
     */
    public static AppSettings init(Class<?> mainClass, String propertiesPath, Properties defaults, @NotNull String[] applicationArgs) {
        InputStream propertiesStream = null;
        if (mainClass != null && propertiesPath != null) {
            propertiesStream = mainClass.getResourceAsStream(propertiesPath);
            if (propertiesStream == null) {
                throw new IllegalArgumentException("Could not load input stream for file " + propertiesPath);
            }
        }
        try {
            return AppSettings.init(propertiesStream, defaults, applicationArgs);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (propertiesStream != null) {
                IOUtils.closeQuietly(propertiesStream);
            }
        }
    }

    /**
     * Throws IllegalStateException once any init overload has set the shared instance; an instance
     * built here has no lookup function.
     */
    public static AppSettings init(InputStream propertiesStream, Properties defaults, String[] applicationArgs) throws IOException {
        if (AppSettings.sharedInstance != null) {
            throw new IllegalStateException("init() cannot be called more than once.");
        }
        AppSettings.sharedInstance = new AppSettings(propertiesStream, defaults, applicationArgs, null);
        return AppSettings.sharedInstance;
    }

    public static AppSettings init() {
        return AppSettings.init(null);
    }

    /**
     * With no stream the constructor never calls load, so its IOException cannot occur here, but
     * the signature still requires it to be caught.
     */
    public static AppSettings init(Function<String, String> lookupFunction) {
        if (AppSettings.sharedInstance != null) {
            throw new IllegalStateException("init() cannot be called more than once.");
        }
        try {
            AppSettings.sharedInstance = new AppSettings(null, null, null, lookupFunction);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return AppSettings.sharedInstance;
    }

    public static AppSettings getSharedInstance() {
        if (AppSettings.sharedInstance == null) {
            LOG.log(Level.WARNING, "AppSettings.init() was not called. This can be ignored, but it is preferable to call it explicitly, to avoid threading issues.",
                new RuntimeException("Stack trace only"));
            // Falls back to an instance with no stream, defaults, arguments or lookup function.
            // Locked after logging, so a log handler that reads the settings can't deadlock here.
            synchronized (AppSettings.class) {
                if (AppSettings.sharedInstance == null) {
                    AppSettings.init();
                }
            }
        }
        return AppSettings.sharedInstance;
    }

    /**
     * Defaults go to Properties, which consults them on reads and in propertyNames without copying
     * them into this map; the stream is read with Properties.load and left open for the caller to
     * close.
     */
    private AppSettings(InputStream propertiesStream, Properties defaults, String[] applicationArgs, Function<String, String> lookupFunction) throws IOException {
        super(defaults);
        if (propertiesStream != null) {
            this.load(propertiesStream);
        }
        this.args = applicationArgs;
        if (this.args == null) {
            this.argKeyLength = 0;
        }
        else {
            this.argKeyLength = this.args.length - 1;
        }
        this.lookupFunction = lookupFunction;
    }

    public String[] getApplicationArgs() {
        return this.args;
    }

    /**
     * Introspection and reflection failures are rethrown wrapped in RuntimeException.
     */
    public void applySettings(Object target) {
        try {
            Map<String, Method> setters = this.scanSetters(target.getClass());
            this.applyProperties(target, setters);
            this.applyArgs(target, setters);
        } catch (IllegalAccessException | IntrospectionException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps each writable bean property, keyed by its lower-cased name, to its setter so keys and
     * arguments match regardless of case; read-only properties are left out.
     */
    private Map<String, Method> scanSetters(Class<?> targetClass) throws IntrospectionException {
        BeanInfo beanInfo = Introspector.getBeanInfo(targetClass);
        PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
        Map<String, Method> result = new HashMap<>(descriptors.length);
        for (PropertyDescriptor descriptor : descriptors) {
            Method writer = descriptor.getWriteMethod();
            if (writer != null) {
                result.put(descriptor.getName().toLowerCase(), writer);
            }
        }
        return result;
    }

    /**
     * Walks this map's keys and the defaults, reading through super.getProperty, so launch
     * arguments and the lookup function are not consulted here. MISSING values and setters that
     * don't take exactly one String are skipped. Example: key ServerPort matches setServerPort
     * through the lower-cased name serverport.
     */
    private void applyProperties(Object target, Map<String, Method> setters) throws IllegalAccessException, InvocationTargetException {
        Enumeration<?> en = this.propertyNames();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            String value = super.getProperty(key);
            Method writer = setters.get(key.toLowerCase());
            if (writer != null && !MISSING.equals(value) && this.takesOneStringParam(writer)) {
                writer.invoke(target, value);
            }
        }
    }

    /**
     * Only arguments starting with a dash count as keys, matched without the dash and ignoring
     * case; a dashed argument with no matching setter does not consume the next one, which is then
     * tested as a key itself. Example: for -port 8080 -debug, argKeyLength is 2; -port matches,
     * 8080 is passed and n steps past it, and -debug is never reached.
     */
    private void applyArgs(Object target, Map<String, Method> setters) throws IllegalAccessException, InvocationTargetException {
        // The last argument can only be a value, never a key, so it is not scanned
        for (int n = 0; n < this.argKeyLength; n++) {
            if (this.args[n].charAt(0) == '-') {
                String key = this.args[n].substring(1).toLowerCase();
                Method writer = setters.get(key);
                if (writer != null && this.takesOneStringParam(writer)) {
                    // The pre-increment consumes the value slot so the loop does not test it as a
                    // key; n + 1 is in range because n < args.length - 1.
                    String value = this.args[++n];
                    writer.invoke(target, value);
                }
            }
        }
    }

    private boolean takesOneStringParam(Method writer) {
        return writer.getParameterTypes().length == 1 && writer.getParameterTypes()[0] == String.class;
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        // Also true for keys found only in launch args, defaults or the lookup function. A lookup
        // miss is cached as MISSING in this map and still counts as absent.
        return super.containsKey(key) && !MISSING.equals(super.get(key)) || this.getProperty(key.toString()) != null;
    }

    /**
     * Launch arguments win over this map and the defaults: the key is searched as a dash plus the
     * key, ignoring case, and the first match's value is used. The lookup function is called only
     * when all of these miss.
     */
    @Override
    public String getProperty(String key) {
        String result;
        String[] matchingArgs = this.launchParamsAfterKey("-" + key);
        if (matchingArgs.length > 0) {
            result = matchingArgs[0];
        }
        else {
            result = super.getProperty(key);
        }
        if (MISSING.equals(result)) {
            result = null;
        }
        else if (result == null && this.lookupFunction != null) {
            result = lookupFunction.apply(key);
            // Storing the answer in this map lets later reads find it before the lookup function
            // is reached; a null answer is kept as MISSING because setProperty drops null values.
            this.setProperty(key, result == null ? MISSING : result);
        }

        return result;
    }

    /**
     * Returns the argument after each case-insensitive match of key, in order; the key must
     * include its leading dash. Example: args -env a -ENV b with key -env give [a, b]. An argument
     * taken as a value is skipped, and the last argument is never compared.
     */
    public String[] launchParamsAfterKey(String key) {
        LinkedList<String> result = new LinkedList<>();
        key = key.toLowerCase();
        for (int i = 0; i < this.argKeyLength; i++) {
            String eachParam = this.args[i].toLowerCase();
            if (eachParam.equals(key)) {
                result.add(this.args[++i]);
            }
        }
        return result.toArray(new String[0]);
    }

    @Override
    public Object setProperty(@NotNull String key, String value) {
        if (value == null) {
            LOG.config("You cannot store a null value in AppSettings (key is " + key + "); ignoring.");
            return null;
        }
        return super.setProperty(key, value);
    }

    public File getTempDir() {
        // Uses the tempFilesDir property when set, else the JVM's java.io.tmpdir system property.
        return new File(this.getProperty("tempFilesDir",System.getProperty("java.io.tmpdir")));
    }

    public boolean getBoolean(String key) {
        // Boolean.parseBoolean gives true only for "true" in any case, so an absent or MISSING key
        // reads as false.
        return Boolean.parseBoolean(this.getProperty(key));
    }

    public boolean devmode() {
        return this.getBoolean("com.nortetix.devmode");
    }

    /**
     * Lists only entries stored in this map, including cached lookup answers and MISSING markers
     * but not the defaults; values whose keys contain password or secret in any case are masked.
     * Lines are joined with StringUtils.CR.
     */
    public String dumpSettings() {
        List<String> lines = new ArrayList<>(this.size());
        for (Map.Entry<Object, Object> entry : this.entrySet()) {
            String key = entry.getKey().toString();
            Object value = key.toLowerCase().contains("password") || key.toLowerCase().contains("secret") ? "xxxxx" : entry.getValue();
            lines.add(key + "=" + value);
        }
        return String.join(StringUtils.CR, lines);
    }
}
