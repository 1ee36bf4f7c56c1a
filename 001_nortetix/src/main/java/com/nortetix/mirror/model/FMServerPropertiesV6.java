/*
 * Holds FileMaker Server connection settings, also built on SqlProperties, with an external
 * address, hub, separate-web-server and SSL-warning flags, plus admin credentials. The object acts
 * as its own server properties for FileMakerPropertiesV6 and can be created from an
 * FMServerProperties. It saves itself to JSON and reads itself back field by field through
 * writeFields and readFields, each handling the superclass fields first. The admin password is
 * held only in encrypted form, encrypted and decrypted by the cipher from getDes().
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.core.FeedbackException;
import com.nortetix.io.IOUtils;
import com.nortetix.mirror.model.dbtypes.FileMakerServerV6;
import com.nortetix.util.UrlUtil;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FMServerPropertiesV6 extends SqlProperties implements FileMakerPropertiesV6 {

  private static final long serialVersionUID = 1L;

  @JsonIgnore
  private static final DatabaseType2 type = new FileMakerServerV6();

  private String dbServerExternalIp;
  private boolean hub = true;
  private boolean webServerSeparate = false;
  private boolean ignoreSslWarnings = false;

  private String adminUsername;
  private String adminPassword;

  /**
   * Create a new connection.
   *
   * @param uniqueId to identify this database.  Can be null if the id is not yet known.
   */
  public FMServerPropertiesV6(@Nullable final UUID uniqueId) {
    super(uniqueId);
  }

  /**
   * Copies the superclass settings plus the external address, hub and separate-web-server flags.
   * The source's internal address and JDBC flags are not carried over, SSL warnings stay off and
   * the admin credentials stay null.
   */
  public FMServerPropertiesV6(FMServerProperties properties) {
    super(properties);
    this.dbServerExternalIp = properties.getDbServerExternalIp();
    this.hub = properties.isHub();
    this.webServerSeparate = properties.isWebServerSeparate();
  }

  @Override
  public void setHostname(String hostname) {
    super.setHostname(hostname);
    // Here the hostname is copied into the external address, and only while the web server is not
    // separate.
    if (!webServerSeparate) {
      setDbServerExternalIp(hostname);
    }
  }

  @Override
  public @NotNull FMServerPropertiesV6 getServerProperties() {
    return this;
  }

  public String getAdminUsername() {
    return adminUsername;
  }

  /**
   * Unlike the other setters, this one fires no change event.
   */
  public void setAdminUsername(final String adminUsername) {
    this.adminUsername = adminUsername;
  }

  public String getAdminPassword() {
    // The field holds ciphertext, so a null password returns null and anything else is decrypted
    // on each call.
    String result = adminPassword;
    if (result != null) {
      result = getDes().decrypt(result);
    }
    return result;
  }

  public void setAdminPassword(@Nullable final String newPassword) {
    String encryptedPassword = newPassword;
    if (encryptedPassword != null) {
      encryptedPassword = getDes().encrypt(encryptedPassword);
    }
    // Read before the field is overwritten so the event carries the decrypted old password and the
    // plaintext new one, never the ciphertext.
    final String oldValue = getAdminPassword();
    this.adminPassword = encryptedPassword;
    getPcs().firePropertyChange("adminPassword", oldValue, newPassword);
  }

  public String getDbServerExternalIp() {
    return dbServerExternalIp;
  }

  public void setDbServerExternalIp(final String dbServerExternalIp) {
    final PropertyChangeSupport pcs = getPcs();
    final String oldDbServerExternalIp = this.dbServerExternalIp;
    this.dbServerExternalIp = dbServerExternalIp;
    pcs.firePropertyChange("dbServerExternalIp", oldDbServerExternalIp, dbServerExternalIp);
  }

  public boolean isHub() {
    return hub;
  }

  public void setHub(final boolean hub) {
    final PropertyChangeSupport pcs = getPcs();
    final boolean oldHub = this.hub;
    this.hub = hub;
    pcs.firePropertyChange("hub", oldHub, hub);
  }

  public boolean isWebServerSeparate() {
    return webServerSeparate;
  }

  public void setWebServerSeparate(final boolean webServerSeparate) {
    final PropertyChangeSupport pcs = getPcs();
    final boolean oldWebServerSeparate = this.webServerSeparate;
    this.webServerSeparate = webServerSeparate;
    pcs.firePropertyChange("webServerSeparate", oldWebServerSeparate, webServerSeparate);
  }

  public boolean isIgnoreSslWarnings() {
    return this.ignoreSslWarnings;
  }

  public void setIgnoreSslWarnings(boolean ignoreSslWarnings) {
    final PropertyChangeSupport pcs = getPcs();
    final boolean oldIgnoreSslWarnings = this.ignoreSslWarnings;
    this.ignoreSslWarnings = ignoreSslWarnings;
    pcs.firePropertyChange("ignoreSslWarnings", oldIgnoreSslWarnings, ignoreSslWarnings);
  }

  @Override
  @JsonIgnore
  public IDatabaseType getType() {
    return type;
  }

  @Override
  public void validate() throws FeedbackException {
    super.validate();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    FMServerPropertiesV6 that = (FMServerPropertiesV6) o;
    // hub, adminUsername and adminPassword are not compared; hashCode below uses the same three
    // fields plus the superclass hash, so equal objects hash alike.
    return webServerSeparate == that.webServerSeparate && ignoreSslWarnings == that.ignoreSslWarnings && Objects.equals(dbServerExternalIp, that.dbServerExternalIp);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), dbServerExternalIp, webServerSeparate, ignoreSslWarnings);
  }

  @Override
  public String toString() {
    return "FMServerPropertiesV6{" +
      "dbServerExternalIp='" + dbServerExternalIp + '\'' +
      ", hub=" + hub +
      "} " + super.toString();
  }

  public String getFmOpenUrl() {
    final String urlPrefix = "fmp://";
    return urlPrefix + getHostname() + "/" + IOUtils.urlEncoded(getDatabase());
  }

  @Override
  public void writeFields(JsonGenerator gen) throws IOException {
    super.writeFields(gen);
    gen.writeStringField("dbServerExternalIp", dbServerExternalIp);
    gen.writeBooleanField("hub", hub);
    gen.writeBooleanField("webServerSeparate", webServerSeparate);
    gen.writeBooleanField("ignoreSslWarnings", ignoreSslWarnings);
    gen.writeStringField("adminUsername", adminUsername);
    // Writes the stored ciphertext, not the decrypted password, so readFields can assign it back
    // without encrypting it again.
    gen.writeStringField("adminPassword", adminPassword);
  }

  @Override
  public void readFields(JsonNode node, JsonParser p) {
    super.readFields(node, p);
    // JsonNode.get returns null for an absent key, so all six keys written by writeFields must be
    // present or a NullPointerException is thrown.
    this.dbServerExternalIp = node.get("dbServerExternalIp").textValue();
    this.hub = node.get("hub").booleanValue();
    this.webServerSeparate = node.get("webServerSeparate").booleanValue();
    this.ignoreSslWarnings = node.get("ignoreSslWarnings").booleanValue();
    this.adminUsername = node.get("adminUsername").textValue();
    this.adminPassword = node.get("adminPassword").textValue();
  }

  public URL getHostURL() {
    // Both URL getters pass an address to UrlUtil.convertToURL with the same flag; this one uses
    // the hostname and the next uses the external address.
    return UrlUtil.convertToURL(getHostname(), true);
  }

  public URL getHostURLExternal() {
    return UrlUtil.convertToURL(getDbServerExternalIp(), true);
  }
}
