package com.nortetix.misc.infrastructure;

import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Runs version update items in order and records the last installed version number under the key
 * "previousVersion" in the user Preferences node of the versioned class's package.
 */
public class VersionManager<T> {
    private final static Logger log = Logger.getLogger(VersionManager.class.getName());
	
	private final Class<T> versionedClass;
	
	/** Key for Preferences.get()/setFoo(). */
	private static final String PREV_VERSION = "previousVersion";
	
	/**
	 * The map that contains the version items, with the version number as a key.
	 */
	private final SortedMap<Float,VersionItem> versionMap;
	
	/**
	 * Creates the instance without {@link VersionItem}s. You must add
	 * them using {@link #addItem(VersionItem)} or {@link #addItems(VersionItem[])}.
	 * @param klass the class you wish to be versioned. This is necessary to host the
	 * {@link Preferences} in the right place.
	 */
	public VersionManager(final Class<T> klass) {
		if (klass == null) {
		    throw new IllegalArgumentException("You cannot pass a null versionedClass to the constructor.");
		}
		versionedClass = klass;
		// Keys are kept in ascending Float order, so lastKey() is the current version and
		// firstKey() is the first version.
		versionMap = new TreeMap<>(Float::compareTo);
	}
	
	/**
	 * Use this method to add more verison items to the versions list.
	 * @param item
	 * 
	 * @throws IllegalArgumentException if the version number is -1 or if an item with the same version number
	 * has been added before.
	 */
	public final void addItem(final VersionItem item) {
		// -1 is the default that getPreviousVersionNumber() reads as "nothing stored", so an item
		// numbered -1 could never be told apart from a fresh install.
		if (item.getVersionNumber() == -1) {
		    throw new IllegalArgumentException("You cannot use -1 as a version number; it is a reserved value.");
		}
		
		// Duplicates are found by exact float key, so 1.0 and 1.00 count as the same version.
		if (getVersionNumber(item.getVersionNumber()) != null) {
		    throw new IllegalArgumentException("You may not add the same VersionItem (" + item.getVersionNumber() + ") twice.");
		}
		
		versionMap.put(item.getVersionNumber(), item);
	}
	
	/**
	 * If you have a lot of items, this will looping through the list adding them.
	 * @param items
	 */
	public final void addItems(final VersionItem[] items) {
	    for (final VersionItem item : items) {
	        addItem(item);
	    }
	}	
	
	/**
	 * Returns the most recent version. 
	 * @return the most recent version
	 */
	public final VersionItem getCurrentVersion() {
		// lastKey() throws NoSuchElementException if no items have been added; the same holds for
		// firstKey() below.
		return versionMap.get(versionMap.lastKey());
	}
	
	/**
	 * Returns the first version, that is, the lowest version number.
	 * @return the first version
	 */
	public final VersionItem getFirstVersion() {
		return versionMap.get(versionMap.firstKey());
	}
	
	/**
	 * The number of the current version, and the date of the current version
	 * @return e.g. ".1 : 6/6/04"
	 */
	public final String getCurrentVersionNumberAndDate() {
		final Format dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return getCurrentVersion().getVersionNumber() + " : " + dateFormat.format(getCurrentVersion().getVersionDate());
	}
	
	/**
	 * The current version string (e.g. 1.01, 2.00, 3.00a), and the date of the current version.
	 * @return the current version string followed by the date.
	 */
	public final String getCurrentVersionStringAndDate() {
		final Format dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		return getCurrentVersion().getVersionString() + " : " + dateFormat.format(getCurrentVersion().getVersionDate());
	}
	
