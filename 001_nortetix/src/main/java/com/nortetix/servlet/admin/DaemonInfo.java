package com.nortetix.servlet.admin;

import java.io.File;
import java.io.Serializable;

/**
 * What the daemon tells about itself; see {@link RemoteDaemon#getInfo()}.
 */
public class DaemonInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The folder the daemon is installed in. Its Internal folder holds the service executable. */
    public File dir360Works;
}
