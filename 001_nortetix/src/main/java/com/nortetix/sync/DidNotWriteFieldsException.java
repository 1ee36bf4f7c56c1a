package com.nortetix.sync;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * This is thrown to indicate that a record was written, but not all of its fields.
 */
public class DidNotWriteFieldsException extends Exception {
    private final String targetNodeName;
    private final String targetNodeId;
    private final String columnName;
    private final Object failedData;
    private final Integer errorCode;
    private final boolean retryNextSync;

    /**
     * Constructor
     * @param targetNodeName    The name of the node that failed to transfer all of the columns of the target record.
     * @param targetNodeId  The ID of the record that failed.
     * @param columnName    The name of the column that could not be transferred.
     * @param failedData    The raw data value that failed to transfer.
     * @param errorCode The error number.
     * @param errorMessage  The error message.
     * @param retryNextSync If true, this record will be retried during the next sync. If false, it will not be retried unless it is modified again.
     */
    public DidNotWriteFieldsException(String targetNodeName, String targetNodeId, String columnName, Object failedData, @Nullable Integer errorCode, String errorMessage, boolean retryNextSync) {
        // Builds the message from the parts. For record "7" on node "Contacts", column "Name",
        // data "x", code 5 and message "bad", it reads "...writing record '7' to Contacts. 'Name'
        // could not be set to 'x' because of an error 5: bad...". A null errorCode prints as
        // "error null".
        this("There was a problem writing record '" + targetNodeId + "' to " + targetNodeName
                + ". '" + columnName + "' could not be set to '" + failedData + "' because of an error " + errorCode + ": " + errorMessage
                + ". The remaining fields were written successfully. The record will not be retried unless it is modified again.",
                targetNodeName, targetNodeId, columnName, failedData, errorCode, retryNextSync);
    }
    /**
     * The message is used exactly as given. errorMessage from the other constructor is only part
     * of the text and is not stored apart.
     */
    public DidNotWriteFieldsException(String message, String targetNodeName, String targetNodeId, String columnName, Object failedData, @Nullable Integer errorCode, boolean retryNextSync) {
        super(message);
        this.targetNodeId=targetNodeId;
        this.targetNodeName =targetNodeName;
        this.columnName=columnName;
        this.failedData=failedData;
        this.errorCode=errorCode;
        this.retryNextSync =retryNextSync;
    }

    public String getTargetNodeName() {
        return targetNodeName;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public String getColumnName() {
        return columnName;
    }

    public Object getFailedData() {
        return failedData;
    }

    @Nullable
    public Integer getErrorCode() {
        return errorCode;
    }

    /**
     * If this function returns true, the record will be retried during the next sync. If false, it will not be retried unless it is modified again.
     * @return  True if the record is marked for resync during the next sync.
     */
    public boolean isRetryNextSync() {
        return retryNextSync;
    }

    /**
     * The message and cause are not compared. Two instances that differ only in wording are equal.
     * failedData is compared with its own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DidNotWriteFieldsException that = (DidNotWriteFieldsException) o;
        return retryNextSync == that.retryNextSync && Objects.equals(targetNodeName, that.targetNodeName) && Objects.equals(targetNodeId, that.targetNodeId) && Objects.equals(columnName, that.columnName) && Objects.equals(failedData, that.failedData) && Objects.equals(errorCode, that.errorCode);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals so the two stay consistent.
        return Objects.hash(targetNodeName, targetNodeId, columnName, failedData, errorCode, retryNextSync);
    }
}
