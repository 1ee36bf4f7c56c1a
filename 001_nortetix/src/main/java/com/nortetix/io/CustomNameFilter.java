package com.nortetix.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Simply a custom filefilter. You may "exclude" files that lead with a period by setting the constructor
 * appropriately.
 */
public class CustomNameFilter
        implements FileFilter, FilenameFilter, Serializable {

    boolean stripInvisibles = false;
    boolean hasSuffix = false;
    private Pattern regex = null;

    /**
     * This constructor checks for a suffix.
     *
     * @param stripInvisibles Set to true to remove any file or directory that begins with a period. By convention
     *                        on UNIX systems, such files are not visible from a directory listing.
     * @param suffixFilter    Specify e.g. <code>".zip"</code> here to accept only names ending with it, ignoring
     *                        case (safe for null)
     */
    public CustomNameFilter(boolean stripInvisibles, String suffixFilter) {
        this.stripInvisibles = stripInvisibles;
        if (suffixFilter != null) {
            regex = Pattern.compile(".*" + Pattern.quote(suffixFilter), Pattern.CASE_INSENSITIVE);
            hasSuffix = true;
        }
    }

    public CustomNameFilter(boolean stripInvisibles, Pattern regex) {
        this.stripInvisibles = stripInvisibles;
        this.regex = regex;
    }

    @Override
    public boolean accept(final File pathname) {
        return this.accept(pathname.getParentFile(), pathname.getName());
    }

    @Override
    public boolean accept(File dir, String name) {
        if (stripInvisibles && (name.charAt(0) == '.'))
            return false;
        else if (regex == null)
            return true;
        else return regex.matcher(name).matches();
    }
}
