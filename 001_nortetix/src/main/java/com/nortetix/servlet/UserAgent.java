/*
 * Turns a raw User-Agent header into a device type, an OS family and version, and a browser family
 * and version. All of this is computed once in the private constructor reached through parse, and
 * then only read through getters. The constructor picks one branch by substring tests in a fixed
 * order: MSIE, Trident, Chrome, Safari/WebKit, Firefox, then plain client names. The browser
 * branches pass the first parenthesised section to OSInfo for the device and OS fields. Version
 * strings go through convertDecimalToNumber to become a Float of at most major.minor. Any
 * RuntimeException while parsing is logged and resets every field to UNKNOWN or null, so parse
 * itself does not throw on bad input.
 */
package com.nortetix.servlet;

import com.nortetix.infrastructure.Platform;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * The User-Agent field contains information about the user agent originating the
 * request, typically a web browser. This is a extremely rough parsing of that
 * string.
 */
public class UserAgent {

    /**
     * Receives warnings for unparseable OS sections and failed parses; each message includes the
     * full header text.
     */
    private static final Logger log = Logger.getLogger(UserAgent.class.getName());

    /**
     * Different kinds of devices.
     */
    public enum DeviceType {
        /**
         * isSmallScreen is true only for iPhone, iPod, Android and iPodtouch. For iOS devices,
         * OSInfo picks the constant by name with valueOf, using the text before the first ';' with
         * spaces removed, so "iPod touch; ..." maps to iPodtouch.
         */
        Mac(false), iPhone(true), iPad(false), iPod(true), PC(false), UNKNOWN(false), Android(true), iPodtouch(true);

        boolean isSmallScreen;

        DeviceType(boolean isSmallScreen) {
            this.isSmallScreen = isSmallScreen;
        }

        public boolean isSmallScreen() {
            return isSmallScreen;
        }
    }

    /**
     * The variations we care about for operating systems.
     */
    public enum OperatingSystemFamily {
        iOS, OSX, WindowsNT, LINUX, ANDROID, UNKNOWN
    }

    /**
     * The variations we care about for browser names.
     */
    public enum BrowserFamily {
        /**
         * FILEMAKER is the only family in the fallback branch that gets a version; JAVA, CURL and
         * POWERSHELL always have null version text and number.
         */
        SAFARI, MOBILE_SAFARI, FIREFOX, IE, CHROME, JAVA, CURL, FILEMAKER , POWERSHELL, UNKNOWN
    }

    /**
     * Parses a user-agent header. Never returns null.
     *
     * @param userAgent the user-agent header value
     * @return a UserAgent instace
     */
    public static UserAgent parse(@Nullable String userAgent) {
        // A null header is kept as-is for getUserAgentString, but is parsed as the empty string,
        // which ends in the fallback branch with UNKNOWN families and null versions.
        return new UserAgent(userAgent);
    }

    /**
     * The header exactly as passed to parse, possibly null.
     */
    private final String userAgentString;
    private final DeviceType deviceType;
    private final OperatingSystemFamily osFamily;
    private final String osVersionText;
    @Nullable
    private final Float osVersionNumber;
    private final BrowserFamily browserFamily;
    private final String browserVersionText;
    /**
     * Null when no browser version was found: Safari without " Version/", the non-browser clients
     * other than FileMaker, or any failed parse.
     */
    private final Float browserVersionNumber;

