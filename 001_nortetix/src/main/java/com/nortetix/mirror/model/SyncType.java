/*
 * Enumerates three sync kinds, and isClient returns false only for serverToServer.
 */
package com.nortetix.mirror.model;

public enum SyncType {
	fmClientTofmServer,
	fmClientToSqlServer,
    serverToServer;

    public boolean isClient() {
        return this == fmClientTofmServer || this == fmClientToSqlServer;
    }
}
