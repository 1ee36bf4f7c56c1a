/*
 * Describes one table column: its name, JDBC type code, size and the flags read from schema
 * metadata or JSON, and converts incoming values to the Java class the column stands for. The
 * constructors chain down to the JSON-bound constructor, which stores every field and resolves any
 * given Java class name at once. On the first non-null value, convertExternalValueToStatedDataType
 * asks checkNodeJavaClass for the target class and caches the matching converter in a transient
 * field. Every later call reuses that converter. convertFromNode turns an enum value back into its
 * constant name.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nortetix.core.FeedbackException;
import com.nortetix.data.BasicTypeConverter;
import com.nortetix.database.JDBCUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.XMLGregorianCalendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serializable keeps only the stored fields; the resolved class and the chosen converter are
 * transient and are rebuilt on first use after deserialization.
 */
public class ColumnInfo implements Serializable, Cloneable {

  /**
   * Shared by all instances; it logs a missing data type at construction and each value a
   * converter fails to convert.
   */
  private static final Logger log = Logger.getLogger(ColumnInfo.class.getName());

  private static final long serialVersionUID = 1L;

  private final String name;
  private boolean isIndexed;
  private final boolean isAutoIncrement;
  private boolean isNullable;
  private final Integer size;
  private final Integer precision;
  /**
   * Number of repetitions the column holds; getNameWithRepetitionCount shows it only when it is 2
   * or more.
   */
  private final int maxRepetitions;
  private final boolean isSummary;
  private boolean isGlobal;
  private final boolean isCaseSensitive;
  private boolean isCalculation;
  private final String comment;
  private final String typeName;
  /**
   * Not final, because setAutoEnter can replace it, null included; the constructor stores None for
   * null, while getAutoEnter reports Unknown for null.
   */
  private AutoEnter autoEnter;
  private final String defaultValue;
  /**
   * The class name is the stored form of the target class, so it survives serialization while the
   * Class object below does not.
   */
  @Nullable private final String nodeJavaClassName;
  /**
   * Resolved from nodeJavaClassName in the constructor, or later by checkNodeJavaClass from the
   * name or from dataType; null again after deserialization until checkNodeJavaClass runs.
   */
  @Nullable private transient Class<?> _nodeJavaClass;
  /**
   * Fixed at construction; it can be true only when a class name was given and that class is an
   * enum.
   */
  private final boolean isEnum;
  private final boolean presentOnLayout;

  /**
   * A java.sql.Types code. Set it before the first non-null conversion, since the target class and
   * converter are cached then and are not rederived when it changes.
   */
  private int dataType;
  private boolean writeable;

  /**
   * Defaults: no size or precision, not indexed, not auto-increment, nullable, case-insensitive,
   * AutoEnter None and no type name, so the unsigned widening leaves dataType unchanged.
   */
  public ColumnInfo(String columnName, int dataType, boolean writeable) {
    this(
        columnName,
        dataType,
        null,
        null,
        writeable,
        false,
        false,
        true,
        false,
        AutoEnter.None,
        null);
  }

  /**
   * Adds one repetition, not a summary, not global and present on layout, then passes on to the
   * raw-type constructor.
   */
  public ColumnInfo(
      final String columnName,
      final int dataType,
      final Integer size,
      final Integer precision,
      final boolean writeable,
      final boolean indexed,
      final boolean autoIncrement,
      final boolean nullable,
      final boolean isCaseSensitive,
      final AutoEnter autoEnter,
      final @Nullable String typeName) {
    this(
        columnName,
        dataType,
        size,
        precision,
        writeable,
        indexed,
        autoIncrement,
        nullable,
        isCaseSensitive,
        autoEnter,
        1,
        false,
        false,
        true,
        typeName);
  }

  public ColumnInfo(
      final String columnName,
      final int dataType,
      final Integer size,
      final Integer precision,
      final boolean writeable,
      final boolean indexed,
      final boolean autoIncrement,
      final boolean nullable,
      final boolean isCaseSensitive,
      final AutoEnter autoEnter,
      final int maxRepetitions,
      final boolean isSummary,
      final boolean isGlobal,
      final boolean presentOnLayout,
      final @Nullable String typeName) {
    // This adds no default value, not a calculation, no comment, and no Java class name, so the
    // Java type is derived from dataType alone. The raw JDBC type comes in here, so an unsigned
    // one is widened here, not in the JSON constructor, whose dataType is already widened.
    this(
        columnName,
        widenUnsigned(dataType, typeName),
        size,
        precision,
        writeable,
        indexed,
        autoIncrement,
        nullable,
        isCaseSensitive,
        autoEnter,
        maxRepetitions,
        isSummary,
        isGlobal,
        null,
        false,
        null,
        null,
        presentOnLayout,
        typeName);
  }

