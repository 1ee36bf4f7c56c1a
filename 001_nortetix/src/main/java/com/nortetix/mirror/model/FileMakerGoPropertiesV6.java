/*
 * Holds FileMaker Pro/Go connection settings that wrap a full FMServerPropertiesV6 in serverFile
 * and add only an SSL flag. The server object carries the database details, and
 * getServerProperties sets its SSL warnings to ignored before each hand-out. Change events for ssl
 * go through a PropertyChangeSupport that is built on first use and is transient. JSON writes the
 * type class name, ssl and serverFile as a nested object, and readFields turns that object back
 * into an FMServerPropertiesV6.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.mirror.model.dbtypes.FileMakerGoV6;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileMakerGoPropertiesV6  implements DatabaseProperties, FileMakerPropertiesV6, Cloneable {

  private static final long serialVersionUID = 2L;
  private static final IDatabaseType databaseType = new FileMakerGoV6();

  private boolean ssl = false;

  @NotNull private FMServerPropertiesV6 serverFile;

  /**
   * Transient, so it is null after construction and after Java deserialization; getPcs creates it
   * on first use, and listeners added earlier are not restored.
   */
  private transient PropertyChangeSupport pcs = null;

  public FileMakerGoPropertiesV6() {
    // The cast picks the UUID constructor, since a bare null would also match the
    // FMServerProperties one and fail to compile as ambiguous.
    this.serverFile = new FMServerPropertiesV6((UUID) null);
  }

  public FileMakerGoPropertiesV6(FileMakerGoProperties properties) {
    this.serverFile = new FMServerPropertiesV6(properties);
    // Settings converted from FileMakerGoProperties ignore SSL warnings from the start.
    this.serverFile.setIgnoreSslWarnings(true);
  }

  @Override
  public String getName() {
    return "FileMaker Pro/Go";
  }

  @Override
  public String getDescription() {
    return (serverFile.getDatabase() == null ? "" : serverFile.getDatabase() + " on ") + "FileMaker Pro/Go";
  }

  @Override
  public void validate() {}

  @Override
  @NotNull
  public IDatabaseType getType() {
    return databaseType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    FileMakerGoPropertiesV6 that = (FileMakerGoPropertiesV6) o;
    return ssl == that.ssl && Objects.equals(serverFile, that.serverFile);
  }

  @Override
  public int hashCode() {
    return Objects.hash(ssl, serverFile);
  }

  @Override
  public @NotNull FMServerPropertiesV6 getServerProperties() {
    // Changes the server object itself, so every caller holding it sees the flag set too.
    this.serverFile.setIgnoreSslWarnings(true);
    return serverFile;
  }

  @Override
  public FileMakerGoPropertiesV6 clone() throws CloneNotSupportedException {
    // Object.clone is shallow: the copy shares serverFile and any PropertyChangeSupport already
    // created, and with it that object's listeners.
    return (FileMakerGoPropertiesV6) super.clone();
  }

  @Override
  public @Nullable UUID getUniqueId() {
    return null;
  }

  @Override
  public @Nullable String getSyncStoreIdentifier() {
    return null;
  }

  public boolean isSsl() {
    return ssl;
  }

  public void setSsl(boolean ssl) {
    PropertyChangeSupport pcs = getPcs();
    boolean oldSsl = this.ssl;
    this.ssl = ssl;
    pcs.firePropertyChange("ssl", oldSsl, ssl);
  }

  private PropertyChangeSupport getPcs() {
    if(pcs == null) {
      pcs = new PropertyChangeSupport(this);
    }
    return pcs;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    getPcs().addPropertyChangeListener(listener);
  }

  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    getPcs().addPropertyChangeListener(propertyName, listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    getPcs().removePropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    getPcs().removePropertyChangeListener(propertyName, listener);
  }

  @Override
  public void writeFields(JsonGenerator gen) throws IOException {
    gen.writeStringField("type2ClassName", getType().getClass().getName());
    gen.writeBooleanField("ssl", this.ssl);
    gen.writeObjectField("serverFile", this.serverFile);
  }

  @Override
  public void readFields(JsonNode node, JsonParser p) {
    // asBoolean(false) gives false for a value Jackson cannot read as a boolean, but a missing ssl
    // key makes get return null and throws. An IOException from rebuilding serverFile is rethrown
    // as an unchecked exception.
    this.ssl = node.get("ssl").asBoolean(false);
    try {
      this.serverFile = p.getCodec().treeToValue(node.get("serverFile"), FMServerPropertiesV6.class);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString() {
    return "FileMaker Pro/Go";
  }
}
