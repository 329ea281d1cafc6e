// Stand-in for the host platform's MessageLatencyManager: gathers per-direction message latencies.
package com.prilavia.sma;

public final class MessageLatencyManager {
    public enum MessagingDirection {
        Inbound, Outbound
    }

    /** Global switch for taking latency timestamps; off unless the host sets it. */
    public static boolean captureMsgLatencyStats;

    private final long[] count = new long[2];
    private final long[] total = new long[2];

    /** Adds the view's serialize-to-wire (outbound) or wire-to-deserialize (inbound) time. */
    public synchronized void update(MessageView view, MessagingDirection direction) {
        int d = direction.ordinal();
        count[d]++;
        total[d] += direction == MessagingDirection.Outbound
                    ? view.getPostWireSendTs() - view.getPreSerializeTs()
                    : view.getPreDeserializeTs() - view.getPostWireTs();
    }

    @Override
    public synchronized String toString() {
        return "MessageLatencyManager[inbound: n=" + count[0] + ", total=" + total[0]
               + "; outbound: n=" + count[1] + ", total=" + total[1] + "]";
    }
}