  /**
   * Each parameter is bound to a JSON property name. The "_nodeJavaClass" property carries the
   * class name as a string, and dataType is nullable here, unlike in the other constructors.
   */
  public ColumnInfo(
      @JsonProperty("name") String columnName,
      @JsonProperty("dataType") final @Nullable Integer dataType,
      @JsonProperty("size") Integer size,
      @JsonProperty("precision") Integer precision,
      @JsonProperty("writeable") boolean writeable,
      @JsonProperty("indexed") boolean indexed,
      @JsonProperty("autoIncrement") boolean autoIncrement,
      @JsonProperty("nullable") boolean nullable,
      @JsonProperty("caseSensitive") boolean caseSensitive,
      @JsonProperty("autoEnter") final AutoEnter autoEnter,
      @JsonProperty("maxRepetitions") int maxRepetitions,
      @JsonProperty("summary") boolean summary,
      @JsonProperty("global") boolean global,
      @JsonProperty("defaultValue") final @Nullable String defaultValue,
      @JsonProperty("isCalculation") final boolean calculation,
      @JsonProperty("comment") final @Nullable String comment,
      @JsonProperty("_nodeJavaClass") final @Nullable String nodeJavaClassName,
      @JsonProperty("presentOnLayout") final boolean presentOnLayout,
      @JsonProperty("typeName") final @Nullable String typeName) {

    this.name = columnName;

    // A missing type becomes Types.OTHER. checkNodeJavaClass throws for OTHER, so such a column
    // can convert values only if a class name was also given.
    if (dataType == null) {
      log.warning(
          "No datatype set for column '" + columnName + "', javaClassName '" + nodeJavaClassName + "'");
      this.dataType = Types.OTHER;

    } else {
      this.dataType = dataType;
    }

    this.typeName = typeName;
    this.size = size;
    this.precision = precision;
    this.writeable = writeable;
    this.isIndexed = indexed;
    this.isAutoIncrement = autoIncrement;
    this.isNullable = nullable;
    this.defaultValue = defaultValue;
    this.maxRepetitions = maxRepetitions;
    this.isSummary = summary;
    this.isGlobal = global;
    this.isCaseSensitive = caseSensitive;
    this.isCalculation = calculation;
    // A JSON document without autoEnter yields None here rather than null.
    this.autoEnter = (autoEnter == null ? AutoEnter.None : autoEnter);
    this.comment = comment;
    this.nodeJavaClassName = nodeJavaClassName;

    // The class is loaded now so that isEnum, which is final, can be set; an unknown name fails
    // the whole construction with a RuntimeException instead of failing on the first conversion.
    if (nodeJavaClassName != null) {
      try {
        this._nodeJavaClass = Class.forName(nodeJavaClassName);
        isEnum = _nodeJavaClass != null && _nodeJavaClass.isEnum();

      } catch (ClassNotFoundException e) {
        throw new RuntimeException(
            "nodeJavaClassName '" + nodeJavaClassName + "' is not present at runtime", e);
      }

    } else {
      isEnum = false;
    } // if

    this.presentOnLayout = presentOnLayout;
  }

  /**
   * Moves an unsigned integer type up one size so every unsigned value fits the Java type chosen
   * later. For example TINYINT with type name "tinyint UNSIGNED" becomes SMALLINT, so 0 to 255
   * fits in Short instead of Byte. The match ignores case and looks anywhere in the name; BIGINT
   * and all other types are returned unchanged, as is any type when typeName is null.
   */
  private static int widenUnsigned(final int dataType, final @Nullable String typeName) {
    final boolean unsigned = typeName != null && typeName.toLowerCase().contains("unsigned");
    if (dataType == Types.TINYINT && unsigned) {
      return Types.SMALLINT;

    } else if (dataType == Types.SMALLINT && unsigned) {
      return Types.INTEGER;

    } else if (dataType == Types.INTEGER && unsigned) {
      return Types.BIGINT;
    }
    return dataType;
  }

  /**
   * super.clone copies every field as is, so the copy shares the resolved class, the cached
   * converter and the enum converter instance with this column.
   */
  @Override
  public ColumnInfo clone() {
    try {
      return (ColumnInfo) super.clone();

    } catch (CloneNotSupportedException e) {
      // The class implements Cloneable, so the checked exception is only wrapped to keep it out of
      // the signature.
      throw new RuntimeException(e);
    }
  } // clone

