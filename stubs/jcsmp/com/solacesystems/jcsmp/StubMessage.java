// Stand-in for JCSMP's message implementation: one BytesMessage class for sent and received
// messages, carried by the in-process broker in solstub.
package com.solacesystems.jcsmp;

import java.util.LinkedHashMap;
import java.util.Map;

import solstub.Router;

/**
 * Parts: binary attachment (setData/writeAttachment), XML content (writeBytes), user data and
 * properties. A message received on a flow carries its id and acks through the flow.
 */
final class StubMessage implements BytesMessage {

    private byte[] _attachment;
    private byte[] _content;
    private byte[] _userData;
    private Props _properties;
    private boolean _persistent;
    private Object _correlationKey;
    private final Destination _destination;
    private final long _id;
    private final Router.Flow _flow;

    /** A new message to send. */
    StubMessage() {
        _destination = null;
        _id = 0;
        _flow = null;
    }

    /** A received message; flow is null for direct delivery. */
    StubMessage(solstub.Message m, Router.Flow flow) {
        _attachment = m.attachment;
        _content = m.content;
        _userData = m.userData;
        _properties = m.properties == null ? null : new Props(m.properties);
        _destination = m.topic == null ? null : JCSMPFactory.onlyInstance().createTopic(m.topic);
        _id = m.id;
        _flow = flow;
    }

    /** The router's form of this message, sent to the topic. */
    solstub.Message toMessage(String topic) {
        solstub.Message m = new solstub.Message();
        m.topic = topic;
        m.attachment = _attachment;
        m.content = _content;
        m.userData = _userData;
        m.properties = _properties == null ? null : _properties._values;
        m.persistent = _persistent;
        return m;
    }

    Object correlationKey() {
        return _correlationKey;
    }

    @Override
    @Deprecated
    public long getMessageIdLong() {
        return _id;
    }

    @Override
    public void ackMessage() {
        if (_flow != null) {
            _flow.ack(_id);
        }
    }

    @Override
    public Destination getDestination() {
        return _destination;
    }

    @Override
    public int getContentLength() {
        return _content == null ? 0 : _content.length;
    }

    @Override
    public int readContentBytes(byte[] buffer) {
        return copy(_content, buffer);
    }

    @Override
    public SDTMap getProperties() {
        return _properties;
    }

    @Override
    public void setProperties(SDTMap properties) {
        _properties = (Props) properties;
    }

    @Override
    public boolean hasUserData() {
        return _userData != null;
    }

    @Override
    public byte[] getUserData() {
        return _userData;
    }

    @Override
    public void setUserData(byte[] userData) {
        _userData = userData == null ? null : userData.clone();
    }

    @Override
    public void setDeliveryMode(DeliveryMode mode) {
        // In this stub only PERSISTENT makes the router spool and ack the message, so
        // NON_PERSISTENT goes out like DIRECT, whereas a Solace broker also gives non-persistent
        // messages guaranteed delivery.
        _persistent = mode == DeliveryMode.PERSISTENT;
    }

    @Override
    public void setCorrelationKey(Object key) {
        _correlationKey = key;
    }

    @Override
    public int writeAttachment(byte[] data) {
        _attachment = data.clone();
        return data.length;
    }

    @Override
    public int getAttachmentContentLength() {
        return _attachment == null ? 0 : _attachment.length;
    }

    @Override
    public int readAttachmentBytes(byte[] buffer) {
        return copy(_attachment, buffer);
    }

    @Override
    public void writeBytes(byte[] data) {
        _content = data == null ? null : data.clone();
    }

    @Override
    public void setData(byte[] data) {
        _attachment = data == null ? null : data.clone();
    }

    @Override
    public byte[] getData() {
        return _attachment;
    }

    private static int copy(byte[] from, byte[] to) {
        int n = from == null ? 0 : Math.min(from.length, to.length);
        if (n > 0) {
            System.arraycopy(from, 0, to, 0, n);
        }
        return n;
    }

    /** A message's properties: byte arrays by name. */
    static final class Props implements SDTMap {
        private final Map<String, byte[]> _values;

        Props() {
            _values = new LinkedHashMap<>();
        }

        Props(Map<String, byte[]> values) {
            _values = values;
        }

        @Override
        public byte[] getBytes(String key) {
            return _values.get(key);
        }

        @Override
        public void putBytes(String key, byte[] value, int offset, int length) {
            byte[] b = new byte[length];
            System.arraycopy(value, offset, b, 0, length);
            _values.put(key, b);
        }
    }
}
