package com.nortetix.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Turns host names and partial addresses into URLs.
 */
public class UrlUtil {
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private UrlUtil() {
    }

    /**
     * Converts a host name, or a URL with or without its protocol, to a URL. A bare host gets https when ssl
     * is set and http otherwise.
     */
    public static URL convertToURL(final String hostOrUrl, final boolean ssl) {
        String text = hostOrUrl.trim();
        if (!text.contains("://")) {
            text = (ssl ? "https://" : "http://") + text;
        }
        try {
            return new URL(text);
        } catch (final MalformedURLException e) {
            throw new IllegalArgumentException("Invalid address: " + hostOrUrl, e);
        }
    }

    /** Whether the host is an IP address literal rather than a name. */
    public static boolean isRawAddress(final String host) {
        final String h = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        return IPV4.matcher(h).matches() || (h.contains(":") && h.matches("[0-9a-fA-F:.%a-zA-Z0-9]+"));
    }
}