  /**
   * Null input returns null before any converter is chosen, so nulls never trigger class
   * resolution. Otherwise the converter is picked once by exact class identity and cached; a
   * subclass of a listed class matches nothing and falls to the warning branch. For example a
   * column with dataType INTEGER and no class name resolves to Integer.class and uses
   * integerConverter. tableName is used only in warning messages.
   */
  public Object convertExternalValueToStatedDataType(
      Object input, final String tableName) {
    if (input == null) {
      return null;
    }

    if (externalTypeConverter == null) {
      // Leaves _nodeJavaClass non-null or throws, so the comparisons below never see null.
      checkNodeJavaClass();

      if (_nodeJavaClass == String.class) {
        externalTypeConverter = stringConverter;

      } else if (_nodeJavaClass == Integer.class) {
        externalTypeConverter = integerConverter;

      } else if (_nodeJavaClass == Float.class) {
        externalTypeConverter = floatConverter;

      } else if (_nodeJavaClass == Long.class) {
        externalTypeConverter = longConverter;

      } else if (_nodeJavaClass == Double.class) {
        externalTypeConverter = doubleConverter;

      } else if (_nodeJavaClass == BigDecimal.class) {
        // checkNodeJavaClass never derives BigDecimal from a data type, so this branch is reached
        // only through an explicit class name.
        externalTypeConverter = bigDecimalConverter;

      } else if (_nodeJavaClass == Number.class) {
        externalTypeConverter = numberConverter;

      } else if (_nodeJavaClass == Boolean.class) {
        externalTypeConverter = booleanConverter;

      } else if (_nodeJavaClass == Byte.class) {
        externalTypeConverter = byteConverter;

      } else if (_nodeJavaClass == Short.class) {
        externalTypeConverter = shortConverter;

      } else if (_nodeJavaClass == Timestamp.class) {
        externalTypeConverter = timestampConverter;

      } else if (_nodeJavaClass == java.sql.Date.class) {
        externalTypeConverter = dateConverter;

      } else if (_nodeJavaClass == Time.class) {
        externalTypeConverter = timeConverter;

      } else if (_nodeJavaClass == XMLGregorianCalendar.class) {
        externalTypeConverter = xmlGregorianCalendarConverter;

      } else if (_nodeJavaClass == Clob.class) {
        externalTypeConverter = clobConverter;

      } else if (isEnum) {
        externalTypeConverter = enumConverter;

      } else if (_nodeJavaClass == Object.class) {
        // Object.class is what checkNodeJavaClass gives unmapped JDBC types, so those pass through
        // without a warning, while an explicit class with no converter logs one.
        externalTypeConverter = noConverter;

      } else {
        log.warning(
            "No converter could be found for Java class "
                + _nodeJavaClass
                + "; will not do any conversions");
        externalTypeConverter = noConverter;
      }
    }

    return externalTypeConverter.convertExternalValueToStatedDataType(input, this, tableName);
  } // convertExternalValueToStatedDataType

