package com.nortetix.sync;

import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

/**
 * How records are handled the first time nodes are synced.
 */
public enum InitialSyncMode {
    spokeIsDuplicate,
    matchById,
    mergeRecords,
    eraseSpoke,
    combineAllRecords,
    rebuildSyncData,
    dataCollector;


    /**
     * @return The localized help text for this InitialSyncMode.
     */
    @NotNull
    public String getLocalizedInstructions() {
        // Constant names form resource keys, e.g. mergeRecords looks up
        // "gui.first.sync.mergeRecords.help". Renaming a constant needs the matching bundle keys,
        // or getString throws MissingResourceException.
        return getResourceBundle().getString("gui.first.sync." + name() + ".help");
    }

    /**
     * @return The localized title for this InitialSyncMode.
     */
    @NotNull
    public String getTitle() {
        return getResourceBundle().getString("gui.first.sync." + name() + ".title");
    }

    private static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("com.nortetix.strings");
    }
}
