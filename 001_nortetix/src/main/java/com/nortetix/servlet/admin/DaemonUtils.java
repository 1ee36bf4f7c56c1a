package com.nortetix.servlet.admin;

import com.nortetix.infrastructure.Platform;

import java.io.File;

/**
 * Where the daemon is installed by default.
 */
public class DaemonUtils {

    /**
     * @return the default install folder of the daemon on this platform: under Program Files on
     * Windows, under /Applications on macOS, and under /opt elsewhere
     */
    public static File getDefault360DirForPlatform() {
        final File parent;
        if (Platform.isWin()) {
            parent = new File(System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files"));
        } else if (Platform.isMac()) {
            parent = new File("/Applications");
        } else {
            parent = new File("/opt");
        }
        return new File(parent, "360Works");
    }
}
