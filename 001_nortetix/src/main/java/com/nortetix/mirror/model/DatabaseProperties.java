package com.nortetix.mirror.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.nortetix.core.FeedbackException;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The connection settings of one hub or spoke database. Each implementation writes itself as a JSON object through
 * {@link #writeFields} (which must include "type2ClassName") and reads itself back through {@link #readFields},
 * which MirrorConfig's deserializer calls on a fresh instance made by that type.
 */
@JsonSerialize(using = DatabaseProperties.FieldsSerializer.class)
public interface DatabaseProperties extends Serializable, Cloneable {

	String getName();

	void validate() throws FeedbackException;

	IDatabaseType getType();

	String getDescription();

	@Nullable
	UUID getUniqueId();

	/**
	 * Get the identifier for the sync store associated with this database.
	 */
	@Nullable
	String getSyncStoreIdentifier();

	/**
	 * JSON-streaming writing of the fields, inside an object that is already started.
	 */
	void writeFields(JsonGenerator gen) throws IOException;

	/**
	 * JSON-deserializing of the fields written by {@link #writeFields}.
	 */
	void readFields(JsonNode node, JsonParser p);

	/**
	 * Writes any DatabaseProperties as one JSON object holding its {@link #writeFields}.
	 */
	class FieldsSerializer extends JsonSerializer<DatabaseProperties> {
		@Override
		public void serialize(final DatabaseProperties value, final JsonGenerator gen, final SerializerProvider provider) throws IOException {
			gen.writeStartObject(value);
			value.writeFields(gen);
			gen.writeEndObject();
		}
	}
}
