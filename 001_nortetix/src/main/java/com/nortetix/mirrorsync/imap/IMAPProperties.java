package com.nortetix.mirrorsync.imap;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.shared.StringUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Description: The properties for an IMAP database.
 * </p>
 */
public class IMAPProperties implements DatabaseProperties {

	private static final long serialVersionUID = -226846415786787536L;
	private transient IMAP imap;
	private transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private transient VetoableChangeSupport vcs = new VetoableChangeSupport(this);
	private transient SqlProperties.DesSupport des;
	@Nullable
	@SuppressWarnings("UnusedAssignment")
	private UUID uniqueId;

	private String host;
	private String username;
	private String password;
	private int port;
	private boolean ssl;

	public IMAPProperties(final IMAP imap, @Nullable final UUID uniqueId) {
		this.imap = imap;
		this.uniqueId = uniqueId;
		setSsl(true);
	}

	/**
	 * Return the name of this database-connection.
	 *
	 * @return The name
	 */
	@Override
	public String getName() {
		return username + "@" + host;
	}

	/**
	 * Validate that the DatabaseProperties are complete and valid.
	 *
	 * @throws FeedbackException If the information is lacking.
	 */
	@Override
	public void validate() throws FeedbackException {
		if (StringUtils.isEmpty(getHost())) {
			throw new FeedbackException("Hostname must be specified.");
		}
		if (StringUtils.isEmpty(getUsername())) {
			throw new FeedbackException("Username must be specified.");
		}
		if (StringUtils.isEmpty(getPassword())) {
			throw new FeedbackException("Password must be specified.");
		}
		if (getPort() == 0) {
			throw new FeedbackException("Port must be specified.");
		}
	}

	/**
	 * Return the database type-delegate.
	 *
	 * @return The type
	 */
	@Override
	public IDatabaseType getType() {
		if (imap == null) {
			imap = new IMAP();
		}
		return imap;
	}

	/**
	 * Create a copy of this object.
	 */
	@Override
	public DatabaseProperties clone() throws CloneNotSupportedException {
		return (DatabaseProperties) super.clone();
	}

	/**
	 * Return a human-readable description of this database properties
	 *
	 * @return A human-readable description of this database properties
	 */
	@Override
	public String getDescription() {
		return "IMAP account for " + username + " at " + host;
	}

	/**
	 * Get the UUID associated with this database connection. This id should be a generated and maintain value.
	 *
	 * @return The UUID associated with this database connection
	 */
	@Nullable
	@Override
	public UUID getUniqueId() {
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}

	public String getHost() {
		return host;
	}

	public void setHost(final String host) {
		this.host = host;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	public String getPassword() {
		String result = password;
		if (result != null) {
			result = getDes().decrypt(result);
		}
		return result;
	}

	public void setPassword(final String newPassword) {
		String encryptedPassword = newPassword;
		if (encryptedPassword != null) {
			encryptedPassword = getDes().encrypt(encryptedPassword);
		}
		String oldValue = getPassword();
		this.password = encryptedPassword;
		firePropertyChange("password", oldValue, newPassword);
	}

	private SqlProperties.DesSupport getDes() {
		if (des == null) {
			des = new SqlProperties.DesSupport(new SecretKeySpec(new String(new char[]{'K', 'E', 'Y', '_', 'H', 'E', 'R', 'E'}).getBytes(), "DES"));
		}
		return des;
	}

	public int getPort() {
		return port == 0 ? -1 : port;
	}

	public void setPort(final int port) {
		int oldValue = this.port;
		this.port = port;
		firePropertyChange("port", oldValue, this.port);
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(final boolean ssl) {
		Boolean oldValue = this.ssl;
		this.ssl = ssl;
		firePropertyChange("ssl", oldValue, ssl);
		if (this.port <= 0 || this.port == 993 || this.port == 143) {
			this.setPort(getDefaultPort());
		}
	}

	public int getDefaultPort() {
		return isSsl() ? 993 : 143;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		pcs = new PropertyChangeSupport(this);
		vcs = new VetoableChangeSupport(this);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.pcs.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		this.pcs.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.pcs.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		this.pcs.removePropertyChangeListener(propertyName, listener);
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		this.pcs.firePropertyChange(propertyName, oldValue, newValue);
	}

	public void addVetoableChangeListener(VetoableChangeListener listener) {
		this.vcs.addVetoableChangeListener(listener);
	}

	public void addVetoableChangeListener(String propertyName, VetoableChangeListener listener) {
		this.vcs.addVetoableChangeListener(propertyName, listener);
	}

	public void removeVetoableChangeListener(VetoableChangeListener listener) {
		this.vcs.removeVetoableChangeListener(listener);
	}

	public void removeVetoableChangeListener(String propertyName, VetoableChangeListener listener) {
		this.vcs.removeVetoableChangeListener(propertyName, listener);
	}

	protected void fireVetoableChange(String propertyName, Object oldValue, Object newValue) throws PropertyVetoException {
		this.vcs.fireVetoableChange(propertyName, oldValue, newValue);
	}

	/**
	 * Get the server-identifier and database name for where the sync-fields table will be stored. This should return: serverIdentifier + "/" + databaseName
	 *
	 * @return The server-identifier and database name for where the sync-fields table will be stored or null id there is none.
	 */
	@Nullable
	@Override
	public String getSyncStoreIdentifier() {
		return host;
	}

	/**
	 * This writes the custom fields of the type2 to JSON.
	 *
	 * @param gen The generator to write to
	 * @throws IOException If there is a failure writing to the JSON.
	 */
	@Override
	public void writeFields(final JsonGenerator gen) throws IOException {
		gen.writeStringField("type2ClassName", getType().getClass().getName());
		gen.writeStringField("uniqueId", uniqueId == null ? null : uniqueId.toString());
		gen.writeStringField("host", host);
		gen.writeStringField("username", username);
		gen.writeStringField("password", password);
		gen.writeNumberField("port", port);
		gen.writeBooleanField("ssl", ssl);
	}

	/**
	 * This reads the custom fields of the type2 from JSON. The type2ClassName has already been read so that this object could have been instantiated.
	 *
	 * @param node The node to read the fields from
	 * @param p    A parser that may be used to read child tree
	 */
	@Override
	public void readFields(final JsonNode node, final JsonParser p) {
		this.uniqueId = Optional.of(node.get("uniqueId")).map(JsonNode::textValue).map(UUID::fromString).orElse(null);
		this.host = node.get("host").textValue();
		this.username = node.get("username").textValue();
		this.password = node.get("password").textValue();
		this.port = node.get("port").intValue();
		this.ssl = node.get("ssl").booleanValue();
	}
}
