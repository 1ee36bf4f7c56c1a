package com.nortetix.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An InputStream that is able to chunk data based on a token. Also, it tries hard to guarantee that it is only reading
 * one chunk at a time. This is useful for having a RecordReader read one record at a time.
 */
public class TokenScanningInputStream extends InputStream {
    final private InputStream input;
    final private byte[] token;
    /**
     * Count of consecutive token bytes matched so far. Once it reaches tokenLength the current
     * chunk ends. An empty token therefore ends every chunk immediately.
     */
    private int tokenMark = 0;
    final private int tokenLength;

    /**
     * Tracks whether or not the input stream backing this has finished being read from.
     */
    private boolean isMoreDataAvailable = true;

    public TokenScanningInputStream(final BufferedInputStream input, final byte[] token) {
        this.input = input;
        this.token = token;
        tokenLength = token.length;
    }

    @Override
    public int read() throws IOException {

        // The token bytes themselves are handed to the caller before -1 is returned, so each chunk
        // includes its terminating token.
        if (tokenMark == tokenLength) {
            return -1;
        }

        final int result = input.read();

        // Compare as unsigned so token bytes >= 0x80 can match
        if (result != (token[tokenMark] & 0xFF)) {
            // Falls back to the longest start of the token that the bytes seen so far end with, so an
            // overlapping token ("aab" in "aaab") is still found.
            int k = tokenMark - 1;
            while (k >= 0 && (result != (token[k] & 0xFF) || !Arrays.equals(token, tokenMark - k, tokenMark, token, 0, k))) k--;
            tokenMark = k + 1;
        } else {
            tokenMark++;
        }

        if (result == -1) {
            isMoreDataAvailable = false;
        }

        return result;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (tokenMark == tokenLength) {
            return -1;
        }

        // Clamps to the array length so an oversized len cannot overrun b.
        int endMark = off + len;
        if (endMark > b.length) {
            endMark = b.length;
        }

        int n;
        // noinspection ForLoopWithMissingComponent
        for (n = off; n < endMark;) {
            // Reads one byte at a time so the underlying stream is never consumed past the token.
            final int eachByte = read();
            if (eachByte != -1) {
                b[n++] = (byte) eachByte;
            } else {
                if (n == off) {
                    return -1;
                } else {
                    break;
                }
            }
        }
        return n - off;
    }

    public boolean nextChunk() {
        // Resumes reading after the token. Returns false once the underlying stream has reported
        // end of data.
        tokenMark = 0;
        return isMoreDataAvailable;
    }

    @Override
    public void close() throws IOException {
        input.close();
        super.close();
    }
}
