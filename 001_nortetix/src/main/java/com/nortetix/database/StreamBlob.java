package com.nortetix.database;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

/**
 * A Blob read from a stream, whose MD5 hash is known once it has been read.
 */
public class StreamBlob extends SerialBlob {

    private final String md5;

    public StreamBlob(InputStream in) throws IOException, SQLException {
        this(in.readAllBytes());
    }

    private StreamBlob(byte[] bytes) throws IOException, SQLException {
        super(bytes);
        try {
            md5 = BlobAndMetaData2.generateMd5(new java.io.ByteArrayInputStream(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the MD5 hash of the content as 32 lowercase hex characters.
     */
    public String getMD5() {
        return md5;
    }
}
