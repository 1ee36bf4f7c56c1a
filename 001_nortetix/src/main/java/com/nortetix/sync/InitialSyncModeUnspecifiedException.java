package com.nortetix.sync;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.ResourceBundle;

import org.jetbrains.annotations.Nullable;

/**
 * This exception will be thrown if nodes are being synced for the first time and no initial sync mode has been specified.
 */
public class InitialSyncModeUnspecifiedException extends Exception {
    private final Collection<String> initialSyncNodeNames;
    private final InitialSyncMode[] validSyncModes;
    private final String messageResourceBundle;
    private final Long lastSyncSuccessful;
    private final boolean developerManaged;

    /**
     * Constructor
     *
     * @param messageKey              The resource bundle entry to use for this exception.
     * @param nodeNames            The names of nodes that should have their initial sync mode set.
     * @param lastSyncSuccessful   The date/time of the last successful sync.
     * @param developerManaged     True if this exception should be handled separately by the application developer.
     * @param validSyncModes       The sync modes which can be used for these nodes.
     */
    public InitialSyncModeUnspecifiedException(@Nullable String messageKey, Collection<String> nodeNames, Long lastSyncSuccessful, boolean developerManaged, InitialSyncMode... validSyncModes) {
        // The collection and array are stored as passed, without copying. The getters return those
        // same objects.
        this.messageResourceBundle = messageKey;
        initialSyncNodeNames = nodeNames;
        this.lastSyncSuccessful = lastSyncSuccessful;
        this.developerManaged = developerManaged;
        // With no modes passed, varargs gives an empty array, not null.
        this.validSyncModes = validSyncModes;
    }

    private InitialSyncModeUnspecifiedException() {
        // Final fields must be assigned.
        initialSyncNodeNames = null;
        validSyncModes = null;
        messageResourceBundle = null;
        lastSyncSuccessful = null;
        developerManaged = false;
    }

    @Override
    public String getLocalizedMessage() {
        // getMessage() stays null because no message goes to super. Callers must use this method
        // for text. A null key falls back to the generic "one or more have records" entry.
        if(messageResourceBundle==null){
            return getResourceBundle().getString("gui.error.syncStatus.oneOrMoreHaveRecords");
        }
        // A key absent from the bundle throws MissingResourceException.
        return getResourceBundle().getString(messageResourceBundle);
    }

    /**
     * @return The names of nodes that should have their initial sync mode set.
     */
    public Collection<String> getInitialSyncNodeNames() {
        return initialSyncNodeNames;
    }

    /**
     * @return The sync modes which can be used for these nodes.
     */
    public InitialSyncMode[] getValidSyncModes() {
        return validSyncModes;
    }

    private static String messageForNodes(Collection<String> initialSyncNodeNames) {
        StringBuilder sb = new StringBuilder();
        sb.append("No initial sync mode was set, but this is the first time the following nodes are being synced: ");
        String delim = "";
        for (String nodeName : initialSyncNodeNames) {
            sb.append(delim);
            sb.append(nodeName);
            delim = ", ";
        }
        sb.append(". Set an initialSyncMode for the NodeConfiguration and try again.");
        return sb.toString();
    }

    private static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("com.nortetix.strings");
    }

    /**
     * @return The date/time of the last successful sync.
     */
    public Long getLastSyncSuccessful() {
        return lastSyncSuccessful;
    }

    /**
     * @return True if this exception should be handled separately by the application developer.
     */
    public boolean isDeveloperManaged() {
        return developerManaged;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InitialSyncModeUnspecifiedException that = (InitialSyncModeUnspecifiedException) o;
        // Arrays.equals compares the modes element by element. Plain equals on arrays would
        // compare identity only.
        return developerManaged == that.developerManaged && Objects.equals(initialSyncNodeNames, that.initialSyncNodeNames) && Arrays.equals(validSyncModes, that.validSyncModes) && Objects.equals(messageResourceBundle, that.messageResourceBundle) && Objects.equals(lastSyncSuccessful, that.lastSyncSuccessful);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(initialSyncNodeNames, messageResourceBundle, lastSyncSuccessful, developerManaged);
        // The array is hashed apart with Arrays.hashCode so equal contents give equal hashes,
        // matching equals.
        result = 31 * result + Arrays.hashCode(validSyncModes);
        return result;
    }
}
