package com.nortetix.servlet.admin;

import com.nortetix.tomcat.TomcatStoppedException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * The daemon that runs the Tomcat server and its web applications. It is bound in an RMI registry
 * on the local machine under the name of this interface.
 */
public interface RemoteDaemon extends Remote {

    /**
     * @param rescan true to look for applications added or removed since the last call
     * @return the applications by name
     * @throws TomcatStoppedException if the server is not running
     */
    Map<String, AppInfo> getApplications(boolean rescan) throws RemoteException, TomcatStoppedException;

    AppInfo startApplication(String name) throws RemoteException, ApplicationException, TomcatStoppedException;

    AppInfo stopApplication(String name) throws RemoteException, ApplicationException, TomcatStoppedException;

    /**
     * @param deleteFiles true to delete the application's files as well
     * @param options settings for the removal, passed on to the application's uninstall step
     * @return true if no application is left
     */
    boolean undeployApplication(String name, boolean deleteFiles, Map<String, String> options) throws RemoteException, ApplicationException;

    void startTomcat() throws RemoteException;

    void stopTomcat() throws RemoteException;

    DaemonInfo getInfo() throws RemoteException;

    /** Stops the server and then the daemon itself. */
    void shutdown() throws RemoteException;
}
