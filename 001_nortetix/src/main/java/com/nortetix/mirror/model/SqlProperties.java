package com.nortetix.mirror.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.core.FeedbackException;
import com.nortetix.shared.StringUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.Nullable;

/**
 * Class that implements DatabaseProperties and holds database properties, methods for validating, encrypting,
 * and cloning the database properties
 *
 */
public class SqlProperties implements DatabaseProperties, Cloneable {


	private static final long serialVersionUID = 2L;
	private transient DesSupport des = null;
	private String hostname;
	private String username;
	private String password;
	private String database;
	private String schema;
	private boolean ssl;
	@JsonIgnore
	private IDatabaseType type2;
	private String portNumberOverride;
	private transient PropertyChangeSupport pcs;
	@Nullable
	private String nickname;
	@Nullable
	private UUID uniqueId;
	
	/**
	 * SqlProperties constructor
	 * @param uniqueId
	 */
	public SqlProperties(@Nullable final UUID uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * SqlProperties copy constructor that copies database properties from another instance
	 */
	public SqlProperties(SqlProperties properties) {
		uniqueId = properties.uniqueId;

		hostname = properties.hostname;
		username = properties.username;
		password = properties.password;
		database = properties.database;
		schema = properties.schema;
		ssl = properties.ssl;

		nickname = properties.nickname;
		
		portNumberOverride = properties.portNumberOverride;
		type2 = properties.type2;
		
	}
	
	/**
	 * Duplicates image of this object
	 * See Object.clone
	 * @return clone
	 */
	public SqlProperties clone() throws CloneNotSupportedException {
		return (SqlProperties)super.clone();
	}
	
	/**
	 * Returns database type name
	 * @return name
	 */
	@Override
	public String getName() {
		return getType().getName();
	}
	
	/**
	 * Returns database nickname
	 * @return nickname
	 */
	public String getNickname() {
		return StringUtils.isEmpty(nickname) ? getName() : nickname;
	}

	/**
	 * Sets database nickname
	 * @param nickname
	 */
	public void setNickname(@Nullable final String nickname) {
		this.nickname = nickname;
	}

	/**
	 * Checks whether hostname has been entered
	 */
	public void validate() throws FeedbackException {
		// the type's class is checked by name so it need not be referenced here
		if (!getType().getClass().getName().endsWith("FileMakerClient")) {
			if (hostname == null || hostname.length() == 0) {
				throw new FeedbackException("Database hostname must not be empty");
			}
		}
	}

	/**
	 * Gets database hostname
	 * @return hostname
	 */
	public String getHostname() {
		return hostname;
	}
	
	/**
	 * Sets database hostname
	 * @param hostname
	 */
	public void setHostname(final String hostname) {
		PropertyChangeSupport pcs = getPcs();
		String oldHostname = this.hostname;
		this.hostname = hostname;
		pcs.firePropertyChange("hostname", oldHostname, hostname);
	}
	
	/**
	 * Gets database username
	 * @return username
	 */ 
	public String getUsername() {
		return username;
	}
	
	/**
	 * Sets database username
	 * @param username
	 */
	public void setUsername(final String username) {
		PropertyChangeSupport pcs = getPcs();
		String oldUsername = this.username;
		this.username = username;
		pcs.firePropertyChange("username", oldUsername, username);
	}
	
	/**
	 * Gets database password as stored
	 * @return password, encrypted
	 */
	public String getPassword_encrypted() {
		return password;
	}
	
	/**
	 * Returns database password
	 * @return password, decrypted
	 */
	public String getPassword() {
		String result = password;
		if (result != null) {
			result = getDes().decrypt(result);
		}
		return result;
	}
	
	/**
	 * Sets database password
	 * @param newPassword
	 */
	public void setPassword(@Nullable String newPassword) {
		String encryptedPassword = newPassword;
		if (encryptedPassword != null) {
			encryptedPassword = getDes().encrypt(encryptedPassword);
		}
		
		String oldValue = getPassword();
		password = encryptedPassword;
		getPcs().firePropertyChange("password", oldValue, newPassword);
	}
	
	/**
	 * Returns the DES helper used for the stored password
	 * @return des
	 */
	protected DesSupport getDes() {
		if (des == null) {
			des = new DesSupport(
				new SecretKeySpec(new String(new char[] { 'p','l','a','c','e','h','l','d' }).getBytes(), "DES"));
		}
		return des;
	}
	
	/**
	 * Checks whether database is using ssl
	 * @return ssl
	 */
	public boolean isSsl() {
		return ssl;
	}
	
	/**
	 * Sets whether database uses ssl
	 * @param ssl
	 */
	public void setSsl(boolean ssl) {
		PropertyChangeSupport pcs = getPcs();
		boolean oldSsl = this.ssl;
		this.ssl = ssl;
		pcs.firePropertyChange("ssl", oldSsl, ssl);
	}
	
	/**
	 * Gets database name
	 * @return database
	 */
	public String getDatabase() {
		return database;
	}

	/**
	 * Gets database schema
	 * @return schema
	 */

	public String getSchema(){ return schema;}

	public void setSchema(String schema) {
		if (schema != null && schema.length() == 0) {
			schema = null;
		}
		PropertyChangeSupport pcs = getPcs();
		String oldSchema = this.schema;
		this.schema = schema;
		pcs.firePropertyChange("schema", oldSchema, schema);
	}
	
	/**
	 * Gets the databases port number
	 * @return port
	 */
	@Nullable
	public String getPortNumberOverride() {
		return portNumberOverride;
	}

	/**
	 * Overrides the database port number
	 * @param portNumberOverride
	 */
	public void setPortNumberOverride(String portNumberOverride) {
		PropertyChangeSupport pcs = getPcs();
		String oldPortNumberOverride = this.portNumberOverride;
		this.portNumberOverride = portNumberOverride;
		pcs.firePropertyChange("portNumberOverride", oldPortNumberOverride, portNumberOverride);
	}
	
	/**
	 * Sets database name
	 * @param database
	 */
	public void setDatabase(final String database) {
		PropertyChangeSupport pcs = getPcs();
		String oldDatabase = this.database;
		this.database = database;
		pcs.firePropertyChange("database", oldDatabase, database);
	}
	
	/**
	 * Gets database type
	 * @return type
	 */
	public IDatabaseType getType() {
		return type2;
	}
	
	/**
	 * Show database fields as strings
	 * @return "SqlProperties{name='" + name +
	 *	 "', hostname='" + hostname + '\'' +
	 *	 ", username='" + username + '\'' +
	 *	 ", database='" + database + '\'' +
	 *	 ", type=" + type +
	 *	 '}'
	 */
	@Override
	public String toString() {
		return "SqlProperties{" +
        	"name='" + getName() + '\'' +
        	", hostname='" + hostname + '\'' +
        	", username='" + username + '\'' +
        	", database='" + database + '\'' +
        	", type=" + getType() +
        	'}';
	}
	
	/**
	 * Get database description
	 * @return hostname/database description
	 */
	public String getDescription() {
		return getHostname() + " / " + getDatabase() + " (" + getNickname() + ")";
	}

	/**
	 * Get database Unique Id
	 * @return uniqueId
	 */
	@Nullable
	public UUID getUniqueId() {
		return uniqueId;
	}

	/**
	 * Checks whether databases are the same
	 * @param o
	 * @return T/F
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SqlProperties that = (SqlProperties) o;

		if (ssl != that.ssl) return false;
		if (hostname != null ? !hostname.equals(that.hostname) : that.hostname != null) return false;
		if (username != null ? !username.equals(that.username) : that.username != null) return false;
		if (password != null ? !password.equals(that.password) : that.password != null) return false;
		if (database != null ? !database.equals(that.database) : that.database != null) return false;
		if (schema != null ? !schema.equals(that.schema) : that.schema != null) return false;
		if (!getType().equals(that.getType())) return false;
		return portNumberOverride != null ? portNumberOverride.equals(that.portNumberOverride) : that.portNumberOverride == null;
	}

	
	/**
	 * Generates hash
	 */
	@Override
	public int hashCode() {
		int result = hostname != null ? hostname.hashCode() : 0;
		result = 31 * result + (username != null ? username.hashCode() : 0);
		result = 31 * result + (password != null ? password.hashCode() : 0);
		result = 31 * result + (database != null ? database.hashCode() : 0);
		result = 31 * result + (schema != null ? schema.hashCode() : 0);
		result = 31 * result + (ssl ? 1 : 0);
		result = 31 * result + getType().hashCode();
		result = 31 * result + (portNumberOverride != null ? portNumberOverride.hashCode() : 0);
		return result;
	}

	/**
	 * Returns a clone with the given database credentials
	 */
	public SqlProperties cloneWith(final String username,
	                               final String password) {
		try {
			SqlProperties result = clone();
			result.pcs = null;
			result.setUsername(username);
			result.setPassword(password);
			return result;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writer for database object
	 * @param out
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	/**
	 * Encrypts database password using DES, can decrypt if required
	 */
	public static class DesSupport {
		private Cipher ecipher;
		private Cipher dcipher;
		
		public DesSupport(SecretKey key) {
			try {
				ecipher = Cipher.getInstance("DES");
				dcipher = Cipher.getInstance("DES");
				ecipher.init(Cipher.ENCRYPT_MODE, key);
				dcipher.init(Cipher.DECRYPT_MODE, key);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Encrypts string
		 * @param str
		 * @return encrypted value
		 */
		public String encrypt(String str) {
			try {
				// Encode the string into bytes using UTF-8
				byte[] utf8 = str.getBytes(StandardCharsets.UTF_8);
				// Encrypt
				byte[] enc = ecipher.doFinal(utf8);
				// Encode bytes to base64 to get a string
				return Base64.getEncoder().encodeToString(enc);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Decrypts encoded string
		 * @param str
		 * @return decrypted string
		 */
		public String decrypt(String str) {
			try {
				// Decode base64 to get bytes
				byte[] dec = Base64.getDecoder().decode(str);
				// Decrypt
				byte[] utf8 = dcipher.doFinal(dec);
				// Decode using utf-8
				return new String(utf8, StandardCharsets.UTF_8);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}


	/**
	 * Retrieve property change support
	 * @return pcs
	 */
	protected PropertyChangeSupport getPcs() {
		if (pcs == null) {
			pcs = new PropertyChangeSupport(this);
		}
		return pcs;
	}

	/**
	 * add a new property change listener
	 * @param listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		getPcs().addPropertyChangeListener(listener);
	}

	/**
	 * add a new property change listener that matches a property name
	 * @param propertyName
	 * @param listener
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getPcs().addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Remove a matching property change listener
	 * @param listener
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		getPcs().removePropertyChangeListener(listener);
	}

	/**
	 * Remove property change listener that matches property name and registered listener
	 * @param propertyName
	 * @param listener
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getPcs().removePropertyChangeListener(propertyName, listener);
	}

		/**
	* Get the identifier for the sync store associated with this database.
	*/
	public String getSyncStoreIdentifier(){
		return getHostname()+"_"+getDatabase();
	}


	/**
	 * JSON-streaming writing DatabaseProperties fields
	 */
	public void writeFields(JsonGenerator gen) throws IOException {
		gen.writeStringField("type2ClassName", getType().getClass().getName());
		gen.writeStringField("hostname", hostname);
		gen.writeStringField("username", username);
		gen.writeStringField("password", password);
		gen.writeStringField("database", database);
		if (schema != null) gen.writeStringField("schema", schema);
		gen.writeBooleanField("ssl", ssl);
		if (portNumberOverride != null) {
			gen.writeStringField("portNumberOverride", portNumberOverride);
		}
		if (nickname != null) {
			gen.writeStringField("nickname", nickname);
		}
		if (uniqueId != null) {
			gen.writeStringField("uniqueId", uniqueId.toString()); // write uuid as a string
		}

	}

	/**
	 * JSON-deserializing DatabaseProperties fields
	 */
	public void readFields(JsonNode node,JsonParser p) {
		hostname = node.at("/hostname").asText(null);
		username = node.at("/username").asText(null);
		password = node.at("/password").asText(null);
		database = node.at("/database").asText(null);
		schema = node.at("/schema").asText(null);
		ssl = node.get("ssl").asBoolean(false);
		portNumberOverride = Optional.ofNullable(node.get("portNumberOverride"))
			.map(JsonNode::textValue)
			.orElse(null);
		nickname = node.at("/nickname").asText(null);
		uniqueId = Optional.ofNullable(node.get("uniqueId"))
			.map(JsonNode::textValue)
			.map(UUID::fromString)
			.orElse(null);
	}
}
