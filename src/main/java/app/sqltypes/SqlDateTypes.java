/*
 * Builds the java.sql date support once, when the class loads. It checks whether java.sql.Date can
 * be found. If so, it sets converters that turn a java.util.Date into a java.sql.Date or a
 * Timestamp, and picks up the three handler adapters. Otherwise all five references stay null, so
 * callers must check sqlAvailable or null before use.
 */
package app.sqltypes;

import com.google.gson.internal.bind.DefaultDateTypeAdapter;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Exposes the java.sql date converters and handlers, or nulls where java.sql is missing.
 */
public final class SqlDateTypes {
    // whether java.sql classes are available
    public final static boolean sqlAvailable;

    // the java.sql.Date converter
    public static DefaultDateTypeAdapter.DateType dateAdapter;

    // the java.sql.Timestamp converter
    public static DefaultDateTypeAdapter.DateType timestampAdapter;

    public static SqlDateHandler.Adapter dateHandler;

    public static SqlTimeHandler.Adapter timeHandler;

    public static SqlCalendarHandler.Adapter calendarHandler;

    static {
        boolean sz;
        // Class.forName throws ClassNotFoundException when java.sql is absent from the runtime,
        // and that exception is the only signal used here.
        try {
            Class.forName("java.sql.Date");
            sz = true;
        } catch (ClassNotFoundException e) {
            sz = false;
        }

        sqlAvailable = sz;

        if (sqlAvailable) {
            dateAdapter =
                    new DefaultDateTypeAdapter.DateType(Date.class) {
                        @Override
                        public final java.util.Date deserialize(java.util.Date value) {
                            // Copies the millisecond value, so the result denotes the same instant
                            // as value.
                            return new Date(value.getTime());
                        }
                    };

            timestampAdapter =
                    new DefaultDateTypeAdapter.DateType(Timestamp.class) {
                        @Override
                        public final java.util.Date deserialize(java.util.Date value) {
                            // The Timestamp is built from the same milliseconds, so it also
                            // denotes the same instant as value.
                            return new Timestamp(value.getTime());
                        }
                    };

            dateHandler = SqlDateHandler.adapter;
            calendarHandler = SqlCalendarHandler.adapter;
            timeHandler = SqlTimeHandler.adapter;
        } else {
            dateAdapter = null;
            timestampAdapter = null;
            dateHandler = null;
            calendarHandler = null;
            timeHandler = null;
        }
    }
}
