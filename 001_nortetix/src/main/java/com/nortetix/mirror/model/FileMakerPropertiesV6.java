/*
 * Database properties that also supply a non-null FMServerPropertiesV6 server settings object.
 */
package com.nortetix.mirror.model;

import org.jetbrains.annotations.NotNull;

public interface FileMakerPropertiesV6 extends DatabaseProperties {
	@NotNull
	public FMServerPropertiesV6 getServerProperties();
}