  /**
   * The class name takes priority and is reloaded here because the resolved class is transient.
   * Without a name, the class is derived from dataType: NUMERIC and DECIMAL map to Number, and any
   * type not listed, such as NCHAR, BLOB or ARRAY, maps to Object and is passed through
   * unconverted.
   */
  private void checkNodeJavaClass() {
    if (_nodeJavaClass == null && nodeJavaClassName != null) {
      try {
        _nodeJavaClass = Class.forName(nodeJavaClassName);

      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    } // if

    if (_nodeJavaClass == null) {
      switch (dataType) {
        case Types.BIGINT:
          _nodeJavaClass = Long.class;
          break;

        case Types.NUMERIC:
        case Types.DECIMAL:
          _nodeJavaClass = Number.class;
          break;

        case Types.INTEGER:
          _nodeJavaClass = Integer.class;
          break;

        case Types.SMALLINT:
          _nodeJavaClass = Short.class;
          break;

        case Types.TINYINT:
          _nodeJavaClass = Byte.class;
          break;

        case Types.BIT:
        case Types.BOOLEAN:
          _nodeJavaClass = Boolean.class;
          break;

        case Types.FLOAT:
        case Types.REAL:
          _nodeJavaClass = Float.class;
          break;

        case Types.DOUBLE:
          _nodeJavaClass = Double.class;
          break;

        case Types.CHAR:
        case Types.LONGNVARCHAR:
        case Types.LONGVARCHAR:
        case Types.NVARCHAR:
        case Types.VARCHAR:
          _nodeJavaClass = String.class;
          break;

        case Types.TIMESTAMP:
          _nodeJavaClass = Timestamp.class;
          break;

        case Types.DATE:
          _nodeJavaClass = java.sql.Date.class;
          break;

        case Types.TIME:
          _nodeJavaClass = Time.class;
          break;

        case Types.CLOB:
          _nodeJavaClass = Clob.class;
          break;

        // OTHER is also what the JSON constructor stores for a missing data type, so a column with
        // neither a type nor a class name fails here on its first non-null value.
        case Types.OTHER:
          throw new IllegalArgumentException(
              "You must supply a non-null value for either dataType, nodeJavaClass, or both");

        default:
          _nodeJavaClass = Object.class;
      } // switch
    }
  } // checkNodeJavaClass

  /**
   * The node name is passed where a table name is expected; it appears only in warning messages.
   */
  public Object convertToNode(Object o, final String nodeName) {
    return convertExternalValueToStatedDataType(o, nodeName);
  }

  /**
   * The reverse of enum conversion: an enum value becomes its constant name, for example RED
   * becomes "RED". Any other value, null included, is returned unchanged. The cast relies on
   * isEnum meaning the value is an instance of that enum class.
   */
  @SuppressWarnings("rawtypes")
  public Object convertFromNode(Object o) {
    if (o != null && isEnum) {
      o = ((Enum) o).name();
    }

    return o;
  }

  public String getName() {
    return name;
  }

  /**
   * Builds a reference of the form occurrence::${field}. "Invoices::Total" gives
   * "Invoices::${Total}", and a plain "Total" with table occurrence "Orders" gives
   * "Orders::${Total}". The split is at the first "::", so "A::B::C" gives "A::${B::C}".
   * tableConfig is used only for names without "::".
   */
  public String getNameForCalcEngine(TableConfig tableConfig) {
    if (name.contains("::")) {
      int separatorIndex = name.indexOf("::");
      String toName = name.substring(0, separatorIndex);
      // Two increments step past both characters of "::".
      ++separatorIndex;
      ++separatorIndex;
      String fieldName = name.substring(separatorIndex);
      return toName + "::${" + fieldName + "}";
    }
    return tableConfig.getTableOccurrenceName() + "::${" + name + "}";
  }

  /**
   * "Phone" with 3 repetitions gives "Phone[3]"; with 0 or 1 it stays "Phone".
   */
  public String getNameWithRepetitionCount() {
    return getName() + (getMaxRepetitions() < 2 ? "" : "[" + getMaxRepetitions() + "]");
  }

  public int getDataType() {
    return dataType;
  }

  public String getTypeName() {
    return typeName;
  }

  public Integer getSize() {
    return size;
  }

  public Integer getPrecision() {
    return precision;
  }

  public boolean isWriteable() {
    return writeable;
  }

  public void setWriteable(final boolean writeable) {
    this.writeable = writeable;
  }

  public boolean isIndexed() {
    return isIndexed;
  }

  public void setIndexed(final boolean indexed) {
    this.isIndexed = indexed;
  }

  public boolean isAutoIncrement() {
    return isAutoIncrement;
  }

  public int getMaxRepetitions() {
    return maxRepetitions;
  }

  public boolean isSummary() {
    return isSummary;
  }

  public boolean isCalculation() {
    return isCalculation;
  }

  public void setCalculation(final boolean calculation) {
    this.isCalculation = calculation;
  }

  public String getComment() {
    return comment;
  }

  /**
   * A name containing "::" is treated as a field reached through another table occurrence, as in
   * getNameForCalcEngine; isPrimaryKeyEligible excludes such columns.
   */
  public boolean isRelated() {
    return name.contains("::");
  }

  /**
   * The result depends on dataType after widening, so an unsigned column is classified by its
   * widened type.
   */
  public boolean isNumber() {
    return JDBCUtils.isNumber(dataType);
  }

  public boolean isText() {
    return JDBCUtils.isText(dataType);
  }

  /**
   * These type tests compare dataType alone and ignore the Java class name.
   */
  public boolean isDate() {
    return dataType == Types.DATE;
  }

  public boolean isTime() {
    return dataType == Types.TIME;
  }

  public boolean isTimestamp() {
    return dataType == Types.TIMESTAMP;
  }

  public boolean isBinary() {
    return dataType == Types.BLOB
        || dataType == Types.LONGVARBINARY
        || dataType == Types.VARBINARY
        || dataType == Types.BINARY;
  }

  public boolean isNullable() {
    return isNullable;
  }

  public void setNullable(final boolean nullable) {
    this.isNullable = nullable;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public boolean isGlobal() {
    return isGlobal;
  }

  public void setGlobal(final boolean global) {
    this.isGlobal = global;
  }

  public boolean isCaseSensitive() {
    return isCaseSensitive;
  }

  public boolean isPresentOnLayout() {
    return presentOnLayout;
  }

  /**
   * Never null: a null set through setAutoEnter reads as Unknown, which differs from the None the
   * constructor uses for a missing value.
   */
  @NotNull
  public AutoEnter getAutoEnter() {
    return (autoEnter == null ? AutoEnter.Unknown : autoEnter);
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Compares the stored fields except typeName and presentOnLayout; the resolved class and the
   * cached converter are left out because they are derived from stored fields.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ColumnInfo that = (ColumnInfo) o;

    return isIndexed == that.isIndexed
        && isAutoIncrement == that.isAutoIncrement
        && isNullable == that.isNullable
        && maxRepetitions == that.maxRepetitions
        && isSummary == that.isSummary
        && isGlobal == that.isGlobal
        && isCaseSensitive == that.isCaseSensitive
        && isCalculation == that.isCalculation
        && isEnum == that.isEnum
        && dataType == that.dataType
        && writeable == that.writeable
        && Objects.equals(name, that.name)
        && Objects.equals(size, that.size)
        && Objects.equals(precision, that.precision)
        && Objects.equals(comment, that.comment)
        && autoEnter == that.autoEnter
        && Objects.equals(defaultValue, that.defaultValue)
        && Objects.equals(nodeJavaClassName, that.nodeJavaClassName);
  } // equals

  /**
   * Hashes the same fields equals compares, keeping the two consistent. The setters change some of
   * them, so a column mutated while in a hash-based collection may no longer be found there.
   */
  @Override
  public int hashCode() {
    return Objects.hash(
        name,
        isIndexed,
        isAutoIncrement,
        isNullable,
        size,
        precision,
        maxRepetitions,
        isSummary,
        isGlobal,
        isCaseSensitive,
        isCalculation,
        comment,
        autoEnter,
        defaultValue,
        nodeJavaClassName,
        isEnum,
        dataType,
        writeable);
  }

  /**
   * The order of checks matters. Related, global and summary columns are ruled out first, then
   * BIT, BOOLEAN and TINYINT, whatever isNumber says of them, then every other number is allowed.
   * An unsigned TINYINT built through the raw-type constructor already holds SMALLINT and is not
   * caught by the second check. Of the rest, only OTHER, the listed character types and ROWID
   * qualify, so DATE or BLOB gives false.
   */
  public boolean isPrimaryKeyEligible() {
    if (isRelated() || isGlobal() || isSummary()) {
      return false;

    } else if (dataType == Types.BIT || dataType == Types.BOOLEAN || dataType == Types.TINYINT) {
      return false;

    } else if (isNumber()) {
      return true;

    } else {
      return dataType == Types.OTHER
          || dataType == Types.VARCHAR
          || dataType == Types.CHAR
          || dataType == Types.LONGNVARCHAR
          || dataType == Types.LONGVARCHAR
          || dataType == Types.NCHAR
          || dataType == Types.ROWID;
    }
  }

  /**
   * Changing the type after the first non-null conversion does not affect the cached target class
   * or converter.
   */
  public void setDataType(final int dataType) {
    this.dataType = dataType;
  }

  /**
   * Accepts null; getAutoEnter then reports Unknown.
   */
  public void setAutoEnter(final AutoEnter autoEnter) {
    this.autoEnter = autoEnter;
  }

  /**
   * Only the name is checked; every other field may be null or unset.
   */
  public void validate() throws FeedbackException {
    if (name == null) {
      throw new FeedbackException("Colunmn name is null: " + toString());
    }
  }

  /**
   * The name is looked up from the current, possibly widened, type code.
   */
  public String getDataTypeName() {
    return JDBCUtils.getDataTypeName(dataType);
  }

  /**
   * Serializable so the converters can be held in fields of this Serializable class. The table
   * name argument appears only in warning messages.
   */
  interface ExternalTypeConverter extends Serializable {
    Object convertExternalValueToStatedDataType(Object o, ColumnInfo ci, String tableName);
  }

  /**
   * Null until the first non-null conversion, and null again after deserialization, which makes
   * the next conversion choose it again.
   */
  private transient ExternalTypeConverter externalTypeConverter;

  /**
   * Used for Object columns and for classes with no converter; it returns the input unchanged.
   */
  static final ExternalTypeConverter noConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          return o;
        }
      };

