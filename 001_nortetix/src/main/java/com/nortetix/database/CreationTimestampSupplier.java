/*
 * Supplies the current time as a default value, ignoring the connection it is given.
 */
package com.nortetix.database;

import java.sql.Connection;
import java.util.Date;
import java.util.function.Function;

public class CreationTimestampSupplier implements Function<Connection, Date> {

    @Override
    public Date apply(Connection input) {
        return new Date();
    }
}
