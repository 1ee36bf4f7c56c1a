package com.nortetix.sync;

import java.util.Objects;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public final class DidNotWriteRecordException extends Exception {
    private static final Logger log = Logger.getLogger(DidNotWriteRecordException.class.getName());
    private final boolean retryNextSync;
    private final Integer errorCode;
    private String operationDescription;
    private String groupingMessage=null;

    /**
     * Constructor.
     * @param retryNextSync True if these records should be retried. If false, the record will only be resaved if it is subsequently modified.
     * @param cause May be null. Its message is used as the message of this exception.
     */
    public DidNotWriteRecordException(boolean retryNextSync, @Nullable Throwable cause){
        // Delegates with no error code. The message comes from the cause as described below.
        this(retryNextSync, null, cause);
    }

    /**
     * Constructor
     * @param message   Error description.
     * @param retryNextSync  True if these records should be retried. If false, the record will only be resaved if it is subsequently modified.
     * @param errorCode The error code.
     */
    public DidNotWriteRecordException(String message, boolean retryNextSync, @Nullable Integer errorCode){
        this(message, retryNextSync, errorCode, null);
    }

    /**
     * Constructor
     * @param retryNextSync  True if these records should be retried. If false, the record will only be resaved if it is subsequently modified.
     * @param errorCode The error code.
     * @param cause The exception that prevented us from saving the record.
     */
    public DidNotWriteRecordException(boolean retryNextSync, @Nullable Integer errorCode, Throwable cause){
        // The message is the cause's message, or cause.toString() when that message is null, or
        // null when there is no cause.
        this(cause==null?null:cause.getMessage()==null?cause.toString():cause.getMessage(), retryNextSync, errorCode, cause);
    }

    /**
     * Constructor
     * @param message   Error description.
     * @param retryNextSync  True if these records should be retried. If false, the record will only be resaved if it is subsequently modified.
     * @param errorCode The error code.
     * @param cause The exception that prevented us from saving the record.
     */
    public DidNotWriteRecordException(String message, boolean retryNextSync, @Nullable Integer errorCode, @Nullable Throwable cause){
        super(message, cause);
        this.errorCode=errorCode;
        this.retryNextSync=retryNextSync;
    }

    /**
     * @return True if these records should be retried. If false, the record will only be resaved if it is subsequently modified.
     */
    public boolean isRetryNextSync(){
        return retryNextSync;
    }

    /**
     * @return The error code.
     */
    public Integer getErrorCode(){
        return errorCode;
    }

    /**
     * Sets a description of the operation that failed.
     * @param operationDescription A description of the operation that failed.
     */
    public void setOperationDescription(String operationDescription) {
        // A null argument throws NullPointerException because intern() is called on it. The
        // interned value is what equals compares.
        this.operationDescription=operationDescription.intern();
    }


    /**
     * @return A description of the operation that failed.
     */
    public String getOperationDescription() {
        return operationDescription;
    }

    @Override
    public String getMessage() {
        // With no description this is the plain message. Otherwise it is the description, a
        // newline, then the message, e.g. "Saving Contacts\nTimeout".
        if(operationDescription==null){
            return super.getMessage();
        }
        return operationDescription+"\n"+super.getMessage();
    }

    /**
     * Sets the key used to group related exceptions.
     * @param groupingMessage  A key that will be used to group the related exceptions.
     */
    public void setGroupingMessage(String groupingMessage) {
        this.groupingMessage = groupingMessage;
    }

    /**
     * @return  A key that will be used to group the related exceptions. If not set, the error code will be used. If that isn't set, the message will be used.
     */
    String getGroupingMessage() {
        // Key priority is the explicit grouping message, then the error code, then the message.
        // E.g. errorCode 401 with no grouping message gives "401".
        if(groupingMessage!=null){
            return groupingMessage;
        }
        else if(errorCode==null){
            // super.getMessage() is used, so the operation description is never part of the key.
            return super.getMessage();
        }
        return String.valueOf(errorCode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DidNotWriteRecordException that = (DidNotWriteRecordException) o;
        // The message and cause are not compared. Exceptions with the same code, description and
        // grouping key are equal even if their texts differ.
        return retryNextSync == that.retryNextSync && Objects.equals(errorCode, that.errorCode) && Objects.equals(operationDescription, that.operationDescription) && Objects.equals(groupingMessage, that.groupingMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(retryNextSync, errorCode, operationDescription, groupingMessage);
    }
}