	/**
	 * Updates the program to the current version. It does not matter what the last-installed version
	 * was. But you *must* add all updates, or an exception will be thrown by {@link #getPreviousVersion()}.
	 *
	 * @throws VersionMissingException thrown if no previous version number has been stored.
	 */
	public final void updateToCurrentVersion() throws VersionMissingException {
		final VersionItem previousVersion = getPreviousVersion();
		
		// Comparing by identity works because getPreviousVersion() returns the very instance
		// stored in the map.
		if (previousVersion == getCurrentVersion()) {
		    log.log(Level.INFO,"No update is necessary - already up-to-date.");
		    return;
		}
		
		// Gather the items.
		Collection<VersionItem> values = versionMap.values();
		
		// Convert to an array.
		final VersionItem[] versions = values.toArray(new VersionItem[0]);
		
		// Sort the items.
		Arrays.sort(versions, (o, o1) -> {
			// Items run in ascending getUpdateExecutionOrder(), then by ascending version number.
			// For example, (order 2, v1.0) and (order 1, v3.0) run v3.0 first. Version numbers are
			// unique keys, so two distinct items never compare as 0.
			if (o == o1) {
				return 0;
			}
			
			int out = o.getUpdateExecutionOrder() - o1.getUpdateExecutionOrder();
			if (out == 0) {
				out = o.getVersionNumber() > o1.getVersionNumber() ? 1 : -1;
			}
			
			return out;
		});

		log.info("Upgrading from " + previousVersion.getVersionString() + " to new version " + getCurrentVersion().getVersionString());
		
		// This is the highest version number installed in this run; only items that actually run
		// raise it.
		float newVersion = 0;
		
		// Now do the updates.
		for (final VersionItem version : versions) {
			// If an item is marked as being already-installed, it is skipped.
			if (alreadyInstalled(version, previousVersion)) continue;
			
			// This is printed without a newline, so the log line after a successful update follows
			// it.
			System.out.print(version.userPresentableDescription() + "... ");
			
			try {
				willUpdate(version);
				version.doUpdate();
				didUpdate(version);
			} catch (Exception e) {
				// The failure hook runs before the exception is rethrown. Items that completed
				// earlier may already have had their numbers stored.
				failedUpdate(version,e);
				throw new RuntimeException(e);
			}
			
			log.info("update " + version + " done");
			
			// Execution order can run a higher version before a lower one, so the maximum is kept
			// rather than the last one run.
			newVersion = Math.max(newVersion,version.getVersionNumber());
			// Set that we have installed this one, once no lower-numbered item is still to run.
			if (!lowerItemPending(versions, version, newVersion, previousVersion)) {
				setPreviousVersionNumber(newVersion);
			}
		}
		
		// Set the previous version to the new version number (even if multiple items were installed, pick the highest version number)
		setPreviousVersionNumber(newVersion);
		
		log.info("Finished upgrade.");
	}
	
	/**
	 * Used to determine if the item in question has already been installed.
	 * 
	 * By default, it is determined by the versions. Subclasses can make other determinations.
	 * 
	 * @param version the version to test
	 * @return true if we should skip the item, false if we should try to install it
	 */
	protected boolean alreadyInstalled(final VersionItem version,final VersionItem previousVersion) {
		// By default, every item numbered at or below the stored number is skipped. For example,
		// if 2.0 is stored, then 1.0 and 2.0 are skipped and 3.0 runs.
		return version.getVersionNumber() <= previousVersion.getVersionNumber();
	}

	private boolean lowerItemPending(final VersionItem[] versions, final VersionItem current, final float number, final VersionItem previousVersion) {
		boolean after = false;
		for (final VersionItem item : versions) {
			if (after && item.getVersionNumber() < number && !alreadyInstalled(item, previousVersion)) {
				return true;
			}
			if (item == current) {
				after = true;
			}
		}
		return false;
	}

	/**
	 * Purely informational notice that tells us when an item is about to be installed.
	 * @param version
	 */
	protected void willUpdate(final VersionItem version) {}
	
	/**
	 * Purely informational notice that tells us when an item has been installed.
	 * @param version
	 */
	protected void didUpdate(final VersionItem version) {}
	
	/**
	 * A notice that an error occurred while updating this {@link VersionItem}.
	 * {@link #failedUpdate(VersionItem,Exception)} also has the actual exception.
	 * @param version
	 */
	protected void failedUpdate(final VersionItem version) {}
	
	/**
	 * A notice that an error occurred while updating this {@link VersionItem}.
	 * @param version the item. Never <code>null</code>.
	 * @param exception the exception. Never <code>null</code>.
	 */
	protected void failedUpdate(final VersionItem version,final Exception exception) {
		// Delegates to the one-argument hook, so a subclass may override either overload.
		failedUpdate(version);
	}
	
