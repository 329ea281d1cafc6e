// Stand-in for JCSMP's StatType: the session counters the stand-in router keeps.
package com.solacesystems.jcsmp.statistics;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import solstub.Router;

/** A session statistic; its id is the matching solstub counter's ordinal. */
public final class StatType {

    public static final StatType TOTAL_MSGS_SENT = new StatType(Router.Stat.MSGS_SENT, "TOTAL_MSGS_SENT");
    public static final StatType TOTAL_BYTES_SENT = new StatType(Router.Stat.BYTES_SENT, "TOTAL_BYTES_SENT");
    public static final StatType RELIABLE_PERSISTENT_MSGS_SENT =
            new StatType(Router.Stat.PERSISTENT_MSGS_SENT, "RELIABLE_PERSISTENT_MSGS_SENT");
    public static final StatType RELIABLE_DIRECT_MSGS_SENT =
            new StatType(Router.Stat.DIRECT_MSGS_SENT, "RELIABLE_DIRECT_MSGS_SENT");
    public static final StatType RELIABLE_MSGS_SENT_CONFIRMED =
            new StatType(Router.Stat.MSGS_SENT_CONFIRMED, "RELIABLE_MSGS_SENT_CONFIRMED");
    public static final StatType TOTAL_MSGS_RECVED = new StatType(Router.Stat.MSGS_RECEIVED, "TOTAL_MSGS_RECVED");
    public static final StatType TOTAL_BYTES_RECVED = new StatType(Router.Stat.BYTES_RECEIVED, "TOTAL_BYTES_RECVED");
    public static final StatType RELIABLE_PERSISTENT_MSGS_RECVED =
            new StatType(Router.Stat.PERSISTENT_MSGS_RECEIVED, "RELIABLE_PERSISTENT_MSGS_RECVED");
    public static final StatType RELIABLE_DIRECT_MSGS_RECVED =
            new StatType(Router.Stat.DIRECT_MSGS_RECEIVED, "RELIABLE_DIRECT_MSGS_RECVED");
    public static final StatType RELIABLE_MSGS_RECVED_ACKED =
            new StatType(Router.Stat.MSGS_RECEIVED_ACKED, "RELIABLE_MSGS_RECVED_ACKED");

    /**
     * elements() enumerates only these ten statistics in this stub, each tied to a router counter,
     * whereas JCSMP's StatType defines many more session statistics.
     */
    private static final List<StatType> ALL = List.of(TOTAL_MSGS_SENT, TOTAL_BYTES_SENT,
            RELIABLE_PERSISTENT_MSGS_SENT, RELIABLE_DIRECT_MSGS_SENT, RELIABLE_MSGS_SENT_CONFIRMED, TOTAL_MSGS_RECVED,
            TOTAL_BYTES_RECVED, RELIABLE_PERSISTENT_MSGS_RECVED, RELIABLE_DIRECT_MSGS_RECVED, RELIABLE_MSGS_RECVED_ACKED);

    private final int _id;
    private final String _label;

    private StatType(Router.Stat stat, String label) {
        _id = stat.ordinal();
        _label = label;
    }

    public static Enumeration<StatType> elements() {
        return Collections.enumeration(ALL);
    }

    public int getId() {
        return _id;
    }

    public String getLabel() {
        return _label;
    }

    @Override
    public String toString() {
        return _label;
    }
}
