/*
 * Sends written bytes to the logger at INFO, one line at a time. Each byte becomes a char, and
 * lines are cut at the platform separator, which is dropped. close logs any partial last line.
 */
package com.nortetix.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

public class LogOutputStream extends OutputStream
{
    public static final Logger log = Logger.getLogger(LogOutputStream.class.getName());
    private char  lineSeparatorEnd = '\n';
    private String lineSeparator    = System.lineSeparator();
    private StringBuffer buffer = new StringBuffer();

    @Override
    public void write(final int b) throws IOException
    {
        final var ch = (char)b;
        buffer.append(ch);

        if (ch == lineSeparatorEnd)
        {
            final var s = buffer.toString();

            // With a "\r\n" separator, a lone "\n" keeps buffering. "ab\r\n" then logs "ab".
            if (s.contains(lineSeparator))
            {
                log.info(s.substring(0, s.length() - lineSeparator.length()));
                buffer.setLength(0);
            }
        }
    }

    @Override
    public void close() throws IOException
    {
        if (buffer.length() > 0)
        {
            log.info(buffer.toString());
            buffer.setLength(0);
        }
        super.close();
    }
}
