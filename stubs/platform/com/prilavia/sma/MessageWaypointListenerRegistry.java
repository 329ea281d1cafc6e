// Stand-in for the host platform's MessageWaypointListenerRegistry. Nothing registers listeners with
// the stand-in, so dispatching is a no-op on the hot path.
package com.prilavia.sma;

public final class MessageWaypointListenerRegistry {
    private MessageWaypointListenerRegistry() {
    }

    public static void dispatch(MessageWaypointListener.Waypoint waypoint, MessageWaypointListener.MessagingDirection direction, Object subject) {
    }

    /** For a native address: spares the boxing. */
    public static void dispatch(MessageWaypointListener.Waypoint waypoint, MessageWaypointListener.MessagingDirection direction, long subject) {
    }
}
