package com.nortetix.io;

/**
 * Thrown when a file's header alone can't tell its type, because it is a container (a zip) whose entries must be read.
 */
public class FullScanNeededException extends Exception {
    private final FileType headerType;

    public FullScanNeededException(final FileType headerType) {
        super("The content is " + headerType + "; a full scan is needed to tell its type");
        this.headerType = headerType;
    }
}
