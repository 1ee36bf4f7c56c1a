package com.nortetix.misc.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Compiles a directory listing for you.
 */
public class DirectoryLister implements Serializable {	
	/**
	 * Should we filter invisible files?
	 * By default it is false, so it will show all.
	 */
	private boolean filterInvisibles = false;
	
	/**
	 * What suffix we should filter.
	 * By default it is null, so we'll show all.
	 */
	private String filterSuffix = null;
	
	/**
	 * The subdirectories of <code>rootDirectory</code> to scan;
	 * "" is the root directory itself.
	 * <br>e.g. "A", "B/C", "B/C/D"
	 */
	private List dirList;
	
	/**
	 * The directory that the entries of <code>dirList</code>
	 * are relative to.
	 */
	private String rootDirectory = "";
	
	/**
	 * Generated FileFilter using filtering flags such as
	 * <code>filterInvisibles</code> and <code>filterSuffix</code>.
	 */
	private FilenameFilter fileFilter = null;
	
	/**
	 * The list of <code>java.io.File</code>s
	 * included in this <code>DirectoryLister</code>.
	 */
	private List files;
	
	/**
	 * The list of <code>String</code>s
	 * representing the file names included
	 * in <code>files</code>.
	 */
	private List fileNames;
	
	/**
	 * The list of <code>FileDescription</code>s
	 * representing <code>files</code>.
	 */
	private List fileDescriptions;
	
	/**
	 * Did something change since we last ran
	 * <code>scan()</code> ? e.g. <code>rootDirectory</code>
	 * was changed.
	 */
	private boolean needs_scan;
	
	/**
	 * Creates a new instance.
	 */
	public DirectoryLister() {
		// The default single entry "" makes a fresh lister scan rootDirectory itself.
		dirList = new Vector(1);
		dirList.add("");
		
		needs_scan = true;
	}
	
	/**
	 * Updates the file list with the contents
	 * of the directories in <code>dirList</code>.
	 */
	public void scan() {
		// Rebuild the filter so that changed filter settings take effect.
		if (filterInvisibles || filterSuffix != null) {
			// A filter is built only when a flag is set; a null filter lets listFiles return every
			// entry.
			fileFilter = new CustomNameFilter(filterInvisibles,filterSuffix);
		} else {
			fileFilter = null;
		}
		
		// Each scan makes new lists, so lists returned before this scan are left as they were.
		files = new Vector();
		fileNames = new Vector();
		fileDescriptions = new Vector();
		
		Iterator en = dirList.iterator();
		while (en.hasNext()) {
			String subfolder = (String)en.next();			
			// The path is joined by plain string concatenation, so rootDirectory needs its
			// trailing separator. For example, "/tmp/dist/" + "A" gives "/tmp/dist/A". An empty
			// root makes the path relative to the working directory.
			File[]	fileArray = (new File(rootDirectory+subfolder)).listFiles(fileFilter);
			
			// listFiles returns null when the path is not a readable directory; such entries add
			// nothing.
			if (fileArray != null) {
				for (int n = 0;n < fileArray.length;++n) {
					// The three lists are filled in step, so the same index refers to the same
					// file in each.
					fileDescriptions.add(new FileDescription(fileArray[n],subfolder));
					
					files.add(fileArray[n]);
					fileNames.add(fileArray[n].getName());
				}
			}
		}
		
		needs_scan = false;
	}
	
	/**
	 * Should we prevent invisible files
	 * from being included in the listing?
	 * 
	 * @return Should invisible files be filtered out?
	 */
	public boolean filterInvisibles() { return filterInvisibles; }
	/**
	 * Sets whether invisible files (such as hidden files
	 * with a period in front) should be included in the
	 * listing.
	 * 
	 * @param input Should invisible files be filtered out?
	 */
	public void setFilterInvisibles(boolean input) {
		filterInvisibles = input;
		
		needs_scan = true;
	}
	
	/**
	 * What type of suffix should only be included in the
	 * listing?
	 * 
	 * @return the suffix to include (normally ".java", for example)
	 */
	public String filterSuffix() { return filterSuffix; }
	/**
	 * Sets the suffix to include in the listing.
	 * 
	 * Leave empty if you don't care.
	 * 
	 * @param input the suffix to include (normally ".java", for example)
	 */
	public void setFilterSuffix(String input) {
		filterSuffix = input;
		
		needs_scan = true;
	}
	
