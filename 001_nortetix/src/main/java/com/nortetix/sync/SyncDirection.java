package com.nortetix.sync;

/**
 * The direction records can be synced for a node.
 */
public enum SyncDirection {
    /**
     * Readable, not writeable.
     */
    readOnly(true, false),
    /**
     * Writeable, not readable.
     */
    writeOnlyStrict(false, true),
    /**
     * Writeable, not readable.
     */
    writeOnlyRelaxed(false, true),
    /**
     * Readable and writeable.
     */
    readWrite(true, true),
    /**
     * Neither readable nor writeable.
     */
    noSync(false, false);

    private boolean readable;
    private boolean writeable;
    SyncDirection(boolean readable, boolean writeable){
        this.readable=readable;
        this.writeable=writeable;
    }

    /**
     * @return True if records are read in this direction.
     */
    public boolean isReadable(){
        return readable;
    }
    /**
     * @return True if records are written in this direction.
     */
    public boolean isWriteable(){
        return writeable;
    }
    /**
     * Gives the direction seen from the other side. Write-only becomes readOnly. readOnly becomes
     * writeOnlyRelaxed, never strict. noSync becomes readOnly. readWrite maps to itself.
     */
    public SyncDirection inverseDirection(){
        if(this==writeOnlyStrict || this==writeOnlyRelaxed){
            return readOnly;
        }
        else if(this==readOnly){
            return writeOnlyRelaxed;
        }
        else if(this==noSync){
            return readOnly;
        }
        else{
            // Includes the readWrite direction.
            return this;
        }
    }
}
