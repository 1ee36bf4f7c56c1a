package com.nortetix.servlet.admin;

import com.nortetix.deployment.DeploymentInfo;

import java.io.Serializable;

/**
 * A snapshot of one web application of the daemon, as sent over RMI to {@link AdminFrame}.
 */
public class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status {
        running, stopped, error
    }

    /** The application's name, which is its context path without the leading slash. */
    public String name;
    /** The application's deployment.properties, or null when it has none. */
    public DeploymentInfo deploymentInfo;
    public Status status;
    public int sessionCount;
    /** Where a browser reaches the application. */
    public String url;
    /** Why the status is {@link Status#error}, or null. */
    public String warningMessage;
}
