/*
 * Walks a folder tree depth-first and hands out each file and subfolder below the starting folder,
 * but not the starting folder itself. A stack of FolderContext objects keeps one listing and
 * cursor for each open folder. getNextItem fetches the following entry ahead of time, so hasNext
 * only checks it for null. A folder is entered right after it is handed out, so its contents come
 * before its later siblings.
 */
package com.nortetix.io;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedList;

import org.jetbrains.annotations.Nullable;

/**
 * An Iterator for iterating over File objects for a folder and its sub-directories.
 */
public class RecursiveDirectoryScanner implements Iterator<File> {

    /**
     * Used as a stack: the last context is the folder being read now.
     */
    private final LinkedList<FolderContext> folderContexts = new LinkedList<>();

    @Nullable
    private final FileFilter filter;

    /**
     * Entry fetched ahead for the next call to next, or null once every folder is used up.
     */
    private File nextItem;

    private boolean followSymLinks = false;

    public RecursiveDirectoryScanner(File folder, @Nullable FileFilter filter) {
        if (!folder.exists()) {
            throw new IllegalArgumentException("Folder " + folder + " does not exist");
        }
        this.filter = filter;
        folderContexts.addLast(new FolderContext(folder));
        // Fetching here means an empty root makes hasNext false at once.
        getNextItem();
    }

    @Override
    public boolean hasNext() {
        return nextItem != null;
    }

    @Override
    public File next() {
        // Past the end this returns null, since nextItem stays null.
        var result = nextItem;
        getNextItem();
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("You cannot remove files from this iterator");
    }

    private void getNextItem() {

        // Before we move on, figure out if the last item was a folder
        // for which we are configured to recurse into
        if (nextItem != null
                && nextItem.isDirectory()
                && (followSymLinks || !Files.isSymbolicLink(nextItem.toPath())))
        {
            try {
                folderContexts.addLast(new FolderContext(nextItem));
            } catch (IllegalArgumentException e) {
                // A subfolder that cannot be read or listed is returned but not entered.
            }
        }

        // Finished folders are popped until one has entries left. For example, after the last
        // entry of a/b, b's context is removed and a's next entry follows.
        var context = folderContexts.getLast();
        while (context.isFinished()) {
            folderContexts.removeLast();
            if (folderContexts.isEmpty()) {
                nextItem = null;
                return;
            } else {
                context = folderContexts.getLast();
            }
        }
        nextItem = context.getNext();
    }

    private class FolderContext {
        private final File[] items;

        private int index;

        public FolderContext(File dir) {

            if (!dir.exists()) {
                throw new IllegalArgumentException(dir + " does not exist");
            }
            if (!Files.isDirectory(dir.toPath())) {
                throw new IllegalArgumentException(dir + " exists, but it is not a directory");
            }
            if (!dir.canRead()) {
                throw new IllegalArgumentException(dir + " is not readable.");
            }

            // The filter sees folders too, so a rejected folder is neither returned nor entered.
            if (filter == null) {
                items = dir.listFiles();
            } else {
                items = dir.listFiles(filter);
            }

            // listFiles gives null when the folder cannot be listed.
            if (items == null) {
                throw new IllegalArgumentException(dir + " exists, but is not a valid folder");
            }

            index = 0;
        }

        public boolean isFinished() {
            return index == items.length;
        }

        public File getNext() {
            // Callers check isFinished first, and the index only grows, so each entry is given out
            // once.
            return items[index++];
        }
    }

    /**
     * By default, we don't follow symbolic links into directories.
     */
    public void setFollowSymLinks(boolean followSymLinks) {
        this.followSymLinks = followSymLinks;
    }
}
