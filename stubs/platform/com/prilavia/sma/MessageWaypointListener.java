// Stand-in for the host platform's MessageWaypointListener: names the points on a message's path.
package com.prilavia.sma;

public interface MessageWaypointListener {
    /** r: raw receive, d1: inbound dispatch, s1: send requested, s2: serialized, w1/w2: before/after wire. */
    enum Waypoint {
        r, d1, s1, s2, w1, w2
    }

    enum MessagingDirection {
        Inbound, Outbound
    }
}