  /**
   * Each converter below follows the same pattern: it passes the column's nullability to
   * BasicTypeConverter and, on IllegalArgumentException, logs a warning and returns the original
   * input, so a failed conversion reaches the caller unconverted instead of throwing.
   */
  static final ExternalTypeConverter stringConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToString(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to integer for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  /**
   * Chosen for INTEGER columns and for signed SMALLINT columns widened from unsigned.
   */
  static final ExternalTypeConverter integerConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToInteger(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to integer for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  /**
   * Chosen for FLOAT and REAL types, or for an explicit Float class name.
   */
  static final ExternalTypeConverter floatConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToFloat(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to float for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  /**
   * Chosen for BIGINT, including INTEGER columns widened from unsigned.
   */
  static final ExternalTypeConverter longConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToLong(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to long for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  /**
   * Chosen only for DOUBLE or an explicit Double class name; FLOAT maps to Float instead.
   */
  static final ExternalTypeConverter doubleConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToDouble(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to double for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  /**
   * Serves both BIT and BOOLEAN columns.
   */
  static final ExternalTypeConverter booleanConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToBoolean(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to boolean for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  /**
   * Reached only for signed TINYINT, since unsigned TINYINT is widened to SMALLINT.
   */
  static final ExternalTypeConverter byteConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToByte(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to byte for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  /**
   * Reached for signed SMALLINT and for TINYINT widened from unsigned.
   */
  static final ExternalTypeConverter shortConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToShort(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to short for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  /**
   * Chosen for TIMESTAMP columns or an explicit java.sql.Timestamp class name.
   */
  static final ExternalTypeConverter timestampConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToTimestamp(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to timestamp for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  /**
   * Matches java.sql.Date only; a java.util.Date class name would fall to the warning branch.
   */
  static final ExternalTypeConverter dateConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToSqlDate(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to java.sql.Date for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  /**
   * Chosen for TIME columns or an explicit java.sql.Time class name.
   */
  static final ExternalTypeConverter timeConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToTime(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to java.sql.Time for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  /**
   * Only an explicit BigDecimal class name selects this; NUMERIC and DECIMAL types use
   * numberConverter.
   */
  static final ExternalTypeConverter bigDecimalConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToBigDecimal(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to BigDecimal for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  /**
   * The default for NUMERIC and DECIMAL columns without a class name, because checkNodeJavaClass
   * maps both to Number.
   */
  static final ExternalTypeConverter numberConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToNumber(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to number for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  /**
   * The value is converted through convertObjectToCharacterStream, so the result is whatever that
   * method returns, not necessarily a Clob.
   */
  static final ExternalTypeConverter clobConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToCharacterStream(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to character stream for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  /**
   * No data type maps to XMLGregorianCalendar, so only an explicit class name selects this
   * converter.
   */
  static final ExternalTypeConverter xmlGregorianCalendarConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          try {
            return BasicTypeConverter.convertObjectToXMLGregorianCalendar(o, ci.isNullable());

          } catch (IllegalArgumentException e) {
            log.log(
                Level.WARNING,
                "Error when converting input value '"
                    + o
                    + "' to timestamp for destination column '"
                    + ci.getName()
                    + "' in table '"
                    + myTableName
                    + "'",
                e);
            return o;
          }
        }
      };

  @JsonIgnore
  final ExternalTypeConverter enumConverter =
      new ExternalTypeConverter() {
        private static final long serialVersionUID = 1L;

        public Object convertExternalValueToStatedDataType(
            final Object o, final ColumnInfo ci, final String myTableName) {
          // The input is first normalized to a string, so an enum column holding constant RED
          // accepts "RED" and returns RED.
          String stringValue =
              (String) ColumnInfo.stringConverter.convertExternalValueToStatedDataType(o, ci, myTableName);

          // Reloads the enum class from its name if the transient field was cleared by
          // deserialization.
          checkNodeJavaClass();
          final @SuppressWarnings("rawtypes") Class<? extends Enum> c = (Class<? extends Enum>) _nodeJavaClass;
          return Enum.valueOf(c, stringValue);
        }
      };
} // ColumnInfo
