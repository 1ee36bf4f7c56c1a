package com.nortetix.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Zips up local files into a ZipOutputStream.
 */

public class ZipCreator {

    private static final Logger log = Logger.getLogger(ZipCreator.class.getName());
    /**
     * Null keeps the ZipOutputStream default level.
     */
    private Integer level; // 0-9, 0 = no compression, 9 = maximum compression
    private long maximumZipSize = Long.MAX_VALUE;
    /**
     * Uncompressed total of file lengths, reset on each createZip(File, ZipOutputStream) call. It
     * is checked after a file is fully written, so the archive can pass the limit by up to one
     * file.
     */
    private long bytesWritten = 0;
    private boolean includeFolders = true;
    private FileFilter filter;

    public Integer getLevel() {
        return level;
    }

    public void setLevel(final Integer level) {
        this.level = level;
    }

    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    public void setMaximumZipSize(final long maximumZipSize) {
        this.maximumZipSize = maximumZipSize;
    }

    /**
     * Creates a zip file with a destination of 'dest' and an includeFolders flag telling whether the zip file should
     * include folder entries with the files
     */
    public void createZip(final File src, final File dest, final boolean includeFolders) throws IOException {
        this.includeFolders = includeFolders;
        createZip(src, dest);
    }

    /**
     * Creates a zip file with a destination of 'dest' using the current includeFolders setting
     */
    public void createZip(final File src, final File dest) throws IOException {
        if (!src.exists()) {
            throw new FileNotFoundException(src.getPath());
        }
        final File destParent = dest.getParentFile();
        if (destParent != null && !destParent.exists() && !destParent.mkdirs()) {
            throw new IOException("Could not create directory " + destParent);
        }
        // try-with-resources finishes and closes the archive even when zipping throws.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dest), 65536))) {
            createZip(src, out);
        }
    }

    /**
     * Creates a zip file and writes the results to stream 'dest'
     */
    public void createZip(final File src, final ZipOutputStream dest) throws IOException {
        if (level != null) {
            dest.setLevel(level);
        }
        final byte[] buffer = new byte[16 * 1024];
        bytesWritten = 0;
        // The root is the parent of src, so entry names start with src's own name. For example,
        // src /data/reports yields "reports/" and "reports/a.txt". A filesystem root is its own root.
        final File absoluteSrc = src.getAbsoluteFile();
        final File rootFile = absoluteSrc.getParentFile();
        _zipRecursive(dest, rootFile != null ? rootFile : absoluteSrc, absoluteSrc, buffer);
    }

    /**
     * Recursive call that zips the contents of 'fileOrDir'. This passes the rootFile to trim the prefix of each file
     * name since the entry name in the zip file should be relative to the folder being zipped, not the absolute path on
     * the current file system. Don't call this directly.
     */
    private void _zipRecursive(final ZipOutputStream out, final File rootFile, final File fileOrDir, final byte[] buffer) throws IOException {
        // The +1 skips the separator after the root path, unless the root already ends with one.
        // For example, root "/data" and file "/data/reports/a.txt" give "reports/a.txt".
        final String rootPath = rootFile.getPath();
        String relativePath = rootFile.equals(fileOrDir) ? "" : fileOrDir.getPath().substring(rootPath.length() + (rootPath.endsWith(File.separator) ? 0 : 1));
        if (!File.separator.equals("/")) {
            // Zip entry names use forward slashes regardless of platform.
            relativePath = relativePath.replaceAll("\\\\", "/");
        }
        if (fileOrDir.isDirectory()) {
            try {
                if (includeFolders && !relativePath.isEmpty()) {
                    out.putNextEntry(new ZipEntry(relativePath + "/"));
                }
            } catch (final ZipException e) {
                log.fine("ZipCreator attempted to add duplicate entry \"" + fileOrDir + "\" to the zip file. This can probably be ignored");
            }
            final File[] subFiles = fileOrDir.listFiles(filter);
            if (subFiles == null) {
                throw new RuntimeException("Could not get list of files for directory " + fileOrDir.getAbsolutePath());
            }
            out.closeEntry();
            for (final File eachSubFile : subFiles) {
                _zipRecursive(out, rootFile, eachSubFile, buffer);
            }
        } else if (fileOrDir.exists()) {
            // Without folders, entries are flat bare names. Same-named files in different folders
            // collide, and the resulting ZipException is logged below and that file is skipped.
            final ZipEntry zipEntry = new ZipEntry(includeFolders ? relativePath : fileOrDir.getName());
            zipEntry.setSize(fileOrDir.length());
            zipEntry.setTime(fileOrDir.lastModified());
            try {
                out.putNextEntry(zipEntry);

                int lastBytesRead;
                try (FileInputStream input = new FileInputStream(fileOrDir)) {
                    //noinspection AssignmentUsedAsCondition
                    while ((lastBytesRead = input.read(buffer)) != -1) {
                        out.write(buffer, 0, lastBytesRead);
                    }
                }
                out.closeEntry();

                // Counts source length, not compressed output size.
                bytesWritten += fileOrDir.length();

            } catch (final ZipException e) {
                log.fine(
                        "ZipCreator attempted to add duplicate entry \"" + fileOrDir + "\" to the zip file. In the case "
                                + "of DB downloads, this can probably be ignored");
            }
            // Checked outside the try, whose catch is only for duplicate entries.
            if (bytesWritten > maximumZipSize) {
                throw new ZipException("Maximum zip size of " + maximumZipSize + " exceeded");
            }
        } else {
            // Files missing when reached are logged rather than failing the whole zip.
            log.warning("File could not be zipped because it does not exist: " + fileOrDir.getAbsolutePath());
        }
    }
}
