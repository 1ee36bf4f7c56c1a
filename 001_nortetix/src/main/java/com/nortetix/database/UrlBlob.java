/*
 * Exposes a resource at a URL as a read-only JDBC Blob and opens a new authenticated connection
 * for each read. length reads the Content-Length of the most recently opened connection, or opens
 * one if none exists yet. getBytes opens a stream, skips to a 1-based position and fills an array
 * of exactly the requested size. getBinaryStream wraps its streams in an MD5 digest until one of
 * them is read to the end, and it keeps every stream it hands out so that free can close them. The
 * write and search methods of Blob throw AbstractMethodError.
 */
package com.nortetix.database;

import com.nortetix.io.IOUtils;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UrlBlob implements Blob {

	private static final Logger log = Logger.getLogger(UrlBlob.class.getName());

	@NotNull
	private final URL url;
	@NotNull
	private final String username;
	@NotNull
	private final String password;
	/**
	 * Hex MD5 of the content. It stays null until a digesting stream from getBinaryStream returns
	 * -1, and once it is set getBinaryStream hands out raw streams.
	 */
	private String md5hash;
	/**
	 * openConnection replaces this on every call, so length may reuse a connection that a read
	 * already consumed.
	 */
	private URLConnection lastConnection;

	/**
	 * Only streams from getBinaryStream are recorded here; getBytes closes its own stream through
	 * try-with-resources.
	 */
	private final List<InputStream> binaryStreams;
	
	protected UrlBlob(@NotNull URL url, @Nullable String username, @Nullable String password) {
		binaryStreams = new ArrayList<>(1);
		this.url = url;
		// Null credentials become empty strings, so the fields stay non-null and openConnection
		// can call password.length().
		if (username == null)
			username = "";
		if (password == null)
			password = "";
		this.username = username;
		this.password = password;
	}
	
	@Override
	public long length() throws SQLException {
		long contentLength;
		try {
			URLConnection connection = lastConnection == null ? openConnection() : lastConnection;
			try {
				// Any Throwable from the long variant falls back to the int variant, which also
				// reports -1 when the length is unknown.
				contentLength = connection.getContentLengthLong();
			} catch (Throwable e) {
				contentLength = connection.getContentLength();
			}
		} catch (IOException e) {
			throw new SQLException(e.getMessage(), e);
		}
		// -1 means the connection gave no Content-Length.
		if (contentLength == -1)
			throw new SQLException("Length is not available for this binary object");
		return contentLength;
	}

	@Override
	public byte[] getBytes(final long pos, int length) throws SQLException {
		// Blob positions start at 1, so pos 1 skips nothing and pos 11 skips 10 bytes.
		long bytesToSkip = pos-1;
		try (InputStream stream = openStream()) {

			// If there is an offset, skip that many bytes
			if(bytesToSkip > 0) {
				long skipped = 0;
				// skip may move fewer bytes per call, so this repeats until the whole offset is
				// skipped. The read fails only if the stream ends first.
				while(skipped < bytesToSkip) {
					long n = stream.skip(bytesToSkip - skipped);
					// A zero skip is ambiguous, so one read tells end of stream apart from a
					// stream that will not skip, and a byte that is read counts as one skipped.
					if(n <= 0) {
						if(stream.read() == -1)
							break;
						n = 1;
					}
					skipped += n;
				}
				if(skipped != bytesToSkip) {
					throw new IOException("Requested to read from position "+pos+", but could only skip "+skipped+" bytes ahead in the stream");
				}
			}

			// Read directly into the array until it is full, so that EOF is handled in one place
			byte[] result = new byte[length];
			// With length 100 and a stream that delivers 60 then 40 bytes, this loops twice. If
			// the stream ends after 60, the EOFException reports 60 available. A length of 0
			// returns an empty array without reading.
			for(int totalBytes=0; totalBytes < length; ) {
				int thisBytes = stream.read(result, totalBytes, length-totalBytes);
				if(thisBytes == -1) {
					throw new EOFException(length+" bytes were requested from position "+pos+", but only "+totalBytes+" are available from that position.");
				}
				totalBytes += thisBytes;
			}
			return result;
		} catch (IOException e) {
			throw new SQLException("Could not get "+length+" bytes from position "+pos+": "+e.getMessage(), e);
		}
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		InputStream in = openStream();
		binaryStreams.add(in);
		// Only while no hash has been stored is the stream wrapped for digesting.
		if(md5hash == null) {
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("Couldn't create MD5 digester", e);
			}
			DigestInputStream dis = new DigestInputStream(in, md);
			return new FilterInputStream(dis) {
				@Override
				public long skip(long n) {
					// Skipped bytes would never pass through the digest, so the stored hash would
					// not match the content.
					throw new IllegalStateException("You cannot call skip on this stream because that will skip MD5 generation");
				}

				@Override
				public int read() throws IOException {
					int result = dis.read();
					// -1 is the first point at which the digest has seen every byte, and each read
					// variant stores the hash there.
					if(result == -1)
						storeMD5Hash(md);
					return result;
				}

				@Override
				public int read(byte @NotNull [] b) throws IOException {
					int result = dis.read(b);
					if(result == -1)
						storeMD5Hash(md);
					return result;
				}

				@Override
				public int read(byte @NotNull [] b, int off, int len) throws IOException {
					int result = dis.read(b, off, len);
					if(result == -1)
						storeMD5Hash(md);
					return result;
				}
			};
		}
		return in;
	}

	private void storeMD5Hash(MessageDigest md) {
		// Several wrapped streams can each reach the end, so the first hash is kept; digest() also
		// resets the digester.
		if(md5hash != null)
			return;
		byte[] digest = md.digest();
		StringBuilder hex = new StringBuilder();
		for(byte eachByte : digest) {
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so every
			// byte becomes two digits: 0x0a gives 266, which is "10a" and becomes "0a".
			hex.append(Integer.toString((eachByte & 0xff) + 0x100, 16).substring(1));
		}
		md5hash = hex.toString();
	}

	/**
	 * Returns null until some stream from getBinaryStream has been read to the end.
	 */
	public String getMd5hash() {
		return md5hash;
	}

	@Override
	public long position(byte[] pattern, long start) throws SQLException {
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}

	@Override
	public long position(Blob pattern, long start) throws SQLException {
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}

	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException {
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}

	@Override
	public void truncate(long len) throws SQLException {
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}

	@Override
	public void free() throws SQLException {
		try {
			// An IOException from any close ends the loop and is rethrown as an SQLException.
			for (InputStream stream : binaryStreams) {
				stream.close();
			}
		} catch (IOException e) {
			throw rethrowAsSQLException(e);
		}
	}

	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}

	private InputStream openStream() throws SQLException {
		try {
			URLConnection connection = openConnection();
			// 20 second connect and read timeouts
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			try {
				return connection.getInputStream();
			} catch(IOException e) {
				log.log(Level.WARNING, "IOException trying to access URL "+url+": "+e);
				// A path like this points at a container field stored only as a reference, which cannot be read as a stream
				if(url.getPath().startsWith("/fmi/xml/cnt/size%3A")) {
					throw new SQLException("You cannot sync container fields inserted with the 'Store only a reference to the file' option selected.");
				}
				// HTTP failures are handed to IOUtils.rethrowHttpException together with the
				// connection, and other IOExceptions are rethrown as they are. Either way the
				// outer catch turns an IOException into an SQLException.
				if(connection instanceof HttpURLConnection) {
					throw IOUtils.rethrowHttpException(e, (HttpURLConnection) connection);
				} else {
					throw e;
				}
			}
		} catch (IOException e) {
			throw rethrowAsSQLException(e);
		}
	}

	protected URLConnection openConnection() throws IOException {
		URLConnection connection = url.openConnection();
		// The log records only the password length, never the password.
		log.fine("Setting authorization header to username "+username+" and password length "+password.length());
		IOUtils.setRequestAuthentication(connection, username, password);
		lastConnection = connection;
		return connection;
	}

	private SQLException rethrowAsSQLException(IOException e) throws SQLException {
		// Always throws. The SQLException return type lets callers write throw
		// rethrowAsSQLException(e). The message uses toString, so it includes the exception class
		// name.
		throw new SQLException(e.toString(), e);
	}

	@Override
	public String toString() {
		// The password is left out of the text.
		return "UrlBlob{" +
				"url=" + url +
				", username='" + username + '\'' +
				'}';
	}
}
