package com.nortetix.io;

import com.nortetix.exception.CanceledException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @see #getPublicHostname()
 */
public class Hostname
{
    private static final Logger log = Logger.getLogger(Hostname.class.getName());

    private static String publicHostname;

    /**
     * @return The "public" hostname of this host, computed once and cached
     */
    public static String getPublicHostname()
    {
        // Later calls return the cached value, so only the first call pays for the process launch
        // and the DNS lookups.
        if (publicHostname == null) publicHostname = _getPublicHostname();
        return publicHostname;
    }

    private static String _getPublicHostname()
    {
        InetAddress localhost;
        try
        {
            localhost = InetAddress.getLocalHost();
        }
        catch (final UnknownHostException e)
        {
            log.log(Level.WARNING, "Could not call InetAddress.getLocalhost; using 127.0.0.1", e);
            return "127.0.0.1";
        }

        // Prefer the hostname reported by the OS "hostname" command, as long as DNS resolves it
        // to this host's own address.
        try
        {
            final var cmd = new String[] {"hostname"};
            var results = new String(ProcessUtils.doShellCommand(cmd, null, null));
            // Strips line endings from the command output so the DNS lookup gets a bare name, e.g.
            // "web01\r\n" becomes "web01".
            results = results.replace("\n", "");
            results = results.replace("\r", "");

            for (final InetAddress hostnameToCheck : InetAddress.getAllByName(results))
            {
                // Compares raw address bytes, so an IPv6 result never equals an IPv4 local
                // address.
                if (Arrays.equals(hostnameToCheck.getAddress(), localhost.getAddress()))
                {
                    log.info("Operating system hostname '" + results + "' is reachable via DNS; will use that as public hostname.");
                    return results;
                }
            }
        }
        catch (final ProcessExecutionException e)
        {
            log.log(Level.WARNING, "Could not execute the hostname OS function; will fall back to built-in Java functions", e);
        }
        catch (final CanceledException e)
        {
            log.log(Level.WARNING, "User canceled while attempting to call os hostname function; will fall back to getCanonicalHostName instead", e);
            // Restores the interrupt flag so callers still see the cancellation; the method then
            // falls through to the canonical name.
            Thread.currentThread().interrupt();
        }
        catch (final IOException e)
        {
            log.log(Level.WARNING, "Could not run a DNS lookup; will fall back to built-in Java functions", e);
        }

        final var canonicalHostname = localhost.getCanonicalHostName();
        log.info("Canonical hostname returns '" + canonicalHostname + "'; will use that for public hostname");
        return canonicalHostname;
    }
}
