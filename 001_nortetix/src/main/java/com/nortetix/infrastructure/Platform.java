/*
 * Determines the operating system once from the os.name property and exposes it as current,
 * together with whether that system counts as Unix-like.
 */
package com.nortetix.infrastructure;

import java.util.Locale;

/**
 * The operating system families the code tells apart.
 */
public enum Platform {
    mac(true),
    windows(false),
    linux(true),
    unknown(true);

    /** The platform this JVM runs on. */
    public static final Platform current = detect(System.getProperty("os.name", ""));

    public final boolean unixLike;

    Platform(final boolean unixLike) {
        this.unixLike = unixLike;
    }

    /**
     * The checks run in order on the lowercased name, so "Mac OS X" gives mac and "Windows 11"
     * gives windows; any other name that does not contain linux gives unknown.
     */
    static Platform detect(final String osName) {
        final String name = osName.toLowerCase(Locale.ROOT);
        if (name.startsWith("mac") || name.contains("darwin")) {
            return mac;
        }
        if (name.startsWith("windows")) {
            return windows;
        }
        if (name.contains("linux")) {
            return linux;
        }
        return unknown;
    }

    public static boolean isMac() {
        return current == mac;
    }

    public static boolean isWin() {
        return current == windows;
    }

    public static boolean isLin() {
        return current == linux;
    }
}