    private UserAgent(String userAgent) {
        userAgentString = userAgent;
        if (userAgent == null) {
            // Never use a null in other string methods.
            userAgent = "";
        }
        // Results go into locals first because the catch block must be able to overwrite them,
        // which final fields would not allow; the fields are then each assigned exactly once at
        // the end.
        OperatingSystemFamily osFamily;
        String osVersionText;
        Float osVersionNumber;
        DeviceType deviceType;
        BrowserFamily browserFamily;
        String browserVersionText;
        Float browserVersionNumber;
        // Positions of the first '(' and first ')'; both are only presence tests here and are
        // reused below as search cursors.
        int start = userAgent.indexOf('(');
        int end = userAgent.indexOf(')');
        try {
            @Nullable String osInfoString = null;
            if (start != -1 && end != -1) {
                // The ')' is searched from the '(' onward, so "Mozilla/5.0 (Windows NT 10.0;
                // Win64; x64) AppleWebKit/..." gives "Windows NT 10.0; Win64; x64".
                osInfoString = userAgent.substring(start + 1, userAgent.indexOf(')', start));
            }
            // Branch order matters: Chrome headers also contain " Safari/" and "AppleWebKit", so
            // the Chrome test must come before the Safari test.
            if (userAgent.contains("compatible; MSIE ")) {
                // This is Internet Explorer.
                deviceType = DeviceType.PC;
                osFamily = OperatingSystemFamily.WindowsNT;
                browserFamily = BrowserFamily.IE;
                // For "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)" the
                // browser version is "8.0" (8.0), and the OS search starting after it yields
                // "6.1". A missing ';' makes substring throw, which the catch turns into an
                // all-UNKNOWN result.
                start = userAgent.indexOf("compatible; MSIE ") + "compatible; MSIE ".length();
                browserVersionText = userAgent.substring(start, userAgent.indexOf(';', start));
                browserVersionNumber = convertDecimalToNumber(browserVersionText);
                start = userAgent.indexOf("Windows NT ", start) + "Windows NT ".length();
                osVersionText = userAgent.substring(start, userAgent.indexOf(';', start));
                osVersionNumber = convertDecimalToNumber(osVersionText);

            } else if (userAgent.contains("; Trident/")) {
                // This is Internet Explorer.
                deviceType = DeviceType.PC;
                osFamily = OperatingSystemFamily.WindowsNT;
                browserFamily = BrowserFamily.IE;
                // Matches headers that have Trident but no MSIE token, e.g. "Mozilla/5.0 (Windows
                // NT 6.3; Trident/7.0; rv:11.0) like Gecko": the version runs from "; rv:" to ')',
                // giving "11.0", and the OS version is "6.3".
                start = userAgent.indexOf("; rv:") + "; rv:".length();
                browserVersionText = userAgent.substring(start, userAgent.indexOf(')', start));
                browserVersionNumber = convertDecimalToNumber(browserVersionText);
                start = userAgent.indexOf("Windows NT ") + "Windows NT ".length();
                osVersionText = userAgent.substring(start, userAgent.indexOf(';', start));
                osVersionNumber = convertDecimalToNumber(osVersionText);
            } else if (userAgent.contains(" Chrome/") && osInfoString != null) {
                // Chrome
                OSInfo osInfo = new OSInfo(osInfoString, userAgent);
                deviceType = osInfo.deviceType;
                osFamily = osInfo.osFamily;
                osVersionText = osInfo.osVersionText;
                osVersionNumber = osInfo.osVersionNumber;
                browserFamily = BrowserFamily.CHROME;
                // Searching from the first ')' skips anything inside the parentheses. For "...
                // Chrome/120.0.6099.109 Safari/537.36" the text is "120.0.6099.109" and the number
                // is 120.0.
                start = userAgent.indexOf(')');
                start = userAgent.indexOf(" Chrome/", start) + " Chrome/".length();
                browserVersionText = userAgent.substring(start, userAgent.indexOf(" ", start));
                browserVersionNumber = convertDecimalToNumber(browserVersionText);
            } else if ((userAgent.contains(" Safari/") || userAgent.contains("AppleWebKit")) && osInfoString != null) {
                // Yay Safari!
                OSInfo osInfo = new OSInfo(osInfoString, userAgent);
                deviceType = osInfo.deviceType;
                osFamily = osInfo.osFamily;
                osVersionText = osInfo.osVersionText;
                osVersionNumber = osInfo.osVersionNumber;
                // Any " Mobile" token anywhere in the header, such as " Mobile/15E148", selects
                // MOBILE_SAFARI.
                if (userAgent.contains(" Mobile")) {
                    browserFamily = BrowserFamily.MOBILE_SAFARI;
                } else {
                    browserFamily = BrowserFamily.SAFARI;
                }
                start = userAgent.indexOf(')');
                // The version comes from " Version/" after the first ')', not from "Safari/".
                // Without it, both version fields stay null rather than failing.
                start = userAgent.indexOf(" Version/", start);
                if (start != -1) {
                    start += " Version/".length();
                    browserVersionText = userAgent.substring(start, userAgent.indexOf(" ", start));
                    browserVersionNumber = convertDecimalToNumber(browserVersionText);
                } else {
                    browserVersionText = null;
                    browserVersionNumber = null;
                }
            } else if (userAgent.contains(" Firefox/") && osInfoString != null) {
                // Firefox
                OSInfo osInfo = new OSInfo(osInfoString, userAgent);
                deviceType = osInfo.deviceType;
                osFamily = osInfo.osFamily;
                osVersionText = osInfo.osVersionText;
                osVersionNumber = osInfo.osVersionNumber;
                browserFamily = BrowserFamily.FIREFOX;
                start = userAgent.indexOf(')');
                start = userAgent.indexOf(" Firefox/", start) + " Firefox/".length();
                end = userAgent.indexOf(" ", start);
                // The Firefox token is often last in the header, so a missing trailing space means
                // the version runs to the end: "... Firefox/115.0" gives "115.0".
                if (end == -1) {
                    end = userAgent.length();
                }
                browserVersionText = userAgent.substring(start, end);
                browserVersionNumber = convertDecimalToNumber(browserVersionText);
            } else {
                osFamily = OperatingSystemFamily.UNKNOWN;
                osVersionText = null;
                osVersionNumber = null;
                browserVersionText = null;
                browserVersionNumber = null;
                deviceType = DeviceType.UNKNOWN;
                // The fallback checks run in this order. Java, curl and PowerShell match anywhere
                // in the header, while FileMaker must be the prefix.
                if (userAgent.contains("Java/")) {
                    browserFamily = BrowserFamily.JAVA;
                } else if (userAgent.contains("curl/")) {
                    browserFamily = BrowserFamily.CURL;
                } else if (userAgent.contains("WindowsPowerShell")) {
                    browserFamily = BrowserFamily.POWERSHELL;
                } else if (userAgent.startsWith("FileMaker/")) {
                    browserFamily = BrowserFamily.FILEMAKER;
                    // Takes everything after the first '/', e.g. "FileMaker/19.4" gives "19.4".
                    // Float.valueOf is used directly, so text with a second dot such as "19.4.1"
                    // throws NumberFormatException and lands in the catch.
                    browserVersionText = userAgent.substring(userAgent.indexOf('/') + 1);
                    browserVersionNumber = Float.valueOf(browserVersionText);
                } else {
                    browserFamily = BrowserFamily.UNKNOWN;
                }
            }
        } catch (RuntimeException e) {
            // Catches StringIndexOutOfBoundsException from substring with a -1 index,
            // NumberFormatException from version parsing, and IllegalArgumentException from
            // DeviceType.valueOf inside OSInfo.
            log.log(Level.WARNING, "Unable to parse user-agent: " + userAgent);
            browserFamily = BrowserFamily.UNKNOWN;
            osFamily = OperatingSystemFamily.UNKNOWN;
            osVersionText = null;
            osVersionNumber = null;
            browserVersionText = null;
            browserVersionNumber = null;
            deviceType = DeviceType.UNKNOWN;
        }
        this.browserFamily = browserFamily;
        this.osFamily = osFamily;
        this.browserVersionText = browserVersionText;
        this.browserVersionNumber = browserVersionNumber;
        this.osVersionNumber = osVersionNumber;
        this.osVersionText = osVersionText;
        this.deviceType = deviceType;
    }
    
