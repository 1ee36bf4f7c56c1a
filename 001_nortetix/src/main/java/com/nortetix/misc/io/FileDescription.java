package com.nortetix.misc.io;

import java.io.File;
import java.io.Serializable;

/**
 * A file found by a {@link DirectoryLister}, with the subfolder of the lister's root it was found in.
 */
public class FileDescription implements Serializable {
	private final File file;
	private final String subfolder;

	public FileDescription(File file, String subfolder) {
		this.file = file;
		this.subfolder = subfolder;
	}

	@Override
	public String toString() {
		return subfolder.isEmpty() ? file.getName() : subfolder + "/" + file.getName();
	}
}
