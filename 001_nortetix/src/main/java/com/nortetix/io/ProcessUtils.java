package com.nortetix.io;

import com.nortetix.exception.CanceledException;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/**
 * Runs operating-system commands.
 */
public class ProcessUtils {
    private ProcessUtils() {
    }

    /**
     * Runs the command and returns what it printed on standard output.
     * @param envp environment settings as name=value, or null to inherit this process's environment
     * @param workingDir the folder to run in, or null for the current one
     * @throws ProcessExecutionException when the command cannot be started or exits with a non-zero status
     * @throws CanceledException when this thread is interrupted while waiting
     */
    public static byte[] doShellCommand(final String[] command, @Nullable final String[] envp, @Nullable final File workingDir)
            throws ProcessExecutionException, CanceledException {
        final Process process;
        try {
            process = Runtime.getRuntime().exec(command, envp, workingDir);
            process.getOutputStream().close();
        } catch (final IOException e) {
            throw (ProcessExecutionException) new ProcessExecutionException("Could not run " + command[0] + ": " + e.getMessage(), -1, "").initCause(e);
        }
        final CompletableFuture<byte[]> stderr = CompletableFuture.supplyAsync(() -> readQuietly(process.getErrorStream()));
        final byte[] stdout = readQuietly(process.getInputStream());
        final int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (final InterruptedException e) {
            process.destroy();
            throw new CanceledException("Interrupted while running " + command[0], e);
        }
        if (exitCode != 0) {
            final String errorOutput = new String(stderr.join(), StandardCharsets.UTF_8);
            throw new ProcessExecutionException(command[0] + " exited with status " + exitCode + ": " + errorOutput.trim(), exitCode, errorOutput);
        }
        return stdout;
    }

    private static byte[] readQuietly(final InputStream in) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (in) {
            in.transferTo(out);
        } catch (final IOException ignored) {
            // the process went away; keep what was read
        }
        return out.toByteArray();
    }
}