    /**
     * Classifies the text between the first parentheses by its prefix, filling in device, OS
     * family, platform and OS version. When a family is recognised but no version marker is found,
     * the whole section becomes the version text and the number is null.
     */
    private static class OSInfo {
        private final DeviceType deviceType;
        private final OperatingSystemFamily osFamily;
        private final Platform platform;
        private final String osVersionText;
        private final Float osVersionNumber;
        
        OSInfo(String osInfo, String userAgent) {
            // For "Macintosh; Intel Mac OS X 10_15_7" the version runs to the next ';' or the end,
            // underscores become dots giving "10.15.7", and the number is 10.15.
            if (osInfo.startsWith("Macintosh;")) {
                deviceType = DeviceType.Mac;
                osFamily = OperatingSystemFamily.OSX;
                platform = Platform.mac;
                int end;
                int start = osInfo.indexOf("Mac OS X ");
                if (start != -1) {
                    end = osInfo.indexOf(';', start);
                    if (end == -1) {
                        end = osInfo.length();
                    }
                    osVersionText = osInfo.substring(start + "Mac OS X ".length(), end).replace("_", ".");
                    osVersionNumber = convertDecimalToNumber(osVersionText);
                } else {
                    osVersionText = osInfo;
                    osVersionNumber = null;
                    log.log(Level.WARNING, "Unparseable operating system info: " + osInfo + " for user-agent " + userAgent);
                }
            } else if (osInfo.startsWith("iPhone;") || osInfo.startsWith("iPad;") || osInfo.startsWith("iPod") || osInfo.startsWith("iPod touch")) {
                osFamily = OperatingSystemFamily.iOS;
                platform = Platform.mac;
                // If the section has no ';', indexOf returns -1 and substring throws, which the
                // constructor's catch handles.
                deviceType = DeviceType.valueOf(osInfo.substring(0, osInfo.indexOf(';')).replace(" ", ""));
                int end;
                int start = osInfo.indexOf(" OS ");
                if (start != -1) {
                    start += " OS ".length();
                    // The version ends at the next space. For "iPhone; CPU iPhone OS 17_1 like Mac
                    // OS X" the first " OS " is followed by "17_1", which becomes "17.1" and 17.1.
                    end = osInfo.indexOf(' ', start);
                    osVersionText = osInfo.substring(start, end).replace('_', '.');
                    osVersionNumber = convertDecimalToNumber(osVersionText);
                } else {
                    osVersionText = osInfo;
                    osVersionNumber = null;
                    log.log(Level.WARNING, "Unparseable operating system info: " + osInfo + " for user-agent " + userAgent);
                }
            } else if (osInfo.startsWith("Windows")) {
                osFamily = OperatingSystemFamily.WindowsNT;
                platform = Platform.windows;
                deviceType = DeviceType.PC;
                int end;
                // "Windows NT 10.0; Win64; x64" yields "10.0"; a Windows section without "Windows
                // NT " keeps the whole section as the version text.
                int start = osInfo.indexOf("Windows NT ");
                if (start != -1) {
                    start += "Windows NT ".length();
                    end = osInfo.indexOf(';', start);
                    if (end == -1) {
                        end = osInfo.length();
                    }
                    osVersionText = osInfo.substring(start, end);
                    osVersionNumber = convertDecimalToNumber(osVersionText);
                } else {
                    osVersionText = osInfo;
                    osVersionNumber = null;
                    log.log(Level.WARNING, "Unparseable operating system info: " + osInfo + " for user-agent " + userAgent);
                }
            } else if (osInfo.contains(" Android ")) {
                deviceType = DeviceType.Android;
                osFamily = OperatingSystemFamily.ANDROID;
                platform = Platform.unknown;
                int end;
                int start = osInfo.indexOf(" Android ");
                if (start != -1) {
                    start += " Android ".length();
                    end = osInfo.indexOf(';', start);
                    if (end == -1) {
                        end = osInfo.length();
                    }
                    osVersionText = osInfo.substring(start, end);
                    osVersionNumber = convertDecimalToNumber(osVersionText);
                } else {
                    osVersionText = osInfo;
                    osVersionNumber = null;
                    log.log(Level.WARNING, "Unparseable operating system info: " + osInfo + " for user-agent " + userAgent);
                }
            } else if (osInfo.startsWith("X11;")) {
                // Some sort of Linux
                deviceType = DeviceType.PC;
                osFamily = OperatingSystemFamily.LINUX;
                platform = Platform.linux;
                int end;
                // The version here is read from "; rv:", e.g. "X11; Ubuntu; Linux x86_64;
                // rv:109.0" gives "109.0".
                int start = osInfo.indexOf("; rv:");
                if (start != -1) {
                    start += "; rv:".length();
                    end = osInfo.indexOf(';', start);
                    if (end == -1) {
                        end = osInfo.length();
                    }
                    osVersionText = osInfo.substring(start, end);
                    osVersionNumber = convertDecimalToNumber(osVersionText);
                } else {
                    osVersionText = osInfo;
                    osVersionNumber = null;
                    log.log(Level.WARNING, "Unparseable operating system info: " + osInfo + " for user-agent " + userAgent);
                }
            } else {
                // Unrecognised sections get UNKNOWN device, family and platform and null versions,
                // plus a logged warning.
                deviceType = DeviceType.UNKNOWN;
                osFamily = OperatingSystemFamily.UNKNOWN;
                platform = Platform.unknown;
                osVersionText = null;
                osVersionNumber = null;
                log.log(Level.WARNING, "Unparseable operating system info: " + osInfo + " for user-agent " + userAgent);
            }
        }
    }

