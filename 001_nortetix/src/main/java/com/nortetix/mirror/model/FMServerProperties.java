package com.nortetix.mirror.model;

import com.nortetix.core.FeedbackException;
import com.nortetix.io.IOUtils;
import com.nortetix.mirror.model.dbtypes.FileMakerServer;

import java.beans.PropertyChangeSupport;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class FMServerProperties extends SqlProperties {
  private static final long serialVersionUID = 4L;
  
  /**
   * Class-wide type returned by getType, whatever type argument the constructor receives.
   */
  private static final DatabaseType2 type = new FileMakerServer();
  private String dbServerInternalIp;
  private String dbServerExternalIp;
  private String webServerExternalIp;
  private boolean webServerSeparate = false;
  /**
   * Hub and JDBC access start enabled; JDBC-only and a separate web server start disabled.
   */
  private boolean hub = true;
  private boolean jdbc = true;
  private boolean jdbcOnly = false;

  public FMServerProperties(final IDatabaseType type, @Nullable final UUID uniqueId) {
    super(uniqueId);
  }
  
  @Override
  public void setHostname(String hostname) {
    super.setHostname(hostname);
    // The copy happens only at call time: turning webServerSeparate on later leaves the copied
    // address in place, and turning it off later does not copy the hostname again until the next
    // setHostname.
    if(!webServerSeparate) {
      setDbServerInternalIp(hostname);
    }
  }

  @Override
  public String getHostname() {
    return super.getHostname();
  }

  public String getDbServerInternalIp() {
    return dbServerInternalIp;
  }

  public void setDbServerInternalIp(final String dbServerInternalIp) {
    final PropertyChangeSupport pcs = getPcs();
    final String oldDbServerInternalIp = this.dbServerInternalIp;
    this.dbServerInternalIp = dbServerInternalIp;
    // PropertyChangeSupport skips the event when old and new are equal and non-null, so setting
    // the same value again notifies no one; the same holds for the setters below.
    pcs.firePropertyChange("dbServerInternalIp", oldDbServerInternalIp, dbServerInternalIp);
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

  public String getWebServerExternalIp() {
    return webServerExternalIp;
  }

  public void setWebServerExternalIp(final String webServerExternalIp) {
    final PropertyChangeSupport pcs = getPcs();
    final String oldWebServerExternalIp = this.webServerExternalIp;
    this.webServerExternalIp = webServerExternalIp;
    pcs.firePropertyChange("webServerExternalIp", oldWebServerExternalIp, webServerExternalIp);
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

  public boolean isJdbc() {
    return jdbc;
  }

  public void setJdbc(final boolean jdbc) {
    final PropertyChangeSupport pcs = getPcs();
    final boolean oldJdbc = this.jdbc;
    this.jdbc = jdbc;
    pcs.firePropertyChange("jdbc", oldJdbc, jdbc);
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

  public boolean isJdbcOnly() {
    return jdbcOnly;
  }

  public void setJdbcOnly(final boolean jdbcOnly) {
    final PropertyChangeSupport pcs = getPcs();
    final boolean oldJdbcOnly = this.jdbcOnly;
    this.jdbcOnly = jdbcOnly;
    pcs.firePropertyChange("jdbcOnly", oldJdbcOnly, jdbcOnly);
  }

  @Override
  public void validate() throws FeedbackException {
    super.validate();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Fields of SqlProperties are compared first, then the four flags and the three addresses.
    // Each address comparison handles null: two nulls match, and null against a value does not.
    if (!super.equals(o)) return false;

    final FMServerProperties that = (FMServerProperties) o;

    if (jdbcOnly != that.jdbcOnly) return false;
    if (hub != that.hub) return false;
    if (jdbc != that.jdbc) return false;
    if (webServerSeparate != that.webServerSeparate) return false;
    if (dbServerExternalIp != null ? !dbServerExternalIp.equals(that.dbServerExternalIp) : that.dbServerExternalIp != null)
      return false;
    if (dbServerInternalIp != null ? !dbServerInternalIp.equals(that.dbServerInternalIp) : that.dbServerInternalIp != null)
      return false;
    if (webServerExternalIp != null ? !webServerExternalIp.equals(that.webServerExternalIp) : that.webServerExternalIp != null)
      return false;

    return true;
  }

  @Override
  public IDatabaseType getType() {
    return type;
  }

  @Override
  public int hashCode() {
    // Folds the same seven fields that equals checks into the superclass hash with the
    // multiply-by-31 step, booleans counting as 1 or 0, so equal objects hash alike.
    int result = super.hashCode();
    result = 31 * result + (dbServerInternalIp != null ? dbServerInternalIp.hashCode() : 0);
    result = 31 * result + (dbServerExternalIp != null ? dbServerExternalIp.hashCode() : 0);
    result = 31 * result + (webServerExternalIp != null ? webServerExternalIp.hashCode() : 0);
    result = 31 * result + (webServerSeparate ? 1 : 0);
    result = 31 * result + (hub ? 1 : 0);
    result = 31 * result + (jdbc ? 1 : 0);
    result = 31 * result + (jdbcOnly ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "FMServerProperties{" +
           "dbServerInternalIp='" + dbServerInternalIp + '\'' +
           ", dbServerExternalIp='" + dbServerExternalIp + '\'' +
           ", webServerExternalIp='" + webServerExternalIp + '\'' +
           ", webServerSeparate=" + webServerSeparate +
           ", hub=" + hub +
           "} " + super.toString();
  }

  public String getFmOpenUrl() {
    final String urlPrefix = "fmp://";
    return urlPrefix + getDbServerInternalIp() + "/" + IOUtils.urlEncoded(getDatabase());
  }
}
