/*
 * Connection properties for a database reached through a user-supplied JDBC driver class and URL.
 * setJdbcURL checks and splits the URL, then passes the host and database name it finds to the
 * inherited setters, so those values follow the URL. writeFields and readFields add the two extra
 * fields to the parent's JSON handling, and equals and hashCode add them to the parent's
 * comparison. getType returns the type given to the constructor, or a shared GenericSQL instance
 * when that is null.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.mirror.model.dbtypes.GenericSQL;

import java.io.IOException;
import java.net.InetAddress;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomJDBCProperties extends SqlProperties {

    private static final long serialVersionUID = 5720151121132292737L;
    private static final Logger log = Logger.getLogger( CustomJDBCProperties.class.getName() );
    /**
     * A single GenericSQL instance shared by every CustomJDBCProperties built without a type.
     */
    private static final DatabaseType2 databaseType = new GenericSQL();

    private String driverClassName;
    private String jdbcURL;
    /**
     * May be null. It is not part of equals or hashCode.
     */
    private final IDatabaseType type;

    public CustomJDBCProperties(IDatabaseType type, UUID uniqueId) {
        super( uniqueId );
        this.type = type;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        // If driverClassName is empty, set null 
        // to make sure empty driverClassName wouldn't be used for loading driver
        if("".equals(driverClassName)){
            driverClassName = null;
        }
        this.driverClassName = driverClassName;
    }

    @Override
    public void writeFields( JsonGenerator gen ) throws IOException {
        super.writeFields( gen );
        gen.writeStringField( "driverClassName", driverClassName );
        gen.writeStringField( "jdbcURL", jdbcURL );
    }

    @Override
    public void readFields( JsonNode node, JsonParser p ) {
        super.readFields( node, p );
        // The values are assigned directly and do not go through the setters. An empty
        // driverClassName stays empty, and hostname and database are not derived again from
        // jdbcURL here.
        driverClassName = node.get( "driverClassName" ).textValue();
        jdbcURL = node.get( "jdbcURL" ).textValue();
    }

    public String getJdbcURL() {
        return jdbcURL;
    }

    public void setJdbcURL( String jdbcURL ) {
        // The field is stored before any check. If the URL is rejected, the new value stays in
        // jdbcURL, while hostname and database keep their earlier values.
        this.jdbcURL = jdbcURL;
        if (!jdbcURL.startsWith( "jdbc:" )) {
            throw new IllegalArgumentException( "Invalid JDBC URL, must start with 'jdbc:'. Supply a JDBC URL in the format jdbc:<subprotocol>://<hostname>:<port>/<databaseName>"  );
        }
        final String[] urlParts = jdbcURL.split( "://" );
        if (urlParts.length < 2) {
            throw new IllegalArgumentException( "Invalid JDBC URL. Supply a JDBC URL in the format jdbc:<subprotocol>://<hostname>:<port>/<databaseName>"  );
        }
        // Continuing the trace gives [dbhost:5432, sales;ssl=true]. Extra path segments after the
        // database are ignored, so ".../sales/x" still yields "sales".
        final String[] hostAndDb = urlParts[1].split("/");
        if (hostAndDb.length < 2) {
            throw new IllegalArgumentException( "Invalid JDBC URL, missing database name. Supply a JDBC URL in the format jdbc:<subprotocol>://<hostname>:<port>/<databaseName>" );
        }
        final String[] hostAndPort = hostAndDb[0].split(":"); //hostname or hostname:port

        // The DB will be the db param string up to ';'
        final String dbName = hostAndDb[1].split( ";" )[0];

        String hostName;
        try {
            // Only the host part, "dbhost", is resolved, and that may mean a network lookup. If it
            // resolves, the stored hostname keeps the port, "dbhost:5432". If it does not, the
            // whole URL becomes the hostname.
            InetAddress.getByName(hostAndPort[0]); //Throws if the hostname cannot be resolved
            hostName = hostAndDb[0];
        } catch (Exception e) {
            // Fall back to using the whole JDBC URL as the hostname
            log.log( Level.WARNING, "Could not set Hostname to " + hostAndDb[0] + " so set it to " + jdbcURL, e );
            hostName = jdbcURL;
        }

        setHostname( hostName );
        setDatabase( dbName );
    }

    @Override
    public IDatabaseType getType() {
        // The constructor's type (a subclass such as RedShift passes its own), else the shared GenericSQL instance.
        return type != null ? type : databaseType;
    }

    @Override
    public boolean equals( Object o ) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The parent's comparison runs first. After it, only driverClassName and jdbcURL are
        // compared, not type.
        if (!super.equals(o)) return false;

        CustomJDBCProperties that = (CustomJDBCProperties) o;

        if (driverClassName != null ? !driverClassName.equals( that.driverClassName ) : that.driverClassName != null) return false;
        return jdbcURL != null ? jdbcURL.equals( that.jdbcURL ) : that.jdbcURL == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the usual multiply-by-31 combination over the same two fields that equals checks,
        // so hashCode stays consistent with equals.
        result = 31 * result + (driverClassName != null ? driverClassName.hashCode() : 0);
        result = 31 * result + (jdbcURL != null ? jdbcURL.hashCode() : 0);
        return result;
    }
}
