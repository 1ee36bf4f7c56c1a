/*
 * Holds the settings for one DynamoDB endpoint: AWS credentials and region, read and write
 * capacities, a table prefix, foreign-key exclusions, and per-table and per-account limits. The
 * setters for credentials, region, capacities and prefix publish each edit through a lazily
 * created PropertyChangeSupport, so registered listeners learn of it; the limit setters do not.
 * writeFields and readFields turn the settings into JSON fields and back under the same field
 * names. validate requires only a region, and equals and hashCode rest on type, keys, region and
 * uuid alone.
 */
package com.nortetix.sync.dynamodb;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.shared.StringUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DynamoProperties implements DatabaseProperties, Serializable {
    private static final long serialVersionUID = 1;

    /**
     * The constructor supplies this value, and equals and hashCode compare it, but getType builds
     * a fresh DynamoDB rather than returning it.
     */
    private final IDatabaseType type;
    private String awsAccessKey;
    private String awsSecretKey;
    private String awsRegionCode;
    private UUID uuid;
    /**
     * Both capacities start at 5 until a setter or readFields replaces them.
     */
    private int writeCapacity = 5;
    private int readCapacity = 5;
    private final int initialWriteCapacity = 500;
    private final int initialReadCapacity = 500;
    private Set<String> foreignKeyExclusions = new HashSet<>();
    private String tablePrefix;

    /**
     * The four limits default to 0, change without property events, and round-trip through
     * writeFields and readFields.
     */
    private int maxTableRead;
    private int maxTableWrite;
    private int maxAccountRead;
    private int maxAccountWrite;

    /**
     * Java serialization skips this transient field, so it is null after deserialization; getPcs
     * recreates it on first use.
     */
    private transient PropertyChangeSupport pcs = null;

    @SuppressWarnings("unused")
    public DynamoProperties( @NotNull final IDatabaseType type, UUID uuid ) {
        super();
        this.type = type;
        this.uuid = uuid;
    }

    @SuppressWarnings("unused")
    public String getAwsAccessKey() {
        return awsAccessKey;
    }

    @SuppressWarnings("unused")
    public void setAwsAccessKey( String awsAccessKey ) {
        // Fetching the support first guarantees it exists. firePropertyChange sends nothing when
        // the old and new values are equal and non-null, so setting the same key twice notifies
        // listeners only once.
        PropertyChangeSupport pcs = getPcs();
        String oldAwsAccessKey = this.awsAccessKey;
        this.awsAccessKey = awsAccessKey;
        pcs.firePropertyChange( "awsAccessKey", oldAwsAccessKey, awsAccessKey );
    }

    @SuppressWarnings("unused")
    public String getAwsSecretKey() {
        return awsSecretKey;
    }

    @SuppressWarnings("unused")
    public void setAwsSecretKey( String awsSecretKey ) {
        PropertyChangeSupport pcs = getPcs();
        String oldAwsSecretKey = this.awsSecretKey;
        this.awsSecretKey = awsSecretKey;
        pcs.firePropertyChange( "awsSecretKey", oldAwsSecretKey, awsSecretKey );
    }

    @SuppressWarnings("unused")
    public String getAwsRegionCode() {
        return awsRegionCode;
    }

    @SuppressWarnings("unused")
    public void setAwsRegionCode( String awsRegionCode ) {
        PropertyChangeSupport pcs = getPcs();
        String oldAwsRegionCode = this.awsRegionCode;
        this.awsRegionCode = awsRegionCode;
        pcs.firePropertyChange( "awsRegionCode", oldAwsRegionCode, awsRegionCode );
    }

    @SuppressWarnings("unused")
    public int getWriteCapacity() {
        return writeCapacity;
    }

    @SuppressWarnings("unused")
    public void setWriteCapacity( int writeCapacity ) {
        // The int overload notifies only when the values differ, so setting 5 over the default of
        // 5 is silent.
        PropertyChangeSupport pcs = getPcs();
        int oldWriteCapacity = this.writeCapacity;
        this.writeCapacity = writeCapacity;
        pcs.firePropertyChange( "writeCapacity", oldWriteCapacity, writeCapacity );
    }

    @SuppressWarnings("unused")
    public int getReadCapacity() {
        return readCapacity;
    }

    @SuppressWarnings("unused")
    public void setReadCapacity( int readCapacity ) {
        PropertyChangeSupport pcs = getPcs();
        int oldReadCapacity = this.readCapacity;
        this.readCapacity = readCapacity;
        pcs.firePropertyChange( "readCapacity", oldReadCapacity, readCapacity );
    }

    /**
     * Returns the live set, not a copy, so callers add or remove exclusions in place and no
     * property event fires. The null check replaces a null field with an empty set, so the result
     * is never null.
     */
    public Set<String> getForeignKeyExclusions() {
        if (foreignKeyExclusions == null) {
            foreignKeyExclusions = new HashSet<>();
        }
        return foreignKeyExclusions;
    }

    public String getTablePrefix() {
        return tablePrefix;
    }

    public void setTablePrefix( String tablePrefix ) {
        PropertyChangeSupport pcs = getPcs();
        String oldTablePrefix = this.tablePrefix;
        this.tablePrefix = tablePrefix;
        pcs.firePropertyChange( "tablePrefix", oldTablePrefix, tablePrefix );
    }

    public int getMaxTableRead() {
        return maxTableRead;
    }

    /**
     * Unlike the earlier setters, this is a plain assignment with no change event, and the other
     * three limit setters behave the same way.
     */
    public void setMaxTableRead( int maxTableRead ) {
        this.maxTableRead = maxTableRead;
    }

    public int getMaxTableWrite() {
        return maxTableWrite;
    }

    public void setMaxTableWrite( int maxTableWrite ) {
        this.maxTableWrite = maxTableWrite;
    }

    public int getMaxAccountRead() {
        return maxAccountRead;
    }

    public void setMaxAccountRead( int maxAccountRead ) {
        this.maxAccountRead = maxAccountRead;
    }

    public int getMaxAccountWrite() {
        return maxAccountWrite;
    }

    public void setMaxAccountWrite( int maxAccountWrite ) {
        this.maxAccountWrite = maxAccountWrite;
    }

    @Override
    public String getName() {
        return "DynamoDB";
    }

    @Override
    public void validate() throws FeedbackException {
        // Region is the only required setting; unset keys and prefix still pass validation.
        if (StringUtils.isEmpty( awsRegionCode )) {
            throw new FeedbackException( "You must specify an AWS region" );
        }
    }

    @Override
    public IDatabaseType getType() {
        return new DynamoDB();
    }

    @Override
    public boolean equals( Object o ) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DynamoProperties that = (DynamoProperties) o;
        // Capacities, prefix, exclusions and limits are left out, so two settings that differ only
        // in those compare equal and hash alike.
        return Objects.equals( type, that.type )
               && Objects.equals( awsAccessKey, that.awsAccessKey )
               && Objects.equals( awsSecretKey, that.awsSecretKey )
               && Objects.equals( awsRegionCode, that.awsRegionCode )
               && Objects.equals( uuid, that.uuid );
    }

    @Override
    public int hashCode() {
        return Objects.hash( type, awsAccessKey, awsSecretKey, awsRegionCode, uuid );
    }

    @Override
    public DatabaseProperties clone()
    throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares the exclusion set and any
        // existing PropertyChangeSupport with the original.
        return (DynamoProperties) super.clone();
    }

    @Override
    public String getDescription() {
        return "DynamoDB";
    }

    @Override
    public @Nullable
    UUID getUniqueId() {
        return this.uuid;
    }

    @Override
    public @Nullable
    String getSyncStoreIdentifier() {
        return "DynamoDB";
    }

    /**
     * Creates the support lazily, with this object as event source. Every setter and listener
     * method goes through here, which also covers instances restored with pcs null.
     */
    private PropertyChangeSupport getPcs() {
        if (this.pcs == null) {
            this.pcs = new PropertyChangeSupport( this );
        }
        return pcs;
    }

    @SuppressWarnings("unused")
    public void addPropertyChangeListener( PropertyChangeListener listener ) {
        getPcs().addPropertyChangeListener( listener );
    }

    @SuppressWarnings("unused")
    public void addPropertyChangeListener( String propertyName, PropertyChangeListener listener ) {
        getPcs().addPropertyChangeListener( propertyName, listener );
    }

    public void removePropertyChangeListener( PropertyChangeListener listener ) {
        getPcs().removePropertyChangeListener( listener );
    }

    @SuppressWarnings("unused")
    public void removePropertyChangeListener( String propertyName, PropertyChangeListener listener ) {
        getPcs().removePropertyChangeListener( propertyName, listener );
    }

    @Override
    public String toString() {
        return this.getName();
    }

    @Override
    public void writeFields( JsonGenerator gen )
    throws IOException {
        // Writes the class name of a new DynamoDB, which readFields does not read back. uuid must
        // be non-null here, or toString throws. The exclusion set goes out as a JSON array through
        // the generator's codec.
        gen.writeStringField( "type2ClassName", getType().getClass().getName() );
        gen.writeStringField( "awsAccessKey", awsAccessKey );
        gen.writeStringField( "awsSecretKey", awsSecretKey );
        gen.writeStringField( "awsRegionCode", awsRegionCode );
        gen.writeStringField( "uuid", uuid.toString() );
        gen.writeNumberField( "writeCapacity", writeCapacity );
        gen.writeNumberField( "readCapacity", readCapacity );
        gen.writeObjectField( "foreignKeyExclusions", foreignKeyExclusions );
        gen.writeStringField( "tablePrefix", tablePrefix );
        gen.writeNumberField( "maxTableRead", maxTableRead );
        gen.writeNumberField( "maxTableWrite", maxTableWrite );
        gen.writeNumberField( "maxAccountRead", maxAccountRead );
        gen.writeNumberField( "maxAccountWrite", maxAccountWrite );
    }

    @Override
    public void readFields( JsonNode node, JsonParser parser ) {
        // Each key must be present: JsonNode.get returns null for a missing field, and the chained
        // call then throws NullPointerException. textValue gives null for a JSON null or a
        // non-text node.
        awsAccessKey = node.get( "awsAccessKey" ).textValue();
        awsSecretKey = node.get( "awsSecretKey" ).textValue();
        awsRegionCode = node.get( "awsRegionCode" ).textValue();
        // The value must be a valid UUID string; UUID.fromString rejects anything else with
        // IllegalArgumentException.
        uuid = UUID.fromString( node.get( "uuid" ).textValue() );
        // intValue yields 0 for a non-numeric node, so a JSON string such as "5" reads as 0.
        writeCapacity = node.get( "writeCapacity" ).intValue();
        readCapacity = node.get( "readCapacity" ).intValue();
        try {
            // treeToValue with the raw HashSet class rebuilds the set from the JSON array. Its
            // checked failure is rethrown unchecked, so readFields keeps its signature.
            foreignKeyExclusions = parser.getCodec().treeToValue( node.get( "foreignKeyExclusions" ), HashSet.class );
        }
        catch (JsonProcessingException e) {
            throw new RuntimeException( e );
        }
        tablePrefix = node.get( "tablePrefix" ).textValue();
        maxTableRead = node.get( "maxTableRead" ).intValue();
        maxTableWrite = node.get( "maxTableWrite" ).intValue();
        maxAccountRead = node.get( "maxAccountRead" ).intValue();
        maxAccountWrite = node.get( "maxAccountWrite" ).intValue();
    }
}
