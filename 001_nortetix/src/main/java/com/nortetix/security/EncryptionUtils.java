package com.nortetix.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

	private static final Logger log = Logger.getLogger(EncryptionUtils.class.getName());

	private static final int ZERO_CHAR = 48;
	private static final int A_CHAR = 65;
	private static final int SPACE_CHAR = 32;
	
	public interface ByteConverter
	{
		/** The number of distinct characters. Returned value is 1 larger than the highest byte value passed to charForByte. */
		short characterRange();
		char charForByte(byte b);
	}
	
	public static class DigitConverter implements ByteConverter {
		public short characterRange() { return 10; }
		public char charForByte(byte b) { return (char)(ZERO_CHAR + b); }
	}

	public static class UppercaseConverter implements ByteConverter {
		public short characterRange() { return 26; }
		public char charForByte(byte b) { return (char)(A_CHAR + b); }
	}

	public static class UpperLowercaseConverter implements ByteConverter {
		public short characterRange() { return 52; }
		/**
		 * Values 26 and up skip the six characters between 'Z' and 'a', so 26 maps to 'a' and 51
		 * to 'z'.
		 */
		public char charForByte(byte b) { 
			int result = A_CHAR + b;
			if (b >= 26) result += 6;
			return (char)result;
		}
	}
	
	public static class UpperLowerDigitConverter implements ByteConverter {
		public short characterRange() { return 62; }
		/**
		 * 0-9 map to '0'-'9', 10-35 to 'A'-'Z' (offset 7) and 36-61 to 'a'-'z' (offset 13). For
		 * example, 36 gives 48+36+13 = 97, which is 'a'.
		 */
		public char charForByte(byte b) { 
			int result = ZERO_CHAR + b;
			if (b >= 36) result += 13;
			else if (b >= 10) result += 7;
			return (char)result;
		}
	}

	public static class PrintableAsciiConverter implements ByteConverter {
		public short characterRange() { return 95; }
		/**
		 * 0 maps to a space and 94 to '~'.
		 */
		public char charForByte(byte b) { 
			return (char)(SPACE_CHAR + b);
		}
	}
	
	/**
	 * Reads number as an unsigned big-endian integer and returns its digits in newBase, most
	 * significant first. For example, {0x01, 0x00} is 256, which in base 10 gives {2, 5, 6}.
	 * Leading zero bytes are dropped, and a zero or empty input gives an empty array. newBase must
	 * be at least 2, and digits stay non-negative bytes only up to base 128.
	 */
	public static byte[] convertByteArrayToNewBase(byte [] number, short newBase)
	{
		BigInteger value = new BigInteger(1, number);
		BigInteger base = new BigInteger(String.valueOf(newBase));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (!BigInteger.ZERO.equals(value)) {
			BigInteger[] tempResult = value.divideAndRemainder(base);
			value = tempResult[0];
			out.write(tempResult[1].intValue());
		}

		// Division produces the least significant digit first, so the bytes are reversed.
		byte [] reverseBytes = out.toByteArray();
		int length = reverseBytes.length;
		byte [] result = new byte[length];
		for (int i=0; i < length; i++) {
			result[length - i - 1] = reverseBytes[i];
		}

		return result;
	}

	/**
	 * Each digit is below characterRange(), so charForByte only receives values in its own range.
	 */
	public static String bytesToString(byte [] bytes, ByteConverter conversionMode)
	{
		byte [] rawData = convertByteArrayToNewBase(bytes, conversionMode.characterRange());
		char [] result = new char[rawData.length];
		for (int i=0; i<rawData.length; i++)
		{
			result[i] = conversionMode.charForByte(rawData[i]);
		}

		return new String(result);
	}
	
	public final static void main(String [] args)
	{
		byte [] test = new byte[3];
		test[0] = -0x60;
		test[1] = -0x4C;
		test[2] = -0x1;
		System.out.println(EncryptionUtils.bytesToString(test, new EncryptionUtils.DigitConverter()));
	}

	public static String toHex(byte [] hash) {
		StringBuilder buf = new StringBuilder(hash.length * 2);
		for (byte element : hash) {
			// Masking treats the byte as unsigned, so -1 becomes 255 and prints as "ff".
			int intVal = element & 0xFF;

			// And append it to our string, pad leading zeros first
			if (intVal < 16)
				buf.append("0");
			buf.append(Integer.toHexString(intVal));
	
		}
		return buf.toString().toLowerCase();
	}

	/**
	 * Expects an even number of hex digits, two per byte, in either case. For example, "0aFF"
	 * gives {0x0A, (byte)0xFF}.
	 */
	public static byte[] fromHex(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

   /**
     * Computes the binary MD5 hash of the supplied byte array.
	 * @param bytes The byte array to hash.
	 * @return binary MD5 hash of the specified byte array.
	 */
   public static byte[] generateMD5Hash(byte [] bytes) {

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);
			return digest.digest();
		} catch (NoSuchAlgorithmException nsae) {
			log.warning("MD5 is a valid algorithm, so this exception should never be thrown.");
			throw new RuntimeException(nsae);
		}
	}

	/***
	 * Computes the binary MD5 hash of the supplied input stream. The stream will <b>not</b> be closed.
	 * @param in The stream to hash.
	 * @return binary MD5 hash of the specified stream.
	 */
	public static byte[] generateMD5Hash(InputStream in) throws IOException{

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[65536];
			int length;

			// Reads to the end of the stream. The caller still owns the stream and must close it.
			while ((length = in.read(buffer)) != -1) {
				digest.update(buffer, 0, length);
			}
			return digest.digest();
		} catch (NoSuchAlgorithmException nsae) {
			log.warning("MD5 is a valid algorithm, so this exception should never be thrown.");
			throw new RuntimeException(nsae);
		}
	}

	/*
	 * Computes the binary MD5 hash of the UTF-8 bytes of the supplied string.
	 *
	 * @param input String to compute MD5 hash for.
	 * @return binary MD5 hash of the specified string.
	 */
	public static byte[] md5digestForString(String input) {
		try {
			try (ByteArrayInputStream stream = new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8))) {
				return generateMD5Hash(stream);
			}
		} catch (IOException e) {
			// This exception will never happen since the input stream contains a byte array
			// and so reading from it doesn't actually touch the disk.
			throw new RuntimeException(e);
		}
	}

	public static byte[] generateSHA256Digest(byte[] buffer) {
		try (InputStream in = new ByteArrayInputStream(buffer)) {
			return generateSHA256Digest(in);
		} catch (IOException e) {
			// This exception will never happen since the input stream contains a byte array
			// and so reading from it doesn't actually touch the disk.
			throw new RuntimeException(e);
		}
	}
	public static byte[] generateSHA256Digest(InputStream byteStream) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");

			byte[] buffer = new byte[65536];
			int bytesRead;

			while ((bytesRead = byteStream.read(buffer)) != -1) {
				md.update(buffer, 0, bytesRead);
			}

			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			// The algorithm above is valid, so this exception will never happen.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Checked algorithm and key exceptions are rethrown unchecked, so callers need no throws
	 * clause.
	 */
	public static byte[] HmacSHA256(byte[] data, byte[] key) {
		String algorithm = "HmacSHA256";
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key, algorithm));
			return mac.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}
}