    /**
     * Converts a string like "4.4.4.1" to float 4.4. Cuts the text off at the second
     * dot and drops any characters other than digits and dots.
     */
    private static Float convertDecimalToNumber(String text) {
        String replacementText = text;
        int start = text.indexOf('.');
        if (start != -1) {
            int end = text.indexOf('.', start + 1);
            if (end != -1) {
                replacementText = replacementText.substring(0, end);
            }
        }
        StringBuilder sb = new StringBuilder(replacementText.length());
        for (char c : replacementText.toCharArray()) {
            if (c == '.' || (c >= '0' && c <= '9')) {
                sb.append(c);
            }
        }
        return Float.valueOf(sb.toString());
    }

    public String getUserAgentString() {
        return userAgentString;
    }

    /**
     * Null after a failed parse, for headers in the fallback branch, or when OSInfo recognises
     * nothing; for a recognised family with no version marker, it holds the whole parenthesised
     * section.
     */
    public String getOperatingSystemVersionText() {
        return osVersionText;
    }

    @Nullable
    public Float getOperatingSystemVersionNumber() {
        return osVersionNumber;
    }

    public String getBrowserVersionText() {
        return browserVersionText;
    }

    public Float getBrowserVersionNumber() {
        return browserVersionNumber;
    }

    public BrowserFamily getBrowserFamily() {
        return browserFamily;
    }

    public OperatingSystemFamily getOperatingSystemFamily() {
        return osFamily;
    }

    /**
     * Never null; UNKNOWN when no device could be determined.
     */
    public DeviceType getDeviceType() {
        return deviceType;
    }

}