	/**
	 * Returns the last version installed on this computer. It is only necessary when
	 * updating to the current version, so that the correct updates can be determined.
	 * 
	 * If the Preferences field is not set, then an exception is thrown. This allows developers to
	 * determine if this is a new install or a new version has been installed.
	 * @return the last version installed on this computer
	 * @throws WrongVersionException if a version exists in the database that doesn't exist in the current {@link VersionItem} list.
	 * @throws VersionMissingException if no version number exists in the temporary database (Preferences)
	 */
	public final VersionItem getPreviousVersion() throws VersionMissingException {
		final float prevNumber = getPreviousVersionNumber();
		final VersionItem result = getVersionNumber(prevNumber);
		
		if (result == null) {
			// The stored number matches no added item. For example, 3.0 is stored but only 1.0 and
			// 2.0 were added.
			throw new WrongVersionException(prevNumber,getCurrentVersion().getVersionNumber(),getVersionHistory());
		}
		
		return result;
	}
	
	/**
	 * Sets the "previous version" to another manually.
	 * @param previousItem
	 */
	public final void setPreviousVersion(final VersionItem previousItem) {
		setPreviousVersionNumber(previousItem.getVersionNumber());
	}
	
	/**
	 * @return the class being versioned, for crafting the {@link Preferences} to read from.
	 */
	public final Class<T> getVersionedClass() {
		return versionedClass;
	}
	
	/**
	 * <p>Returns the previous version number, as stored in the {@link Preferences} of the
	 * versioned class. This is so we can handle updates.</p>
	 * 
	 * <p>This number is a number representation for the version string so that they can be sorted correctly.</p>
	 *
	 * @return the previous version number
	 * @throws VersionMissingException if no previous version number is stored
	 */
	protected float getPreviousVersionNumber() throws VersionMissingException {
		// All classes in the same package share this node and therefore this stored number.
		final Preferences	prefs = Preferences.userNodeForPackage(getVersionedClass());
		
		// -1f marks "not stored"; comparing the float against -1 is exact.
		final float previousVersion = prefs.getFloat(PREV_VERSION,-1f);
		if (previousVersion == -1) {
			throw new VersionMissingException("Couldn't determine previous version number");
		}
		
		return previousVersion;
	}
	
	/**
	 * This writes it to the location that the {@link Preferences} hold it.
	 * @param input the version number to store.
	 */
	protected void setPreviousVersionNumber(final float input) {
		final Preferences	prefs = Preferences.userNodeForPackage(getVersionedClass());
		
		prefs.putFloat(PREV_VERSION,input);
	}
	
	/**
	 * Looks up the item that matches the version number,
	 * or null if none can be found (which is a problem).
	 *
	 * @param versionNumber the version number to search for
	 * @return a version item if there is a match, or null if none can be found
	 */
	private VersionItem getVersionNumber(final float versionNumber) {
		return versionMap.get(versionNumber);
	}
	
	public final static class VersionMissingException extends Exception {
		public VersionMissingException(final String s) {
			super(s);
		}

		private static final long serialVersionUID = 8698410055717895382L;
	}
	
	public final static class WrongVersionException extends RuntimeException {
		public WrongVersionException(final float versionFound,final float thisVersion,final String versionHistory) {
			super("Previous version number is " + versionFound + ", which does match any of the VersionItems added to this manager. The current version in the application code is "
			+ thisVersion + ". You may be running an old version of the application.");
			
			this.versionHistory = versionHistory;
		}
		
		public String getVersionHistory() {
			return versionHistory;
		}
		
		private final String versionHistory;

		@Override
		public String toString() {
			return super.toString() + "\n" + versionHistory;
		}

		private static final long serialVersionUID = 2733340328353251318L;
	}
	
	/**
	 * A printout of all the versionManager's history, most recent version first.
	 * @return a {@link String} describing the update history for this {@link VersionManager}.
	 */
	public final String getVersionHistory() {
		final StringBuilder result = new StringBuilder();
		
		List<VersionItem> itemList = new ArrayList<>(versionMap.values());
		// Reversed so that the most recent version comes first.
		Collections.reverse(itemList);
				
		final Iterator<VersionItem> it = itemList.iterator();
		
		// The first entry has no leading newline, so newlines appear only between entries. With no
		// items, the result is "".
		if (it.hasNext()) {
			result.append(it.next().userPresentableDescription());
		}
		
		while (it.hasNext()) {
			result.append("\n").append(it.next().userPresentableDescription());
		}
			
		return result.toString();
	}
}
