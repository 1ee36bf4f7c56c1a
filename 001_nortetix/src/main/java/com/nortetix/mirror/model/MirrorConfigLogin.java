/*
 * Remote login point: login exchanges an email, password and machine id for a MirrorConfigServer
 * handle.
 */
package com.nortetix.mirror.model;

import com.nortetix.core.FeedbackException;
import com.nortetix.security.LoginFailedException;

import java.rmi.Remote;
import java.rmi.RemoteException;

// Remote interface used by clients to log in.

public interface MirrorConfigLogin extends Remote {

  int DEFAULT_SERVER_PORT_NUMBER = 3608;

  int PLUGIN_PORT_NUMBER = 3609;

  String BINDING_NAME = "MirrorConfigLogin";

  /**
   * Can throw ObsoleteVersionException, which may carry a required version and download links.
   */
  MirrorConfigServer login( String email,
                            String password,
                            String machineId )
      throws RemoteException, LoginFailedException, FeedbackException, ObsoleteVersionException;

}
