/*
 * Settings for FileMaker Pro/Go built on FMServerProperties, with a fixed FileMakerGo type and no
 * unique id. validate does nothing, so no server checks apply. The description puts the database
 * name first when one is set. Equality ignores every field: any two instances of this exact class
 * are equal and share one hash code taken from the class.
 */
package com.nortetix.mirror.model;

import com.nortetix.core.FeedbackException;
import com.nortetix.mirror.model.dbtypes.FileMakerGo;

import org.jetbrains.annotations.NotNull;

public class FileMakerGoProperties extends FMServerProperties implements DatabaseProperties {

  private static final long serialVersionUID = 2L;
  private static final IDatabaseType databaseType = new FileMakerGo();

  public FileMakerGoProperties() {
    super(databaseType, null);
  }

  @Override
  public String getName() {
    return "FileMaker Pro/Go";
  }

  @Override
  public String getDescription() {
    return (getDatabase() == null ? "" : getDatabase() + " on ") + "FileMaker Pro/Go";
  }

  @Override
  public void validate() throws FeedbackException {
  }

  @Override
  @NotNull
  public IDatabaseType getType() {
    return databaseType;
  }

  @Override
  public boolean equals(final Object o) {
    return (this == o) || ((o != null) && (this.getClass() == o.getClass()));
  }

  @Override
  public int hashCode() {
    return getClass().hashCode();
  }

  @Override
  public FileMakerGoProperties clone() throws CloneNotSupportedException {
    return (FileMakerGoProperties) super.clone();
  }
}