	/**
	 * The directory that the entries of <code>dirList</code>
	 * are relative to.
	 * 
	 * @return a <code>String</code> representing the root directory
	 */
	public String rootDirectory() { return rootDirectory; }
	/**
	 * Sets the directory that the entries of <code>dirList</code>
	 * are relative to.
	 * 
	 * @param input a <code>String</code> of where (e.g. /tmp/dist/)
	 */
	public void setRootDirectory(String input) {
		rootDirectory = input;
		
		needs_scan = true;
	}
	
	/**
	 * The list of directories to scan. These are local
	 * names, relative to <code>rootDirectory</code>.
	 * 
	 * @return a <code>List</code> of directories to take files from
	 */
	public List dirList() { return dirList; }
	/**
	 * needs_scan is set only by setters; changing the list returned by dirList() in place does not
	 * trigger a rescan.
	 */
	public void setDirList(List input) {
		dirList = input;
		
		needs_scan = true;
	}
	
	/*
	 * files(), fileNames() and fileDescriptions()
	 * are all filled by the same scan.
	 */
	
	/**
	 * The list of files included in this list.
	 * 
	 * @return The <code>List</code> of files included in this <code>DirectoryLister</code>.
	 */
	public List files() {
		// The scan is lazy and runs only when a setting has changed since the last scan.
		if (needs_scan) scan();
		
		return files;
	}
	
	/**
	 * The list of file names included in this list, corresponding
	 * to the ones from files().
	 * 
	 * @return The <code>List</code> of names included in this <code>DirectoryLister</code>.
	 */
	public List fileNames() {
		if (needs_scan) scan();
		
		return fileNames;
	}
	
	/**
	 * The list of <code>FileDescription</code>s for the files included in this list.
	 * 
	 * @return The <code>List</code> of file descriptions included in this <code>DirectoryLister</code>.
	 */
	public List fileDescriptions() {
		if (needs_scan) scan();
		
		return fileDescriptions;
	}
	
	/**
	 * A file filter to work with <code>File.listFiles()</code>
	 * and <code>File.list()</code>.
	 */
	private static class CustomNameFilter implements FileFilter,FilenameFilter,Serializable {
		 /**
		 * Are we supposed to strip the invisibles or not?
		  */
		boolean stripInvisibles = false;
		
		String	suffixFilter = null;
		boolean	hasSuffix = false;
		
		/**
		 * Creates a new instance of the class that filters files
		 * based on invisibility and suffix.
		 * 
		 * @param stripInvisibles true if we filter out invisibles, false if we show all
		 * @param suffixFilter the suffix to not filter (e.g. ".java")
		 */
		public CustomNameFilter(boolean stripInvisibles,String suffixFilter) {
			this.stripInvisibles = stripInvisibles;
			
			if (suffixFilter != null) {
				// The suffix is lowercased once and names are lowercased when tested, so matching
				// ignores case. For example, ".JAVA" accepts "Foo.java".
				this.suffixFilter = suffixFilter.toLowerCase();
				
				// An empty suffix still sets this flag, but every name ends with "", so nothing is
				// filtered by suffix.
				hasSuffix = true;
			}
		}
		
		/**
		 * The method that allows file to determine what should be kept or not.
		 * 
		 * @param dir the directory
		 * @param name the file to test
		 * @return should be keep it or not?
		 */
		public boolean accept(File dir,String name) {
			// If we have invisibles, it shouldn't start
			// with a period.
			if (	stripInvisibles
				&&	name.charAt(0) == '.'
			) { return false; }
			
			// Must finish with the ending.
			if (hasSuffix) {
				if (name.toLowerCase().endsWith(suffixFilter)) { return true; }
				
				return false;
			}
			
			// Tada.
			return true;
		}

		/* (non-Javadoc)
		 * @see java.io.FileFilter#accept(java.io.File)
		 */
		public boolean accept(File pathname) {
			// The File variant applies the same name rules as the name-based accept.
			return accept(pathname.getParentFile(),pathname.getName());
		}
	}
}
