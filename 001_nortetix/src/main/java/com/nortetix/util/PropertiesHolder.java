package com.nortetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nullable;

/**
 * Properties, which can store themselves to a file, or else {@link Preferences}.
 */
public class PropertiesHolder extends Properties {

	private final File file;
	private final Preferences prefs;
	/**
	 * Not serialized. Stays null until the first listener is added.
	 */
	private transient Collection<ChangeListener> changeListeners;

	/**
	 * Creates properties held in a {@link Preferences}.
	 *
	 * @param prefs a preferences object.  All current mappings in the preferences object will be loaded into this instance.
	 */
	public PropertiesHolder(Preferences prefs) throws BackingStoreException {
		this.file = null;
		this.prefs = prefs;
		// Pulls in changes made by other writers before the keys are read.
		this.prefs.sync();
		// keys() lists only this node's own keys; child nodes are not loaded.
		for (String key : prefs.keys()) {
			put(key, prefs.get(key, null));
		}
	}

	/**
	 * Constructs properties from a file.  If no file exists and it is not read-only, then creates a new empty one.
	 *
	 * @param file     the file to load from.
	 * @param readOnly true if the file will only be read; it must then already exist.
	 */
	public PropertiesHolder(File file, boolean readOnly) throws IOException {
		this.file = file;
		this.prefs = null;

		if (file.exists()) {
			if (!file.canRead()) throw new IOException("File exists at " + file + ", but it is not readable.");
			// A read-only holder accepts a file it cannot write.
			if (!file.canWrite() && !readOnly) throw new IOException("File exists at " + file + ", but it is not writeable.");

			try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				load(reader);
			}
		} else if (readOnly) {
			throw new FileNotFoundException("No properties file exists at " + file);
		} else {
			// An empty file is created now, so a later save has a file to write to.
			if (!file.createNewFile()) throw new IOException("New properties file could not be created at " + file);
		}
	}

	/**
	 * Listeners are notified only after a successful save, not on each put.
	 */
	private void fireChange() {
		if (changeListeners == null) return;
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : changeListeners) listener.stateChanged(event);
	}

	public void addChangeListener(ChangeListener listener) {
		if (changeListeners == null) changeListeners = new ArrayList<>(1);
		changeListeners.add(listener);
	}

	/**
	 * Saves these properties to their source.
	 *
	 * @param comments an optional header comment.
	 * @throws RuntimeException in case an IOException or BackingStoreException is thrown.
	 */
	public synchronized void save(@Nullable String comments) {
		try {
			if (file != null) {
				try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
					store(writer, comments);
				}
			} else {
				// Only current entries are written; keys removed from this object stay in the
				// preferences. A key or value that is not a String throws ClassCastException.
				for (Map.Entry<Object, Object> entry : entrySet()) {
					prefs.put((String) entry.getKey(), (String) entry.getValue());
				}
				prefs.flush();
			}
			fireChange();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (BackingStoreException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
