package com.nortetix.infrastructure;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Optional;

/**
 * Class and resource lookup helpers.
 */
public class ClassUtils {
    private ClassUtils() {
    }

    /** Finds a resource relative to the class (or absolute, with a leading slash). */
    public static Optional<URL> getResource(final Class<?> cls, final String name) {
        return Optional.ofNullable(cls.getResource(name));
    }

    public static Optional<InputStream> getResourceAsStream(final Class<?> cls, final String name) {
        return Optional.ofNullable(cls.getResourceAsStream(name));
    }

    /** Describes the class path of the loader and of each of its parents. */
    public static String dumpAllClassPaths(final ClassLoader classLoader) {
        final StringBuilder sb = new StringBuilder("Class paths:");
        for (ClassLoader loader = classLoader; loader != null; loader = loader.getParent()) {
            sb.append("\n").append(loader.getName() == null ? loader.getClass().getName() : loader.getName()).append(":");
            if (loader instanceof URLClassLoader urlClassLoader) {
                for (final URL url : urlClassLoader.getURLs()) {
                    sb.append("\n\t").append(url);
                }
            } else if (loader == ClassLoader.getSystemClassLoader()) {
                for (final String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
                    sb.append("\n\t").append(entry);
                }
            }
        }
        return sb.toString();
    }
}
