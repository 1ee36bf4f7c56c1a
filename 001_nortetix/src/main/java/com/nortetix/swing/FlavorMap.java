package com.nortetix.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A Transferable that allows specification of a set of data flavors.
 * <p/>
 * This Transferable does not actually perform the conversion of data
 * to it's data flavors, but instead allows the user to provide the
 * conversions.  This Transferable makes it easier to provide data in
 * a number of different formats without requiring a different Transferable
 * for every combination of flavors.
 */
public class FlavorMap implements Transferable {
    /**
     * Keyed by DataFlavor equality, so putting an equal flavor replaces the earlier object; there
     * is one representation per flavor.
     */
    final Map<DataFlavor, Object> dataFlavors = new HashMap<DataFlavor, Object>();

    /**
     * HTML with a String representation.
     */
    public static final DataFlavor HTML_STRING;
    /**
     * HTML with a reader representation.
     */
    public static final DataFlavor HTML_READER;
    /**
     * HTML with a UTF-8 inputStream representation.
     */
    public static final DataFlavor HTML_STREAM;
    /**
     * An object reference suitable for integrating into Swing's
     * drag-and-drop paradigm.
     */
    public static final DataFlavor INTEGER;

    static {
        // DataFlavor(String) loads the class named in the class= parameter and throws
        // ClassNotFoundException if it can't; rethrowing here makes class initialisation fail.
        try {
            HTML_STRING = new DataFlavor("text/html;class=java.lang.String");
            HTML_READER = new DataFlavor("text/html;class=java.io.Reader");
            // The charset parameter must match the encoding used in setHtmlText, which writes
            // UTF-8 bytes.
            HTML_STREAM = new DataFlavor("text/html;charset=utf-8;class=java.io.InputStream");
            INTEGER = dataFlavorFor(Integer.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a flavor with the JVM-local object reference MIME type, so the object is handed over
     * by reference and is only usable within the same JVM. Example: Integer.class gives
     * "application/x-java-jvm-local-objectref;class=java.lang.Integer".
     */
    public static DataFlavor dataFlavorFor(final Class aClass) {
        try {
        return new DataFlavor("application/x-java-jvm-local-objectref;class=" + aClass.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

    }

    /** {@inheritDoc} */
    public DataFlavor[] getTransferDataFlavors() {
        // Returned in HashMap iteration order.
        return dataFlavors.keySet().toArray(new DataFlavor[dataFlavors.size()]);
    }

    /** {@inheritDoc} */
    public boolean isDataFlavorSupported(final DataFlavor flavor) {
        return dataFlavors.containsKey(flavor);
    }

    /** {@inheritDoc} */
    public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        // Returns the stored object itself, so a stream or reader put here is the same instance on
        // every call; byte-array streams and string readers are rewound first.
        final Object data = dataFlavors.get(flavor);
        if (data instanceof ByteArrayInputStream) ((ByteArrayInputStream) data).reset();
        if (data instanceof StringReader) ((StringReader) data).reset();
        return data;
    }

    /**
     * Set a plain, unformatted text.
     * <p/>The data flavors set will be: {@link java.awt.datatransfer.DataFlavor#stringFlavor},
     * {@link java.awt.datatransfer.DataFlavor#getTextPlainUnicodeFlavor()}
     */
    public void setPlainText(final String s) {
        dataFlavors.put(DataFlavor.stringFlavor, s);
        final DataFlavor unicodeFlavor = DataFlavor.getTextPlainUnicodeFlavor();
        try {
            // Without a charset parameter (headless) the text is in the default charset.
            final String charset = unicodeFlavor.getParameter("charset");
            dataFlavors.put(unicodeFlavor, new ByteArrayInputStream(charset == null ? s.getBytes() : s.getBytes(charset)));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the same HTML as String, Reader and UTF-8 InputStream, replacing any earlier HTML for
     * these three flavors.
     */
    public void setHtmlText(final String s) {
        dataFlavors.put(HTML_STRING, s);
        dataFlavors.put(HTML_READER, new StringReader(s));
        try {
            dataFlavors.put(HTML_STREAM, new ByteArrayInputStream(s.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);  // UTF-8 will always be supported.
        }
    }

    /**
     * Install a data flavor.
     *
     * @param dataFlavor the DataFlavor to install
     * @param selection the appropriate object representing the DataFlavor.  It is up
     *                  to the caller to pick the appropriate Java object that can serve as
     *                  this DataFlavor's MIME type.
     */
    public void put(final DataFlavor dataFlavor, final Object selection) {
        dataFlavors.put(dataFlavor, selection);
    }

}
