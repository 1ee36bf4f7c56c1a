package com.nortetix.io;

import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip stream into a folder.
 */
public class ZipExtractor {

    /**
     * Writes each entry of the zip under the folder, making sub-folders as needed. The stream is not closed.
     * @param zipStream the zip to read; null extracts nothing
     * @return the files written, in the order of the zip
     */
    public File[] extractZip(@Nullable final ZipInputStream zipStream, final File directory) throws IOException {
        final List<File> result = new ArrayList<>();
        if (zipStream == null) {
            return new File[0];
        }
        final String root = directory.getCanonicalPath() + File.separator;
        ZipEntry entry;
        while ((entry = zipStream.getNextEntry()) != null) {
            final File target = new File(directory, entry.getName());
            if (!target.getCanonicalPath().startsWith(root)) {
                throw new IOException("Zip entry " + entry.getName() + " lies outside " + directory);
            }
            if (entry.isDirectory()) {
                IOUtils.mkdirs(target);
            } else {
                IOUtils.mkdirs(target.getParentFile());
                try (OutputStream out = new FileOutputStream(target)) {
                    IOUtils.writeInputToOutput(zipStream, out, 65536);
                }
                if (entry.getTime() > 0) {
                    target.setLastModified(entry.getTime());
                }
                result.add(target);
            }
            zipStream.closeEntry();
        }
        return result.toArray(new File[0]);
    }
}
