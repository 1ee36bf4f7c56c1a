package com.nortetix.mirror.config;

import java.rmi.RemoteException;

/**
 * Thrown by the server when a call arrives on a session that is no longer logged in. It travels over
 * RMI, so the server and the client must use this same class.
 */
public class NotLoggedInException extends RemoteException
{
    public NotLoggedInException(String message)
    {
        super(message);
    }
}
