/*
 * Keeps one hub-to-spoke sync configuration: the hub and spoke database properties, the paired hub
 * and spoke table lists, the sync server addresses, AWS notification settings, the server copy
 * schedule and the UUIDs of issued download links. Hub and spoke tables live in two parallel lists
 * where entry i on one side is the partner of entry i on the other, and the lookup, column
 * ordering, validation and foreign-key translation methods all depend on that alignment. Many
 * setters report changes through a lazily created PropertyChangeSupport, which is transient and
 * rebuilt after Java deserialization. The static jsonConfigMapper reads and writes the config as
 * JSON, with custom handling for DatabaseProperties subclasses, log levels, dates and bounded
 * range models. toJSON also reads its own output back and logs a warning when the copy does not
 * compare equal.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.dbtypes.FileMakerGo;
import com.nortetix.mirror.model.dbtypes.FileMakerGoV6;
import com.nortetix.mirror.model.dbtypes.FileMakerServer;
import com.nortetix.mirror.model.dbtypes.FileMakerServerV6;
import com.nortetix.misc.io.SerializeUtils;
import com.nortetix.shared.StringUtils;
import com.nortetix.sync.SyncDirection;
import com.nortetix.util.UrlUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;
import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the database definitions for a hub and a spoke.
 */
public class MirrorConfig implements Serializable, Cloneable, Comparable<MirrorConfig> {
    private static final Logger log = Logger.getLogger(MirrorConfig.class.getName());
    /**
     * Java serialization stream version; changing it makes configs serialized under the current
     * value fail to load with an InvalidClassException.
     */
    private static final long serialVersionUID = 6L;

    /**
     * Built once in the static block below and used by toJSON and fromJSON; because it is public,
     * other code that uses it gets the same lenient reading and the same null-omitting writing.
     */
    public static final ObjectMapper jsonConfigMapper;
    /**
     * A fresh random id for every new config; JSON or Java deserialization can overwrite it,
     * including with null, which getId then replaces.
     */
    private UUID id = UUID.randomUUID();
    /**
     * Schema version of this object layout, reported as-is by getVersion and printed by
     * toStringDetailed.
     */
    private final int version = 2; // version of the object schema
    private Date created;
    private Date modified;
    private String name;

    /**
     * The setter accepts null, but isSpokeDuplicate and validate call getType on it, so those
     * methods need it set.
     */
    private DatabaseProperties hubDatabaseProperties;
    @NotNull
    private List<DatabaseProperties> spokesDatabaseProperties = new ArrayList<>();

    /**
     * Parallel to spokeTables: hubTables[i] syncs with spokeTables[i]. The only methods here that
     * change either list, addTablesToSync and removeAllTablesToSync, change both together, so the
     * lengths stay equal.
     */
    private final List<TableConfig> hubTables;
    private final List<TableConfig> spokeTables;
    /**
     * When externalAddressesDifferent is false, setSyncServerInternalAddress copies each new
     * internal address into the external one.
     */
    private String syncServerInternalAddress = null;
    private String syncServerExternalAddress = null;
    private boolean externalAddressesDifferent = false;
    private boolean schemaMapped = false;
    /**
     * If true, the spoke will have the same credentials as the hub
     */
    private boolean useHubCredentials;
    /**
     * Boxed so that an unset version is null; the setter takes a primitive float, so a value once
     * set cannot be cleared back to null through it.
     */
    private Float fmVersion;
    private final boolean offersDownload = true;
    private String awsAccessKey = null;
    private String awsSecretKey = null;
    private boolean cloudWatchNotifications = false;
    private Set<String> cloudWatchMetrics = null;
    private String snsErrorTopic = null;
    private String awsRegionName = null;
    private boolean detectLayouts = true;
    /**
     * Prefix used for layout scanning when detectLayouts is true; it can be changed through
     * setLayoutScanPrefix.
     */
    private String layoutScanPrefix = "Sync_";
    private boolean expressSetup = true;

    /**
     * Schedule window for server copies; the constructor sets it from 23:00 to 03:00, so the
     * default window crosses midnight. serverCopyAnytime is a separate flag and does not change
     * these times.
     */
    private LocalTime serverCopyStart;
    private LocalTime serverCopyEnd;
    private boolean serverCopyAnytime = false;
    /**
     * Defaults to 6; toJSON also puts back 6 if it is null before writing, and
     * isExpressSetupEligible requires it to be non-null.
     */
    private Integer msVersion = 6;


    /**
     * Transient, so Java deserialization leaves it null until readObject rebuilds it. The
     * constructor already creates it indirectly through setExternalAddressesDifferent. Setters
     * that go through the private firePropertyChange stay silent while it is null, while those
     * that call getPcs create it on demand.
     */
    private transient PropertyChangeSupport pcs = null;

    /**
     * UUIDs of issued full download URLs.
     */
    private final Collection<String> fullDownloadUUIDs = new ArrayList<>();
    /**
     * UUIDs of issued clone download URLs.
     */
    private final Collection<String> cloneDownloadUUIDs = new ArrayList<>();
    /**
     * Not final because data from before these two fields existed can deserialize them as null.
     * getFullInitialSyncUUIDs and getCloneInitialSyncUUIDs put an empty list in their place, which
     * is why code that adds to or clears them calls the getter first.
     */
    private Collection<String> fullInitialSyncUUIDs = new ArrayList<>();
    private Collection<String> cloneInitialSyncUUIDs = new ArrayList<>();
    /**
     * Filled by addTriggerUUID and emptied by duplicate; revokeAllDownloadURLs leaves it
     * untouched.
     */
    private final Collection<String> triggerUUIDs = new ArrayList<>();
    private final Collection<String> autoupdateUUIDs = new ArrayList<>();
    private final Collection<ServerInitialSyncData> serverInitialSyncUUIDs = new ArrayList<>();
    // credentials for downloading
    private String downloadUsername;
    /**
     * Holds only the encrypted text produced by setDownloadPassword; there is no setter that
     * stores a plain value here.
     */
    private String downloadPassword;
    /**
     * @deprecated this should be empty.
     */
    @Deprecated
    @NotNull
    private final Collection<String> dbNames;
    /**
     * Not written by Java serialization, so the flag reads false on any object restored that way.
     */
    private transient boolean brandNew;
    /**
     * Admin e-mail address for notifications
     */
    private String adminEmail;
    /**
     * Level from {@link Level} value
     */
    @JsonDeserialize(using = LogLevelDeserializer.class)
    @JsonSerialize(using = LogLevelSerializer.class)
    private Level adminEmailLevel = Level.SEVERE;
    /**
     * Three states: TRUE, FALSE, or null when never chosen, and callers must handle null.
     */
    @Nullable
    private Boolean multipleTimeZones = null;
    /**
     * Loaded during class initialization; if the bundle cannot be found, the class fails to
     * initialize with a MissingResourceException.
     */
    private static final java.util.ResourceBundle resourceBundle = java.util.ResourceBundle.getBundle("com.nortetix.strings");
    private SyncType syncType;
    /**
     * Null means no extra databases; getSpokeDownloadDatabaseNames treats null the same as an
     * empty collection.
     */
    private Collection<String> additionalDatabases;

