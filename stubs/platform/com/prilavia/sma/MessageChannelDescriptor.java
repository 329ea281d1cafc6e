// Stand-in for the host platform's MessageChannelDescriptor: a channel's name, QoS and wire id.
package com.prilavia.sma;

public final class MessageChannelDescriptor {
    private final String name;
    private final MessageChannel.Qos qos;
    private final short id;

    public MessageChannelDescriptor(String name, MessageChannel.Qos qos) {
        this(name, qos, (short) 0);
    }

    /** @param id the channel's wire id; 32767 marks the catch-all channel */
    public MessageChannelDescriptor(String name, MessageChannel.Qos qos, short id) {
        this.name = name;
        this.qos = qos;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public MessageChannel.Qos getChannelQos() {
        return qos;
    }

    public short getId() {
        return id;
    }

    @Override
    public String toString() {
        return "MessageChannelDescriptor[" + name + ", " + qos + ", id=" + id + "]";
    }
}
