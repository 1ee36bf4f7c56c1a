/*
 * Holds the Salesforce login settings for one node: username, password, the token kept as
 * apiPassword, and the sandbox flag, plus the Salesforce type that created it. The configuration
 * panel edits these through the getters and setters. validate requires the three strings to be
 * non-empty. writeFields and readFields carry the same four values to and from JSON under matching
 * keys.
 */
package com.nortetix.sforce;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.IDatabaseType;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class SalesforceProperties implements DatabaseProperties {

    private static final long serialVersionUID = -1434548577612941133L;
    /**
     * Returned by getType, and its class name is written as type2ClassName by writeFields.
     */
    private final Salesforce salesforce;
    private String username;
    private String password;
    private String apiPassword;
    private boolean sandbox;

    public SalesforceProperties(Salesforce salesforce) {
        this.salesforce = salesforce;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApiPassword() {
        return apiPassword;
    }

    public void setApiPassword(String apiPassword) {
        this.apiPassword = apiPassword;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    @Override
    public String getName() {
        // String concatenation turns a null username into the text null, giving Salesforce/null.
        return "Salesforce/" + getUsername();
    }

    @Override
    public void validate() throws FeedbackException {
        // StringUtils.isEmpty is applied to each value. For example, username a, password b and an
        // empty apiPassword still throw, and the sandbox flag is never checked.
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password) || StringUtils.isEmpty(apiPassword)) {
            throw new FeedbackException("Username, password, and apiPassword must all be set.");
        }
    }

    @Override
    public IDatabaseType getType() {
        return salesforce;
    }

    @Override
    public DatabaseProperties clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the same Salesforce instance and
        // string values.
        return (DatabaseProperties) super.clone();
    }

    @Override
    public String getDescription() {
        return "Salesforce for " + username;
    }

    @Nullable
    @Override
    public UUID getUniqueId() {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    @Override
    public String getSyncStoreIdentifier() {
        // Only the username identifies the sync store, so production and sandbox settings for the
        // same username give the same identifier.
        return getUsername();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SalesforceProperties that = (SalesforceProperties) o;
        // Compares all four settings but not the Salesforce reference, and hashCode hashes the
        // same four values so equal objects hash alike.
        return sandbox == that.sandbox && Objects.equals(username, that.username) && Objects.equals(password, that.password) && Objects.equals(apiPassword, that.apiPassword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password, apiPassword, sandbox);
    }

    @Override
    public void writeFields(JsonGenerator gen) throws IOException {
        // type2ClassName is written first and readFields does not read it back; the other keys
        // match the ones readFields looks up.
        gen.writeStringField("type2ClassName", getType().getClass().getName());
        gen.writeStringField("username", username);
        gen.writeStringField("password", password);
        gen.writeStringField("apiPassword", apiPassword);
        gen.writeBooleanField("sandbox", sandbox);
    }

    @Override
    public void readFields(JsonNode node, JsonParser p) {
        username = node.get("username").textValue();
        password = node.get("password").textValue();
        apiPassword = node.get("apiPassword").textValue();
        sandbox = node.get("sandbox").booleanValue();
    }
}