    /**
     * Writes only the level's name, so Level.SEVERE is stored as the JSON string "SEVERE".
     */
    static class LogLevelSerializer extends JsonSerializer<java.util.logging.Level> {
        public void serialize(java.util.logging.Level value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeObject(value.getName());
        }
    }
    /**
     * Accepts either a plain JSON string or an object carrying a "name" property, so both the
     * short form written by LogLevelSerializer and an object form can be read. Level.parse then
     * accepts a level name such as "WARNING" or an integer value given as a string.
     */
    static class LogLevelDeserializer extends JsonDeserializer<java.util.logging.Level> {
        @Override
        public Level deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
            TreeNode node = p.getCodec().readTree(p);
            String levelName;
            if (node instanceof TextNode) {
                levelName = ((TextNode) node).asText();
            }
            else {
                // Any node that is not text is cast to ObjectNode, so a number or array here fails
                // with a ClassCastException, and an object with no "name" fails with a
                // NullPointerException.
                levelName = ((ObjectNode) node).get("name").asText();
            }
            return Level.parse(levelName);
        }
    }

    static {
        // The settings below make reading lenient and writing compact; they apply to every use of
        // jsonConfigMapper.
        jsonConfigMapper = new ObjectMapper();
        jsonConfigMapper.setVisibility(jsonConfigMapper.getSerializationConfig().getDefaultVisibilityChecker());
        // Lets objects with no serializable properties be written as {} rather than failing the
        // whole write.
        jsonConfigMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        // Null fields are left out of the output; on reading, a missing property keeps the value
        // set by the field initializer or the no-arg constructor, for example msVersion 6 or
        // layoutScanPrefix "Sync_".
        jsonConfigMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Properties in the JSON that match no field are skipped, so JSON that has extra fields
        // still loads.
        jsonConfigMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // Allows object keys written without quotes when reading.
        jsonConfigMapper.enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);
        // JavaTimeModule handles the LocalTime schedule fields.
        jsonConfigMapper.registerModule(new JavaTimeModule());
        // With timestamps off, java.util.Date and java.time values are written as ISO-8601 text
        // instead of numbers, which is the format the Date fallback below first tries to read.
        jsonConfigMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // The modifier below swaps in custom readers for four families of classes and leaves every
        // other class with the deserializer Jackson already built.
        jsonConfigMapper.registerModule(new SimpleModule()
                .setDeserializerModifier(
                        new BeanDeserializerModifier() {
                            @Override
                            public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
                                Class<?> beanClass = beanDesc.getBeanClass();
                                // DatabaseProperties is read polymorphically: the concrete
                                // subclass is not chosen by Jackson but by the database type named
                                // in the JSON.
                                if (DatabaseProperties.class.isAssignableFrom(beanClass)) {
                                    return new StdDeserializer<Object>(beanClass) {
                                        @Override
                                        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                                            JsonNode node = p.readValueAsTree();
                                            // Every serialized DatabaseProperties must carry a
                                            // type2ClassName; without it, reading fails with an
                                            // IllegalArgumentException before any field is read.
                                            JsonNode type2ClassNode = node.get("type2ClassName");
                                            if (type2ClassNode == null) {
                                                throw new IllegalArgumentException("There is no type2ClassName attribute in this JSON: " + node);
                                            }
                                            String type2ClassName = type2ClassNode.textValue();
                                            try {
                                                // The named class is loaded by reflection, needs a
                                                // public no-arg constructor and must implement
                                                // IDatabaseType. That type then creates the matching
                                                // empty DatabaseProperties, which fills itself from
                                                // the same JSON node. Any exception in this block,
                                                // including one from readFields, comes out wrapped
                                                // in a RuntimeException.
                                                IDatabaseType dbType = (IDatabaseType) Class.forName(type2ClassName).getConstructor().newInstance();
                                                DatabaseProperties result = dbType.createDatabaseProperties();
                                                result.readFields(node, p);
                                                return result;
                                            }
                                            catch (Exception e) {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                    };
                                }
                                else if (Level.class.isAssignableFrom(beanClass)) {
                                    // A Level met as an ordinary bean is read from an object's
                                    // "name" property; a bare string here would fail, unlike with
                                    // the field-level LogLevelDeserializer.
                                    return new StdDeserializer<Object>(beanClass) {
                                        @Override
                                        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                                            JsonNode node = p.readValueAsTree();
                                            String logName = node.get("name").asText();
                                            return Level.parse(logName);
                                        }
                                    };
                                }
                                else if (Date.class.isAssignableFrom(beanClass)) {
                                    // Tries Jackson's normal Date reading first. Only when it
                                    // rejects the value with an InvalidFormatException is the same
                                    // text parsed again with the pattern of an abbreviated month,
                                    // day, comma, four-digit year and a 12-hour time with an AM/PM
                                    // marker, in the default locale and time zone. If that parse
                                    // also fails, the first exception is rethrown.
                                    return new StdDeserializer<Object>(beanClass) {
                                        @Override
                                        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                                            try {
                                                return deserializer.deserialize(p, ctxt);
                                            }
                                            catch (InvalidFormatException e) {
                                                String unparseableDate = String.valueOf(e.getValue());
                                                try {
                                                    return new SimpleDateFormat("MMM dd, yyyy h:mm:ss a").parse(unparseableDate);
                                                }
                                                catch (ParseException parseException) {
                                                    throw e;
                                                }
                                            }
                                        }
                                    };
                                }
                                else if (BoundedRangeModel.class.isAssignableFrom(beanClass)) {
                                    // A Swing range model is rebuilt from its "value", "extent",
                                    // "minimum" and "maximum" properties; all four must be
                                    // present, because a missing one makes node.get return null.
                                    return new StdDeserializer<Object>(beanClass) {
                                        @Override
                                        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                                            JsonNode node = p.readValueAsTree();
                                            return new DefaultBoundedRangeModel(node.get("value").intValue(), node.get("extent").intValue(),
                                                    node.get("minimum").intValue(), node.get("maximum").intValue());
                                        }
                                    };
                                }
                                return super.modifyDeserializer(config, beanDesc, deserializer);
                            }
                        }
                ));
    }

    /**
     * created and modified start as the same Date instance. dbNames is fixed to an immutable empty
     * list. The closing setExternalAddressesDifferent(false) copies the still-null internal
     * address into the external one and, on the way, creates the PropertyChangeSupport.
     */
    public MirrorConfig() {
        hubTables = new ArrayList<>();
        spokeTables = new ArrayList<>();
        created = new Date();
        modified = created;
        dbNames = Collections.emptyList();
        // defaults for schedule syncs: 11pm to 3am local time
        serverCopyStart = LocalTime.of(23, 0);
        serverCopyEnd = LocalTime.of(3, 0);
        setExternalAddressesDifferent(false);
    }

    public Date getCreated() {
        return created;
    }

    public Integer getMsVersion() {
        return msVersion;
    }

    public void setMsVersion(final Integer msVersion) {
        this.msVersion = msVersion;
    }

    /**
     * Goes through the private firePropertyChange, so the event is sent only if the change support
     * already exists; setName and similar setters create it instead.
     */
    public void setCreated(final Date created) {
        final Date oldCreated = this.created;
        this.created = created;
        firePropertyChange("created", oldCreated, created);
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(final Date modified) {
        final Date oldModified = this.modified;
        this.modified = modified;
        firePropertyChange("modified", oldModified, modified);
    }

    public String getName() {
        return name;
    }

    /**
     * PropertyChangeSupport sends no event when the old and new values are equal and non-null, so
     * setting the same name twice notifies listeners only once.
     */
    public void setName(final String name) {
        PropertyChangeSupport pcs = getPcs();
        String oldName = this.name;
        this.name = name;
        pcs.firePropertyChange("name", oldName, name);
    }

    public String getAwsRegionName() {
        return awsRegionName;
    }

    public void setAwsRegionName(final String awsRegionName) {
        PropertyChangeSupport pcs = getPcs();
        String oldAwsRegionName = this.awsRegionName;
        this.awsRegionName = awsRegionName;
        pcs.firePropertyChange("awsRegionName", oldAwsRegionName, awsRegionName);
    }

    public String getAwsAccessKey() {
        return awsAccessKey;
    }

    /**
     * Surrounding whitespace is trimmed before storing, so " abc " is kept as "abc"; null stays
     * null. The event carries the trimmed value.
     */
    public void setAwsAccessKey(final String awsAccessKey) {
        String newAccessKey = awsAccessKey == null ? null : awsAccessKey.trim();
        PropertyChangeSupport pcs = getPcs();
        String oldAwsAccessKey = this.awsAccessKey;
        this.awsAccessKey = newAccessKey;
        pcs.firePropertyChange("awsAccessKey", oldAwsAccessKey, newAccessKey);
    }

    public String getAwsSecretKey() {
        return awsSecretKey;
    }

    /**
     * Same trimming and null handling as setAwsAccessKey.
     */
    public void setAwsSecretKey(final String awsSecretKey) {
        String newSecretKey = awsSecretKey == null ? null : awsSecretKey.trim();
        PropertyChangeSupport pcs = getPcs();
        String oldAwsSecretKey = this.awsSecretKey;
        this.awsSecretKey = newSecretKey;
        pcs.firePropertyChange("awsSecretKey", oldAwsSecretKey, newSecretKey);
    }

    public boolean isCloudWatchNotifications() {
        return cloudWatchNotifications;
    }

    public void setCloudWatchNotifications(final boolean cloudWatchNotifications) {
        PropertyChangeSupport pcs = getPcs();
        boolean oldCloudWatchNotifications = this.cloudWatchNotifications;
        this.cloudWatchNotifications = cloudWatchNotifications;
        pcs.firePropertyChange("cloudWatchNotifications", oldCloudWatchNotifications, cloudWatchNotifications);
    }

    public Set<String> getCloudWatchMetrics() {
        return cloudWatchMetrics;
    }

    /**
     * The given set is stored as is, not copied, so later changes made by the caller show up in
     * this config.
     */
    public void setCloudWatchMetrics(final Set<String> cloudWatchMetrics) {
        PropertyChangeSupport pcs = getPcs();
        Set oldCloudWatchMetrics = this.cloudWatchMetrics;
        this.cloudWatchMetrics = cloudWatchMetrics;
        pcs.firePropertyChange("cloudWatchMetrics", oldCloudWatchMetrics, cloudWatchMetrics);
    }

    public String getSnsErrorTopic() {
        return snsErrorTopic;
    }

    public void setSnsErrorTopic(final String snsErrorTopic) {
        PropertyChangeSupport pcs = getPcs();
        String oldSnsErrorTopic = this.snsErrorTopic;
        this.snsErrorTopic = snsErrorTopic;
        pcs.firePropertyChange("snsErrorTopic", oldSnsErrorTopic, snsErrorTopic);
    }

    /**
     * The result depends on the state of the two keys. When both keys are empty, as judged by
     * StringUtils.isEmpty, the method rejects enabled CloudWatch notifications and a non-empty SNS
     * topic. When at least one key is set, it requires both keys and a region. The first failing
     * rule throws a FeedbackException, and the method returns normally when no rule fails.
     */
    public void validateAWSSettings() throws FeedbackException {
        /**
         * Requirements are
         *  1. Must set both AWS access and secret key, or neither
         *  2. If cloudWatchNotifications is true, AWS access and secret key must be set
         *  3. If snsErrorTopic is not empty, AWS access and secret key must be set
         */
        boolean isAwsUnset = StringUtils.isEmpty(awsAccessKey) && StringUtils.isEmpty(awsSecretKey);
        if (isAwsUnset) {
            if (!StringUtils.isEmpty(awsAccessKey)) {
                throw new FeedbackException("You cannot set just the AWS access key; either set it to empty or also set the AWS secret key");
            }
            if (!StringUtils.isEmpty(awsSecretKey)) {
                throw new FeedbackException("You cannot set just the AWS secret key; either set it to empty or also set the AWS secret key");
            }
            if (isCloudWatchNotifications()) {
                throw new FeedbackException("You cannot enable CloudWatch notifications without also setting the AWS access and secret keys");
            }
            if (!StringUtils.isEmpty(getSnsErrorTopic())) {
                throw new FeedbackException("You cannot set the SNS error topic without also setting the AWS access and secret keys");
            }
        }
        else {
            if (StringUtils.isEmpty(awsAccessKey)) {
                throw new FeedbackException("You cannot set just the AWS secret key; either set it to empty or also set the AWS secret key");
            }
            if (StringUtils.isEmpty(awsSecretKey)) {
                throw new FeedbackException("You cannot set just the AWS access key; either set it to empty or also set the AWS secret key");
            }
            if (StringUtils.isEmpty(awsRegionName)) {
                throw new FeedbackException("An AWS region is required in order to send notifications.");
            }
        }


    }

    /**
     * Data read without an id gets a new random one on first access. That id is kept only in
     * memory until the config is saved again, so until then a reload would produce a different id.
     */
    public UUID getId() {
        // Older configs might not have an id; add one if there is none.
        if (id == null) {
            log.log(Level.WARNING, "Creating non-null id for " + this + ", be sure to save your changes to persist the id");
            id = UUID.randomUUID();
        }
        return id;
    }

    public void setId(final UUID id) {
        final UUID oldId = this.id;
        this.id = id;
        firePropertyChange("id", oldId, id);
    }

    public int getVersion() {
        return version;
    }

    /**
     * An unmodifiable live view: it shows later additions and removals, but changes must go
     * through addTablesToSync or removeAllTablesToSync.
     */
    public List<TableConfig> getHubTables() {
        return Collections.unmodifiableList(hubTables);
    }

    public List<TableConfig> getSpokeTables() {
        return Collections.unmodifiableList(spokeTables);
    }

    public DatabaseProperties getHubDatabaseProperties() {
        return hubDatabaseProperties;
    }

    /**
     * No change event is fired for this property.
     */
    public void setHubDatabaseProperties(@Nullable final DatabaseProperties hubDatabaseProperties) {
        // FIXME: notify
        this.hubDatabaseProperties = hubDatabaseProperties;
    }

    /**
     * Returns the first spoke properties.
     *
     * @return the first database in the spoke array
     */
    @JsonIgnore
    public DatabaseProperties getFirstSpokeProperties() {
        // Returns null rather than throwing when no spoke has been added; every isFileMaker... and
        // isServerToServer check builds on this null.
        return spokesDatabaseProperties.isEmpty() ? null : spokesDatabaseProperties.get(0);
    }

    @NotNull
    public List<DatabaseProperties> getSpokesDatabaseProperties() {
        return Collections.unmodifiableList(spokesDatabaseProperties);
    }

    /**
     * Appends to whatever list is currently held; after setSpokesDatabaseProperties, that is the
     * caller's own list object. No change event is fired.
     */
    public void addSpokeDatabaseProperties(final DatabaseProperties spokeProperties) {
        // FIXME: notify
        spokesDatabaseProperties.add(spokeProperties);
    }

    /**
     * The list is stored without copying, and an empty list throws an IllegalArgumentException
     * before anything changes.
     */
    public void setSpokesDatabaseProperties(@NotNull final List<DatabaseProperties> spokesDatabaseProperties) {
        // FIXME: notify
        if (spokesDatabaseProperties.isEmpty())
            throw new IllegalArgumentException("spoke databases list must contain at least one item");
        this.spokesDatabaseProperties = spokesDatabaseProperties;
    }

    public String getSyncServerInternalAddress() {
        return syncServerInternalAddress;
    }

    /**
     * Fires the event for the internal address, then, while the addresses are not marked
     * different, sets the external address to the same value, which fires a second event for
     * "syncServerExternalAddress".
     */
    public void setSyncServerInternalAddress(final String syncServerInternalAddress) {
        PropertyChangeSupport pcs = getPcs();
        String oldSyncServerInternalAddress = this.syncServerInternalAddress;
        this.syncServerInternalAddress = syncServerInternalAddress;
        pcs.firePropertyChange("syncServerInternalAddress", oldSyncServerInternalAddress, syncServerInternalAddress);
        if (!externalAddressesDifferent) {
            setSyncServerExternalAddress(getSyncServerInternalAddress());
        }
    }

    public String getSyncServerExternalAddress() {
        return syncServerExternalAddress;
    }

    public void setSyncServerExternalAddress(final String syncServerExternalAddress) {
        PropertyChangeSupport pcs = getPcs();
        String oldSyncServerExternalAddress = this.syncServerExternalAddress;
        this.syncServerExternalAddress = syncServerExternalAddress;
        pcs.firePropertyChange("syncServerExternalAddress", oldSyncServerExternalAddress, syncServerExternalAddress);
    }

    public boolean isExternalAddressesDifferent() {
        return externalAddressesDifferent;
    }

    /**
     * No event is fired for the flag itself. Switching it to false overwrites the external address
     * with the internal one at once, while switching it to true leaves the current external
     * address in place.
     */
    public void setExternalAddressesDifferent(final boolean externalAddressesDifferent) {
        this.externalAddressesDifferent = externalAddressesDifferent;
        if (!externalAddressesDifferent) {
            setSyncServerExternalAddress(getSyncServerInternalAddress());
        }
    }

    public boolean isUseHubCredentials() {
        return useHubCredentials;
    }

    public void setUseHubCredentials(final boolean useHubCredentials) {
        PropertyChangeSupport pcs = getPcs();
        boolean oldUseHubCredentials = this.useHubCredentials;
        this.useHubCredentials = useHubCredentials;
        pcs.firePropertyChange("useHubCredentials", oldUseHubCredentials, useHubCredentials);
    }

    public boolean isSchemaMapped() {
        return schemaMapped;
    }

    /**
     * True only for a FileMaker Server V6 hub and a FileMakerPropertiesV6 first spoke when the
     * schema is not mapped; getDatabaseDownloadProperties uses it to decide which side's server to
     * download from.
     */
    public boolean isFileMakerSpokeDuplicateOfHub() {
        return isFileMakerHub() && isFileMakerSpoke() && !schemaMapped;
    }

    public void setSchemaMapped(final boolean schemaMapped) {
        PropertyChangeSupport pcs = getPcs();
        boolean oldSchemaMapped = this.schemaMapped;
        this.schemaMapped = schemaMapped;
        pcs.firePropertyChange("schemaMapped", oldSchemaMapped, schemaMapped);
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    /**
     * No change event is fired for this property or for adminEmailLevel.
     */
    public void setAdminEmail(@Nullable final String adminEmail) {
        this.adminEmail = adminEmail;
    }

    public Level getAdminEmailLevel() {
        return adminEmailLevel;
    }

    public void setAdminEmailLevel(final Level adminEmailLevel) {
        this.adminEmailLevel = adminEmailLevel;
    }

    /**
     * Given a table on one side of the config, returns the name of the table on
     * the other side of the config.
     *
     * @param table  name of the table to find partner table for
     * @param isHub whether the table is a hub table
     * @return name of the table on the other side of the hub/spoke config
     */
    public String getGroupNameForTable(final String table, final boolean isHub) {
        if (isHub) {
            return table;
        }
        int n = 0;
        for (TableConfig eachTable : spokeTables) {
            if (table.equals(eachTable.getTableName())) {
                return hubTables.get(n).getTableName();
            }
            n++;
        }

        throw new IllegalArgumentException("No table named " + table + " was found in the spoke database");
    }

    /**
     * Unlike getPcs, this never creates the change support, so the setters that use it are silent
     * on an object whose support is null.
     */
    private void firePropertyChange(final String name, final Object oldValue, final Object newValue) {
        if (pcs == null) {
            return;
        }
        pcs.firePropertyChange(name, oldValue, newValue);
    }

    private void readObject(java.io.ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Java deserialization runs no constructor, so the transient change support has to be
        // recreated here after the fields are read.
        in.defaultReadObject();
        _afterDeserialize();
    }

    /**
     * Returns pretty-printed JSON. A null msVersion is first set back to 6, which changes this
     * object as a side effect.
     */
    public String toJSON() {
        try (StringWriter stringWriter = new StringWriter()) {
            if (msVersion == null) {
                msVersion = 6;
            }
            jsonConfigMapper.writerWithDefaultPrettyPrinter().writeValue(stringWriter, this);
            String result = stringWriter.toString();
            try {
                // Round-trip check: the JSON just written is read back, and equals compares only
                // the fields it lists. A mismatch or a read error is only logged, and the JSON is
                // returned either way.
                MirrorConfig clone = jsonConfigMapper.readValue(result, MirrorConfig.class);
                if (!equals(clone)) {
                    log.warning("Writing and reading JSON resulted in a non-equal result for config " + getName());
                }
            }
            catch (IOException e) {
                log.log(Level.SEVERE, "Error converting MirrorConfig (" + this + ") to JSON: " + result, e);
            }
            return result;
        }
        catch (IOException e) {
            // Only errors from the write itself or from closing the writer reach the caller,
            // wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Jackson builds the object through the no-arg constructor, so defaults from the constructor
     * and field initializers remain wherever the JSON has no value. IOException is wrapped;
     * RuntimeExceptions from the custom deserializers pass through unchanged.
     */
    public static MirrorConfig fromJSON(final Reader json) {
        try {
            return jsonConfigMapper.readValue(json, MirrorConfig.class);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void _afterDeserialize() {
        pcs = new PropertyChangeSupport(this);
    }

    /**
     * Appending both tables in one call keeps index i of the hub list paired with index i of the
     * spoke list. For an unmapped FileMaker-to-FileMaker config, the two names must match ignoring
     * case, for example "Orders" with "orders"; otherwise nothing is added and an
     * IllegalStateException is thrown.
     */
    public void addTablesToSync(@NotNull final TableConfig hubTable, @NotNull final TableConfig spokeTable) {
        if (isFileMakerHub() && isFileMakerSpoke() && !isSchemaMapped() && !hubTable.getTableName().equalsIgnoreCase(spokeTable.getTableName())) {
            throw new IllegalStateException("Adding tables to configuration " + name + "; hubTable name '"
                    + hubTable.getTableName() + "' does not match spoke table name '" + spokeTable + "'");
        }
        hubTables.add(hubTable);
        spokeTables.add(spokeTable);
    }

    public void removeAllTablesToSync() {
        hubTables.clear();
        spokeTables.clear();
    }

    @Override
    public String toString() {
        return "MirrorConfig{" +
                "id=" + id +
                ", name='" + getName() + '\'' +
                '}';
    }

    /**
     * Only a hub of type SqlProperties gets the new credentials; for any other hub type the result
     * is the same shallow clone as clone() returns.
     */
    public MirrorConfig cloneWithHubCredentials(final String username, final String password) {
        final MirrorConfig result = clone();
        // FIXME: fix this for non-SQL properties
        if (result.hubDatabaseProperties instanceof SqlProperties) {
            result.hubDatabaseProperties = ((SqlProperties) result.hubDatabaseProperties).cloneWith(username, password);
        }
        return result;
    }

    /**
     * Returns a shallow clone of this config.
     *
     * @return a shallow clone of this config
     */
    @Override
    public final MirrorConfig clone() {
        // A shallow copy: the clone shares the table lists, the spoke list, the UUID collections
        // and the change support (with its listeners) with the original, so changes through one
        // show in the other.
        try {
            return (MirrorConfig) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a {@link #clone()} of this config, except that the deeper {@link DatabaseProperties}, {@link TableConfig}, {@link ColumnInfo} and {@link ForeignKeyInfo} objects have also been duplicated.
     *
     * @return a deep clone of this config
     */
    public final MirrorConfig deepClone() {
        // Uses SerializeUtils.deepCopy for the copy; duplicate builds on this method.
        return SerializeUtils.deepCopy(this);
    }

    /**
     * Returns the data columns of the specified table in sync order: key columns first, binary and auto-enter columns last,
     * otherwise sorted by name.
     *
     * @param whichTable table to return the columns of (may be on hub or spoke side of config)
     * @return the data columns of {@code whichTable} in sync order
     */
    public ArrayList<ColumnInfo> getDataColumnsInSyncOrder(final TableConfig whichTable) {
        // The hub table is always the one that decides the order, so the hub and spoke results for
        // a pair of tables list their columns at the same positions.
        TableConfig hubTable;
        TableConfig spokeTable = null;
        final boolean hub = isHub(whichTable);
        if (hub) {
            hubTable = whichTable;
        }
        else {
            spokeTable = whichTable;
            // A spoke table finds its hub partner by the same index. A table in neither list makes
            // indexOf return -1, and get(-1) then throws an IndexOutOfBoundsException.
            hubTable = hubTables.get(spokeTables.indexOf(whichTable));
            if (hubTable.getDataColumnsCount() != spokeTable.getDataColumnsCount()) {
                throw new IllegalStateException("Hub table " + hubTable.getTableName() + " column count does not match spoke table " + spokeTable.getTableName()
                        + " column count. Hub columns: " + hubTable.getDataColumns() + "; spoke columns: " + spokeTable.getDataColumns());
            }
        }
        // Columns are paired by position, so hub column i and spoke column i travel together
        // through the sort.
        final ArrayList<ColumnInfo[]> columnPairs = new ArrayList<>(hubTable.getDataColumns().size());
        final Iterator<ColumnInfo> hubIt = hubTable.getDataColumns().iterator();
        Iterator<ColumnInfo> spokeIt = null;
        if (spokeTable != null) {
            spokeIt = spokeTable.getDataColumns().iterator();
        }
        while (hubIt.hasNext()) {
            final ColumnInfo[] columnPair = new ColumnInfo[2];
            columnPairs.add(columnPair);
            columnPair[0] = hubIt.next();
            if (columnPair[0] == null) {
                throw new IllegalStateException("Hub table " + hubTable.getTableName() + " contains null data columns, cannot sync.");
            }
            if (spokeIt != null) {
                columnPair[1] = spokeIt.next();
                if (columnPair[1] == null) {
                    throw new IllegalStateException("Spoke table " + spokeTable.getTableName() + " contains null data columns, cannot sync.");
                }
            }
        }

        // Key columns are the from-columns of the hub table's foreign keys plus its primary keys;
        // only hub-side names are checked.
        final Set<String> keyNames = new HashSet<>(hubTable.getForeignKeys().size());
        for (ForeignKeyInfo foreignKeyInfo : hubTable.getForeignKeys()) {
            keyNames.add(foreignKeyInfo.getFromColumn());
        }

        for (ColumnInfo pk : hubTable.getPrimaryKeys()) {
            keyNames.add(pk.getName());
        }

        // Sort rules, applied in turn: key columns first, then non-binary before binary, then
        // columns without auto-enter before those with it (None and Unknown count as without),
        // then name ignoring case. For example, hub columns photo (binary), name, id (primary key)
        // and created (auto-enter) come out as id, name, created, photo. List.sort is stable, so
        // ties keep their original order.
        columnPairs.sort((o1, o2) -> {
            final boolean isKey1 = keyNames.contains(o1[0].getName());
            final boolean isKey2 = keyNames.contains(o2[0].getName());
            if (isKey1 && !isKey2) {
                return -1;
            }
            else if (isKey2 && !isKey1) {
                return 1;
            }
            if (o1[0].isBinary() && !o2[0].isBinary()) {
                return 1;
            }
            else if (!o1[0].isBinary() && o2[0].isBinary()) {
                return -1;
            }

            final boolean isAutoEnter1 = o1[0].getAutoEnter() != AutoEnter.None && o1[0].getAutoEnter() != AutoEnter.Unknown;
            final boolean isAutoEnter2 = o2[0].getAutoEnter() != AutoEnter.None && o2[0].getAutoEnter() != AutoEnter.Unknown;
            if (isAutoEnter1 && !isAutoEnter2) {
                return 1;
            }
            else if (!isAutoEnter1 && isAutoEnter2) {
                return -1;
            }
            return o1[0].getName().compareToIgnoreCase(o2[0].getName());
        });

        final ArrayList<ColumnInfo> result = new ArrayList<>(columnPairs.size());
        for (ColumnInfo[] pair : columnPairs) {
            // Compared by identity, so only the exact hub instance asked for gets the hub column
            // of each pair; any other table gets the spoke column.
            if (whichTable == hubTable) {
                result.add(pair[0]);
            }
            else {
                result.add(pair[1]);
            }
        }

        return result;
    }

    /**
     * Returns the {@link SyncDirection} for the spoke side of the specified {@link TableConfig} object.
     *
     * @param whichTable the table to check
     * @param isHub      whether the {@code tableConfig} is from the hub side (meaning that the {@link SyncDirection} must be reversed)
     * @return the {@link SyncDirection} for the spoke side of the specified {@link TableConfig} object.
     */
    public SyncDirection getSyncDirectionAdjusted(final TableConfig whichTable, final boolean isHub) {
        // The stored direction is read as the spoke side's view, so for a hub table it is flipped
        // with inverseDirection.
        final SyncDirection syncDirection = whichTable.getSyncDirection();
        return isHub ? syncDirection.inverseDirection() : syncDirection;
    }

    /**
     * Adds a registration that a download URL has been generated.
     *
     * @param uuid            issued UUID
     * @param clone           if true, the download URL is the clone-download. If false, it is the full
     *                        download. If null, it is the auto update URL.
     * @param syncOnServer    whether this is for server initial sync.
     */
    public void setDownloadData(@Nullable final String uuid, @Nullable final Boolean clone, final Boolean syncOnServer) {
        // The UUID goes into one of five lists. If clone or syncOnServer is null, it goes to the
        // auto-update list. Otherwise clone=true goes to the clone list and false to the full
        // list, and syncOnServer=true picks the initial-sync variant over the download variant. A
        // null uuid is stored like any other value.
        if (clone == null || syncOnServer == null) {
            autoupdateUUIDs.add(uuid);
        }
        else if (clone) {
            if (syncOnServer) {
                // Called first so that a null field left by older data is replaced with an empty
                // list before the add.
                getCloneInitialSyncUUIDs();
                this.cloneInitialSyncUUIDs.add(uuid);
            }
            else {
                cloneDownloadUUIDs.add(uuid);
            }

        }
        else {
            if (syncOnServer) {
                getFullInitialSyncUUIDs();
                this.fullInitialSyncUUIDs.add(uuid);
            }
            else {
                fullDownloadUUIDs.add(uuid);
            }
        }
    }

    /**
     * Revokes all currently registered download URLs. They will no longer be available for downloading.
     */
    public void revokeAllDownloadURLs() {
        // Clears the full and clone download lists, the two initial-sync lists and the auto-update
        // list. Trigger UUIDs and server initial-sync entries are kept.
        log.info("Revoking download URLs for config " + this);
        fullDownloadUUIDs.clear();
        cloneDownloadUUIDs.clear();
        getFullInitialSyncUUIDs();
        fullInitialSyncUUIDs.clear();
        getCloneInitialSyncUUIDs();
        cloneInitialSyncUUIDs.clear();
        autoupdateUUIDs.clear();
    }

    public Collection<String> getFullDownloadUUIDs() {
        return Collections.unmodifiableCollection(fullDownloadUUIDs);
    }

    public Collection<String> getTriggerUUIDs() {
        return Collections.unmodifiableCollection(triggerUUIDs);
    }

    /**
     * Registers a trigger UUID.
     *
     * @param newTriggerUUID The UUID to record
     */
    public void addTriggerUUID(final String newTriggerUUID) {
        getTriggerUUIDs();
        // The collection is a list, so a UUID that is already there is added again.
        this.triggerUUIDs.add(newTriggerUUID);
    }

    public Collection<String> getCloneDownloadUUIDs() {
        return Collections.unmodifiableCollection(cloneDownloadUUIDs);
    }

    public Collection<String> getFullInitialSyncUUIDs() {
        // Replaces a null with an empty list, so the returned view is never null.
        if (fullInitialSyncUUIDs == null) { // in case the object deserialized came from before this field was added
            fullInitialSyncUUIDs = new ArrayList<>();
        }
        return Collections.unmodifiableCollection(fullInitialSyncUUIDs);
    }

    public Collection<String> getCloneInitialSyncUUIDs() {
        if (cloneInitialSyncUUIDs == null) { // in case the object deserialized came from before this field was added
            cloneInitialSyncUUIDs = new ArrayList<>();
        }
        return Collections.unmodifiableCollection(cloneInitialSyncUUIDs);
    }

    public Collection<String> getAutoupdateUUIDs() {
        return Collections.unmodifiableCollection(autoupdateUUIDs);
    }

    /**
     * A UUID counts as available if it is in any of the five download lists, with the two
     * initial-sync lists guarded for null. Trigger UUIDs do not count.
     */
    boolean isDownloadAvailable(final String uuid) {
        return fullDownloadUUIDs.contains(uuid) || cloneDownloadUUIDs.contains(uuid) ||
                (fullInitialSyncUUIDs != null && fullInitialSyncUUIDs.contains(uuid)) ||
                (cloneInitialSyncUUIDs != null && cloneInitialSyncUUIDs.contains(uuid)) || autoupdateUUIDs.contains(uuid);
    }

    /**
     * Returns the user that is allowed to download packages from the config.
     *
     * @return the user that is allowed to download packages from the config.
     */
    public String getDownloadUsername() {
        return downloadUsername;
    }

    public void setDownloadUsername(final String downloadUsername) {
        this.downloadUsername = downloadUsername;
    }

    /**
     * Sets the password of the user that is allowed to download packages from the config. The password is stored encrypted.
     *
     * @param password the password of the user that is allowed to download packages from the config.
     */
    public void setDownloadPassword(final String password) {
        // Encrypts with SqlProperties.DesSupport under a DES key built from a fixed char array on
        // every call, so only the encrypted text is stored. getEncryptedDownloadPassword returns
        // that text unchanged.
        final SqlProperties.DesSupport des = new SqlProperties.DesSupport(new SecretKeySpec(new String(new char[]{'P', 'L', 'A', 'C', 'E', 'H', 'L', 'D'}).getBytes(), "DES"));
        downloadPassword = des.encrypt(password);
    }

    public String getEncryptedDownloadPassword() {
        return downloadPassword;
    }

    /**
     * Returns whether database values should be interpreted using more than one time zone offset during sync.
     *
     * @return whether more than one time zone is in use, or null if not set.
     */
    @Nullable
    public Boolean getMultipleTimeZones() {
        return multipleTimeZones;
    }

    /**
     * Sets whether database values should be interpreted using more than one time zone offset during sync.
     *
     * @param multipleTimeZones whether more than one time zone is in use, or null if not set.
     */
    public void setMultipleTimeZones(@Nullable final Boolean multipleTimeZones) {
        this.multipleTimeZones = multipleTimeZones;
    }

    /**
     * Given the name of a hub-side {@link TableConfig}, returns the corresponding {@link TableConfig}.
     *
     * @param tableName the name of the hub-side {@link TableConfig}
     * @return the corresponding {@link TableConfig}.
     * @throws IllegalArgumentException iff there is no table with that name
     */
    @NotNull
    public TableConfig getHubTableWithName(@NotNull final String tableName) throws IllegalArgumentException {
        // Returns the first table whose name equals the argument exactly (case-sensitive); any
        // other name throws an IllegalArgumentException.
        for (TableConfig eachHubTable : hubTables) {
            if (tableName.equals(eachHubTable.getTableName())) {
                return eachHubTable;
            }
        }
        throw new IllegalArgumentException("Unknown hub table: " + tableName);
    }

    /**
     * Given the name of a spoke-side {@link TableConfig}, returns the corresponding {@link TableConfig}.
     *
     * @param tableName the name of the spoke-side {@link TableConfig}
     * @return the corresponding {@link TableConfig}.
     * @throws IllegalArgumentException iff there is no table with that name
     */
    @NotNull
    public TableConfig getSpokeTableWithName(final String tableName) throws IllegalArgumentException {
        // Same search as getHubTableWithName but over the spoke list.
        for (TableConfig eachSpokeTable : spokeTables) {
            if (tableName.equals(eachSpokeTable.getTableName())) {
                return eachSpokeTable;
            }
        }
        throw new IllegalArgumentException("Unknown spoke table: " + tableName);
    }

    public boolean isBrandNew() {
        return brandNew;
    }

    public void setBrandNew(final boolean brandNew) {
        this.brandNew = brandNew;
    }

    /**
     * With no spoke, the answer is false. Otherwise it is true for every spoke type except
     * FileMakerGo and FileMakerGoV6.
     */
    public boolean isServerToServer() {
        if (getFirstSpokeProperties() == null) {
            return false;
        }
        final IDatabaseType firstSpokeType = getFirstSpokeProperties().getType();
        return !((firstSpokeType instanceof FileMakerGo) || (firstSpokeType instanceof FileMakerGoV6));
    }

    /**
     * Returns <code>true</code> iff the specified table is on the hub side of the configuration. The return value will be <code>false</code> otherwise.
     *
     * @param tableConfig the {@link TableConfig} to test
     * @return <code>true</code> iff the specified table is on the hub side of the configuration. The return value will be <code>false</code> otherwise.
     */
    public boolean isHub(final TableConfig tableConfig) {
        // Membership uses TableConfig.equals through contains, not identity, while
        // getDataColumnsInSyncOrder later compares by identity.
        return hubTables.contains(tableConfig);
    }

    public Float getFmVersion() {
        return fmVersion;
    }

    public void setFmVersion(float fmVersion) {
        this.fmVersion = fmVersion;
    }

    public SyncType getSyncType() {
        return syncType;
    }

    public void setSyncType(SyncType syncType) {
        this.syncType = syncType;
    }

    /**
     * Returns whether both the hub and the first spoke are FileMaker databases and the schema is not mapped.
     *
     * @return whether the spoke is a duplicate of the hub.
     */
    public boolean isSpokeDuplicate() {
        // A mapped schema or a missing spoke means the spoke is not a duplicate. Otherwise the hub
        // must be FileMakerServer or FileMakerServerV6, and the first spoke a FileMaker Server or
        // Go type of either version. getHubDatabaseProperties is called without a null check, so
        // the hub must be set.
        if (isSchemaMapped()) {
            return false;
        }
        if (getFirstSpokeProperties() == null) {
            return false;
        }
        boolean hubIsFileMaker = getHubDatabaseProperties().getType() instanceof FileMakerServer || getHubDatabaseProperties().getType() instanceof FileMakerServerV6;
        final IDatabaseType firstSpokeType = getFirstSpokeProperties().getType();
        boolean spokeIsFileMaker = firstSpokeType instanceof FileMakerServer || firstSpokeType instanceof FileMakerGo ||
                firstSpokeType instanceof FileMakerServerV6 || firstSpokeType instanceof FileMakerGoV6;
        return hubIsFileMaker && spokeIsFileMaker;
    }

    public boolean isSeparateMobileFile() {
        if (getFirstSpokeProperties() == null) {
            return false;
        }
        IDatabaseType firstSpokeType = getFirstSpokeProperties().getType();
        // True only when the first spoke is one of the four FileMaker types and isSpokeDuplicate
        // is false, so a duplicate FileMaker spoke never counts as a separate file.
        boolean spokeIsFileMaker = (firstSpokeType instanceof FileMakerGo || firstSpokeType instanceof FileMakerServer) ||
                (firstSpokeType instanceof FileMakerGoV6 || firstSpokeType instanceof FileMakerServerV6);
        return spokeIsFileMaker && !isSpokeDuplicate();
    }

    /**
     * The copy gets the current time as created, a new random id and the given name, and all its
     * issued download, initial-sync, auto-update and trigger UUIDs are cleared. The original
     * config is not changed.
     */
    public MirrorConfig duplicate(final String newName) {
        final MirrorConfig newConfig = deepClone();
        newConfig.setCreated(new Date());
        newConfig.setId(UUID.randomUUID());
        newConfig.setName(newName);
        newConfig.autoupdateUUIDs.clear();
        newConfig.cloneDownloadUUIDs.clear();
        // Called before clear so that a null left by older data is replaced first.
        newConfig.getCloneInitialSyncUUIDs();
        newConfig.cloneInitialSyncUUIDs.clear();
        newConfig.fullDownloadUUIDs.clear();
        newConfig.getFullInitialSyncUUIDs();
        newConfig.fullInitialSyncUUIDs.clear();
        newConfig.triggerUUIDs.clear();
        return newConfig;
    }

    /**
     * Returns true if FileMaker layouts should be scanned to detect layouts.
     *
     * @return a boolean value indicating whether to scan FileMaker layouts
     */
    public boolean isDetectLayouts() {
        return detectLayouts;
    }

    public void setDetectLayouts(final boolean detectLayouts) {
        PropertyChangeSupport pcs = getPcs();
        boolean oldDetectLayouts = this.detectLayouts;
        this.detectLayouts = detectLayouts;
        pcs.firePropertyChange("detectLayouts", oldDetectLayouts, detectLayouts);
    }

    public String getLayoutScanPrefix() {
        return layoutScanPrefix;
    }

    public void setLayoutScanPrefix(final String layoutScanPrefix) {
        PropertyChangeSupport pcs = getPcs();
        String oldLayoutScanPrefix = this.layoutScanPrefix;
        this.layoutScanPrefix = layoutScanPrefix;
        pcs.firePropertyChange("layoutScanPrefix", oldLayoutScanPrefix, layoutScanPrefix);
    }

    public boolean isExpressSetupEligible() {
        // Express setup is offered only when the schema is not mapped and msVersion is set.
        return !schemaMapped && getMsVersion() != null;
    }

    /**
     * Returns <code>true</code> if <em>Express Setup</em> should be used for schema mapping.
     *
     * @return <code>true</code> if <em>Express Setup</em> should be used for schema mapping
     */
    public boolean isExpressSetup() {
        return expressSetup;
    }

    public void setExpressSetup(final boolean expressSetup) {
        PropertyChangeSupport pcs = getPcs();
        boolean oldExpressSetup = this.expressSetup;
        this.expressSetup = expressSetup;
        pcs.firePropertyChange("expressSetup", oldExpressSetup, expressSetup);
    }


    public LocalTime getServerCopyStart() {
        return serverCopyStart;
    }

    public void setServerCopyStart(final LocalTime serverCopyStart) {
        PropertyChangeSupport pcs = getPcs();
        LocalTime oldServerCopyStart = this.serverCopyStart;
        this.serverCopyStart = serverCopyStart;
        pcs.firePropertyChange("serverCopyStart", oldServerCopyStart, serverCopyStart);
    }

    public LocalTime getServerCopyEnd() {
        return serverCopyEnd;
    }

    public void setServerCopyEnd(final LocalTime serverCopyEnd) {
        PropertyChangeSupport pcs = getPcs();
        LocalTime oldServerCopyEnd = this.serverCopyEnd;
        this.serverCopyEnd = serverCopyEnd;
        pcs.firePropertyChange("serverCopyEnd", oldServerCopyEnd, serverCopyEnd);
    }

    public boolean isServerCopyAnytime() {
        return serverCopyAnytime;
    }

    public void setServerCopyAnytime(final boolean serverCopyAnytime) {
        PropertyChangeSupport pcs = getPcs();
        boolean oldServerCopyAnytime = this.serverCopyAnytime;
        this.serverCopyAnytime = serverCopyAnytime;
        pcs.firePropertyChange("serverCopyAnytime", oldServerCopyAnytime, serverCopyAnytime);
    }

    public boolean isFileMakerServerToFileMakerServer() {
        // Both the hub and the first spoke must be FMServerPropertiesV6; a missing spoke gives
        // false.
        return hubDatabaseProperties instanceof FMServerPropertiesV6 && getFirstSpokeProperties() instanceof FMServerPropertiesV6;
    }

    /**
     * Returns the additional databases that will be included in the download.
     *
     * @return the list of database file names to be included in the download, or null if none were set.
     */
    @Nullable
    public Collection<String> getAdditionalDatabases() {
        return additionalDatabases;
    }

    public void setAdditionalDatabases(final Collection<String> additionalDatabases) {
        PropertyChangeSupport pcs = getPcs();
        Collection oldAdditionalDatabases = this.additionalDatabases;
        this.additionalDatabases = additionalDatabases;
        pcs.firePropertyChange("additionalDatabases", oldAdditionalDatabases, additionalDatabases);
    }

    @JsonIgnore
    public Collection<String> getSpokeDownloadDatabaseNames() {
        // The result is the download database first, followed by the additional databases in their
        // own order. For a download database "Main" and additional ["Extra"], it is ["Main",
        // "Extra"].
        final Collection<String> additionalDatabasesNoNull = additionalDatabases == null ? Collections.<String>emptyList() : additionalDatabases;
        final ArrayList<String> result = new ArrayList<>(1 + additionalDatabasesNoNull.size());
        // Throws a NoSuchElementException when getDatabaseDownloadProperties is empty, that is,
        // when the spoke is neither a duplicate of a FileMaker hub nor a FileMakerPropertiesV6.
        FMServerPropertiesV6 downloadProperties = getDatabaseDownloadProperties().orElseThrow();
        // Both branches read getDatabase from the same object that getDatabaseDownloadProperties
        // returned.
        if (downloadProperties == getHubDatabaseProperties()) {
            result.add(((FMServerPropertiesV6) getHubDatabaseProperties()).getDatabase());
        }
        else {
            result.add(downloadProperties.getDatabase());
        }
        result.addAll(additionalDatabasesNoNull);
        return result;
    }

    public boolean isFileMakerHub() {
        return hubDatabaseProperties instanceof FMServerPropertiesV6;
    }

    public boolean isFileMakerSpoke() {
        return getFirstSpokeProperties() instanceof FileMakerPropertiesV6;
    }

    public boolean isFileMakerClient() {
        return getFirstSpokeProperties() instanceof FileMakerGoPropertiesV6;
    }

    @JsonIgnore
    public Optional<FMServerPropertiesV6> getDatabaseDownloadProperties() {
        // A spoke that duplicates a FileMaker hub downloads from the hub's own server properties;
        // otherwise a FileMaker spoke supplies its server properties, and other spokes give an
        // empty Optional.
        if (isFileMakerSpokeDuplicateOfHub()) {
            return Optional.of((FMServerPropertiesV6) getHubDatabaseProperties());
        }
        else {
            if (getFirstSpokeProperties() instanceof FileMakerPropertiesV6) {
                return Optional.of(((FileMakerPropertiesV6) getFirstSpokeProperties()).getServerProperties());
            }
            return Optional.empty();
        }
    }

    public URL getSyncUrl(final String context, final boolean internal) {
        // The chosen address must be non-null, because endsWith is called on it directly.
        String syncAddress = internal ? getSyncServerInternalAddress() : getSyncServerExternalAddress();
        // The address is brought to end with context followed by a slash. With context "sync":
        // "server" becomes "server/sync/", "server/" becomes "server/sync/", "server/sync" becomes
        // "server/sync/", and "server/sync/" is kept unchanged.
        if (syncAddress.endsWith(context)) {
            syncAddress += "/";
        } else if (syncAddress.endsWith(context + "/")) {
            // good
        } else {
            if (syncAddress.endsWith("/")) {
                syncAddress += context + "/";
            } else {
                syncAddress += "/" + context + "/";
            }
        }
        boolean ssl = true;
        URL url = UrlUtil.convertToURL(syncAddress, ssl);
        try {
            // An https URL whose host UrlUtil.isRawAddress accepts is rebuilt as http with the
            // same host, port and file. If the rebuild fails, the https URL is logged and returned
            // as it was.
            if (url.getProtocol().equals("https") && UrlUtil.isRawAddress(url.getHost())) {
                url = new URL("http", url.getHost(), url.getPort(), url.getFile());
            }
        }
        catch (Exception e) {
            log.log(Level.WARNING, "Could not convert https URL '" + url + "' to http URL", e);
        }
        return url;
    }

    public void validate() throws FeedbackException {
        // Only an unmapped FileMaker-to-FileMaker config is checked; for every other combination
        // this method returns without checking anything.
        if (isFileMakerSpoke() && isFileMakerHub() && !isSchemaMapped()) {

            // The pairwise walk below calls spokeIterator.next once per hub table, so the two
            // lists must first have the same size.
            if (hubTables.size() != spokeTables.size()) {
                log.log(Level.WARNING, "Hub tables size: " + hubTables.size() + "\n" + hubTables + "\nSpoke tables size: " + spokeTables.size() + "\nSpoke tables: " + spokeTables);
                throw new FeedbackException("The hub database has " + hubTables.size() + ", but the spoke database has " + spokeTables.size() + ". These should be the same.");
            }
            final Iterator<TableConfig> hubIterator = hubTables.iterator();
            final Iterator<TableConfig> spokeIterator = spokeTables.iterator();
            while (hubIterator.hasNext()) {
                final TableConfig hubTable = hubIterator.next();
                final TableConfig spokeTable = spokeIterator.next();
                if (hubTable == null) {
                    log.warning("Hub tables: " + hubTables);
                    throw new FeedbackException("The list of hub tables has at least one empty value");
                }
                if (spokeTable == null) {
                    log.warning("Spoke tables: " + spokeTables);
                    throw new FeedbackException("The list of spoke tables has at least one empty value");
                }
                // Each side is validated against the other side's database type.
                // getFirstSpokeProperties is non-null here because isFileMakerSpoke was true.
                hubTable.validate(true, getFirstSpokeProperties().getType());
                spokeTable.validate(false, hubDatabaseProperties.getType());
                // Pairs must agree on table name ignoring case, which is the rule addTablesToSync
                // enforces for this kind of config.
                if (!hubTable.getTableName().equalsIgnoreCase(spokeTable.getTableName())) {
                    log.warning("Hub tables: " + hubTables + "\n" + spokeTables);
                    throw new FeedbackException("The hub and spoke tables in this configuration are somehow out of order with each other! Please contact support@vendor.example to report ths problem.");
                }
                if (hubTable.getDataColumnsCount() != spokeTable.getDataColumnsCount()) {
                    throw new FeedbackException("For table '" + hubTable.getTableName() + "', the hub has " + hubTable.getDataColumnsCount() + "; the spoke has "
                            + spokeTable.getDataColumnsCount() + ". These should always match.");

                }
                // Sets of from-column names of each side's foreign keys; names are removed from
                // them as matching columns are checked.
                final Set<String> hubFkNames = hubTable.getForeignKeys().stream()
                        .map(ForeignKeyInfo::getFromColumn)
                        .collect(Collectors.toSet());
                final Set<String> spokeFKNames =
                        spokeTable.getForeignKeys().stream()
                                .map(ForeignKeyInfo::getFromColumn)
                                .collect(Collectors.toSet());
                // Columns are paired by position; the equal counts checked just above keep
                // spokeColumnIterator.next from running out.
                final Iterator<ColumnInfo> hubColumnIterator = hubTable.getDataColumns().iterator();
                final Iterator<ColumnInfo> spokeColumnIterator = spokeTable.getDataColumns().iterator();
                while (hubColumnIterator.hasNext()) {
                    final ColumnInfo hubColumn = hubColumnIterator.next();
                    final ColumnInfo spokeColumn = spokeColumnIterator.next();

                    if (hubFkNames.remove(hubColumn.getName()) && !spokeFKNames.remove(spokeColumn.getName())) {
                        throw new FeedbackException("On the hub table '" + hubTable.getTableName() + "', column '" + hubColumn.getName() +
                                "' is configured as a foreign key, but spoke column '" + spokeColumn + "' is not. " +
                                "These must either both be configured as foreign keys, or neither should.");
                    }
                    if (!hubFkNames.remove(hubColumn.getName()) && spokeFKNames.remove(spokeColumn.getName())) {
                        throw new FeedbackException("On the hub, column '" + hubColumn.getName() +
                                "' is not configured as a foreign key, but spoke column '" + spokeColumn + "' is. " +
                                "These must either both be configured as foreign keys, or neither should.");
                    }

                }
                // Whatever names remain in either set after the walk belong to foreign keys whose
                // from-column is not among that table's data columns.
                if (!hubFkNames.isEmpty()) {
                    throw new FeedbackException("The hub table '" + hubTable.getTableName() + "' has foreign keys configured, but without any actual syncing columns matching up: " + hubFkNames);
                }
                if (!spokeFKNames.isEmpty()) {
                    throw new FeedbackException("The spoke table '" + spokeTable.getTableName() + "' has foreign keys configured, but without any actual syncing columns matching up: " + spokeFKNames);
                }
                // Only the number of primary keys is compared, not their names.
                if (hubTable.getPrimaryKeys().size() != spokeTable.getPrimaryKeys().size()) {
                    throw new FeedbackException("The hub table '" + hubTable.getTableName() + "' has " +
                            hubTable.getPrimaryKeys().size() + " configured, but the spoke table '" +
                            spokeTable.getTableName() + "' has " + spokeTable.getPrimaryKeys().size() + ". These should match.");
                }
            }
        }
    }

    /**
     * Given the {@link ForeignKeyInfo} from one side of the config, returns
     * a duplicate {@link ForeignKeyInfo} that is from the same field,
     * on the opposite table.
     *
     * @param sourceConfig            the {@link TableConfig} where the {@link ForeignKeyInfo} came from
     * @param destConfig              the {@link TableConfig} where the corresponding {@link ForeignKeyInfo} is to be returned from
     * @param foreignKeyInfo          the {@link ForeignKeyInfo} information on the source side of the config
     * @param isForeignKeyInfoFromHub  whether the {@link ForeignKeyInfo} came from the hub
     * @return the corresponding {@link ForeignKeyInfo} on the other side of the
     * configuration
     * @throws IllegalArgumentException if the foreign key has no target table, or the source foreign key did not match to any syncing field on {@code sourceConfig}
     */
    public ForeignKeyInfo translateForeignKeyInfo(final TableConfig sourceConfig, TableConfig destConfig, final ForeignKeyInfo foreignKeyInfo,
                                                  final boolean isForeignKeyInfoFromHub) throws IllegalArgumentException {
        // Throw a helpful exception message rather than a null pointer
        if (foreignKeyInfo.getToTable() == null) {
            // Checking this first gives a descriptive message where getHubTableWithName or
            // getSpokeTableWithName would otherwise be called with null.
            throw new IllegalArgumentException("toTable is null for foreign key: " + foreignKeyInfo + "; table config: " + sourceConfig + " / foreign keys: " + sourceConfig.getForeignKeys()
                    + "; isFromHub: " + isForeignKeyInfoFromHub + "; express setup: " + isExpressSetup());
        }
        // Source and destination columns are walked in step by position, so the source table needs
        // at least as many data columns as the destination, or it.next throws a
        // NoSuchElementException.
        final Iterator<ColumnInfo> it = sourceConfig.getDataColumns()
                .iterator();
        for (final ColumnInfo destColumn : destConfig.getDataColumns()) {
            final String sourceColumnName = it.next()
                    .getName();
            if (sourceColumnName.equals(foreignKeyInfo.getFromColumn())) {
                String parentTable;
                // The parent table is moved to the other side through the index pairing. For
                // example, with a hub foreign key parent_id pointing to "Orders" and the hub pair
                // (parent_id, ParentID), the result is a ForeignKeyInfo from ParentID to whichever
                // spoke table is paired with hub table "Orders".
                if (isForeignKeyInfoFromHub) {
                    parentTable = (lookupSpokeTableForHubTable(getHubTableWithName(foreignKeyInfo.getToTable())).getTableName());
                }
                else {
                    parentTable = (lookupHubTableForSpokeTable(getSpokeTableWithName(foreignKeyInfo.getToTable())).getTableName());
                }
                return new ForeignKeyInfo(destColumn.getName(), parentTable);
            }
        }
        log.log(Level.WARNING, "sourceconfig foreign keys: " + sourceConfig.getForeignKeys() + "\nsourceconfig data columns: " + sourceConfig.getDataColumns()
                + "\ndestconfig data columns: " + destConfig.getDataColumns());

        // Reached when no position matched. If the from-column still exists in the source, it lies
        // past the end of the destination's columns, which gets the more specific message.
        for (ColumnInfo columnInfo : sourceConfig.getDataColumns()) {
            if (columnInfo.getName().equals(foreignKeyInfo.getFromColumn())) {
                throw new IllegalArgumentException("The foreign key field " + foreignKeyInfo.getFromColumn() + " on the server does not have a corresponding field on the client.");
            }
        }
        throw new IllegalArgumentException("The foreign key field '" + foreignKeyInfo.getFromColumn() + "' in table '" + sourceConfig.getTableName() + "' on the server is not set to sync. Check to make sure that it is mapped between hub and spoke, and that it is writeable.");
    }

    /**
     * Walks both lists in step and matches by identity, returning the partner at the same index; a
     * table that is not in the list throws an IllegalStateException.
     */
    private TableConfig lookupSpokeTableForHubTable(final TableConfig whichHubTable) {
        final Iterator<TableConfig> it = spokeTables.iterator();
        for (TableConfig eachHubTable : hubTables) {
            final TableConfig eachSpokeTable = it.next();
            if (eachHubTable == whichHubTable) {
                return eachSpokeTable;
            }
        }
        throw new IllegalStateException("There is no hub table in this MirrorSync configuration for " + whichHubTable);
    }

    /**
     * Mirror of lookupSpokeTableForHubTable: finds the spoke table by identity and returns the hub
     * table at the same index.
     */
    private TableConfig lookupHubTableForSpokeTable(final TableConfig whichSpokeTable) {
        final Iterator<TableConfig> it = spokeTables.iterator();
        for (TableConfig eachHubTable : hubTables) {
            final TableConfig eachSpokeTable = it.next();
            if (eachSpokeTable == whichSpokeTable) {
                return eachHubTable;
            }
        }
        throw new IllegalStateException("There is no spoke table in this MirrorSync configuration for " + whichSpokeTable);
    }

    // equality-based interner
    private static class Interner<E> {
        /**
         * Lookup is a linear indexOf using equals, so intern returns the first stored element
         * equal to the argument, or stores and returns the argument itself.
         */
        List<E> list = new ArrayList<>();

        public E intern(final E object) {
            final int index = list.indexOf(object);
            if (index == -1) {
                list.add(object);
                return object;
            }
            else {
                return list.get(index);
            }
        }
    }

    /**
     * Longer than toString: also prints the dates, version, database properties and both table
     * lists.
     */
    public String toStringDetailed() {
        return "MirrorConfig{" +
                "created=" + created +
                ", modified=" + modified +
                ", name='" + getName() + '\'' +
                ", id='" + id + '\'' +
                ", version='" + version + '\'' +
                ", hubDatabaseProperties=" + hubDatabaseProperties +
                ", spokesDatabaseProperties=" + spokesDatabaseProperties +
                ", hubTables=" + hubTables +
                ", spokeTables=" + spokeTables +
                '}';
    }

    @Override
    public int compareTo(final MirrorConfig o) {
        // Orders by creation date only; created must be non-null on both sides, and two different
        // configs created at the same instant compare as 0.
        return created.compareTo(o.created);
    }

    /**
     * Creates the change support on first use. Because clone shares this field, a clone made after
     * creation notifies the same listeners.
     */
    private PropertyChangeSupport getPcs() {
        if (pcs == null) {
            pcs = new PropertyChangeSupport(this);
        }
        return pcs;
    }

    public void addPropertyChangeListener(
            PropertyChangeListener listener)
    {
        // Registering a listener also creates the change support, after which setCreated,
        // setModified and setId start firing too.
        getPcs().addPropertyChangeListener(listener);
    }

    /**
     * Add PropertyChangeListener for a specific property.
     *
     * @param propertyName  The name of the property to listen on.
     * @param listener  The PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(String propertyName,
                                          PropertyChangeListener listener) {
        getPcs().addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Remove a PropertyChangeListener.
     *
     * @param listener  The PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        getPcs().removePropertyChangeListener(listener);
    }

    /**
     * Remove PropertyChangeListener for a specific property.
     *
     * @param propertyName  The name of the property that was listened on.
     * @param listener  The PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(String propertyName,
                                             PropertyChangeListener listener) {
        getPcs().removePropertyChangeListener(propertyName, listener);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final MirrorConfig config = (MirrorConfig) o;
        // Compares a subset of state. modified, version, the UUID collections, the download
        // credentials, the schedule, the layout settings, msVersion and a few other flags are not
        // compared, so toJSON's round-trip check does not cover them.
        return externalAddressesDifferent == config.externalAddressesDifferent &&
                schemaMapped == config.schemaMapped &&
                useHubCredentials == config.useHubCredentials &&
                cloudWatchNotifications == config.cloudWatchNotifications &&
                Objects.equals(id, config.id) &&
                Objects.equals(created, config.created) &&
                Objects.equals(name, config.name) &&
                Objects.equals(hubDatabaseProperties, config.hubDatabaseProperties) &&
                Objects.equals(spokesDatabaseProperties, config.spokesDatabaseProperties) &&
                Objects.equals(hubTables, config.hubTables) &&
                Objects.equals(spokeTables, config.spokeTables) &&
                Objects.equals(syncServerInternalAddress, config.syncServerInternalAddress) &&
                Objects.equals(syncServerExternalAddress, config.syncServerExternalAddress) &&
                Objects.equals(fmVersion, config.fmVersion) &&
                Objects.equals(awsAccessKey, config.awsAccessKey) &&
                Objects.equals(awsSecretKey, config.awsSecretKey) &&
                Objects.equals(cloudWatchMetrics, config.cloudWatchMetrics) &&
                Objects.equals(snsErrorTopic, config.snsErrorTopic) &&
                Objects.equals(awsRegionName, config.awsRegionName) &&
                dbNames.equals(config.dbNames) &&
                Objects.equals(adminEmail, config.adminEmail) &&
                Objects.equals(adminEmailLevel, config.adminEmailLevel) &&
                syncType == config.syncType;
    }

    @Override
    public int hashCode() {
        // Every field hashed here is also compared in equals, so configs that are equal always get
        // equal hashes.
        return Objects.hash(id, created, name, hubDatabaseProperties, spokesDatabaseProperties,
                hubTables, spokeTables, syncServerInternalAddress, syncServerExternalAddress,
                externalAddressesDifferent, schemaMapped, useHubCredentials, fmVersion,
                true, awsAccessKey, awsSecretKey, cloudWatchNotifications, cloudWatchMetrics, snsErrorTopic, awsRegionName, dbNames, adminEmail, adminEmailLevel, syncType);
    }
}
