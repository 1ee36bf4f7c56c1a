package com.nortetix.misc.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utility class that serializes and deserializes objects.
 */
public final class SerializeUtils {
	/**
	 * Serializes an object to a byte array. It doesn't return <code>null</code>.
	 * 
	 * @param o the object to serialize
	 * @param gzip true to turn on compression, or false to store it in standard format
	 * @return a byte array representing the parameter passed to the function
	 * @throws any IOException from operations on byte arrays and streams
	 */
	public static byte[] serialize(final Object o,final boolean gzip) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final OutputStream wrapped = gzip ? new GZIPOutputStream(baos) : baos;
		final ObjectOutputStream oos = new ObjectOutputStream(wrapped);
		oos.writeObject(o);
		// Closing flushes the object stream and, with gzip, writes the trailer. Reading the bytes
		// before this would give incomplete data.
		oos.close();
		
		return baos.toByteArray();
	}
	
	/**
	 * Pass in the result of {@link #serialize(Object,boolean)} to turn it back into the original object.
	 * 
	 * @param input the byte array produced by {@link #serialize(Object,boolean)}
	 * @param gzip true if the byte array is compressed
	 * @return the original object
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static Object deserialize(final byte[] input,boolean gzip) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = null;
		
		try {
			InputStream is = new ByteArrayInputStream(input);
			// The gzip flag must match the one used by serialize, or reading the stream header
			// fails with an IOException.
			ois = new ObjectInputStream(gzip ? new GZIPInputStream(is) : is);
			return ois.readObject();
		} finally {
			if ( ois != null ) {
				ois.close();
			}
		}
	}
	
	/**
	 * Does a deep-copy of this object, reproducing the correct type. 
	 * @param <E> the type of copyMe
	 * @param copyMe the object to copy
	 * @return the copied object
	 */
	public static <E> E deepCopy(final E copyMe) {
		final byte[] bytes;
		try {
			// Both sides use gzip. Every object in the graph must be Serializable, otherwise the
			// IOException is rethrown as a RuntimeException.
			bytes = serialize(copyMe, true);
            // This is an unchecked cast; the result has the runtime class of copyMe.
            return (E)deserialize(bytes,true);
        } catch (IOException e) {
        	throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
        	throw new RuntimeException(e);
        }
	}
}
