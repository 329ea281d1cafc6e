// Stand-in broker's message (no real broker runs here): the parts a Solace message carries.
package solstub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message as the in-process router carries it. The router copies it on publish and on each
 * delivery, so no two holders share a copy.
 */
public final class Message {

    /** Destination topic. */
    public String topic;
    /** Binary attachment, XML content and user data; null when absent. */
    public byte[] attachment, content, userData;
    /** User properties, each a byte array; null when absent. */
    public Map<String, byte[]> properties;
    /** Guaranteed delivery: spooled to matching queues and acked to the publisher. */
    public boolean persistent;
    /** Id of a spooled message delivered on a flow; 0 for direct delivery. */
    public long id;
    /** Delivered on a flow before and not acked. */
    public boolean redelivered;

    /** A deep copy. */
    public Message copy() {
        Message m = new Message();
        m.topic = topic;
        m.attachment = attachment == null ? null : attachment.clone();
        m.content = content == null ? null : content.clone();
        m.userData = userData == null ? null : userData.clone();
        if (properties != null) {
            m.properties = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> e : properties.entrySet()) {
                m.properties.put(e.getKey(), e.getValue() == null ? null : e.getValue().clone());
            }
        }
        m.persistent = persistent;
        m.id = id;
        m.redelivered = redelivered;
        return m;
    }

    /** Bytes the message takes on the spool and on the wire: all parts and properties. */
    public int size() {
        int n = len(attachment) + len(content) + len(userData);
        if (properties != null) {
            for (Map.Entry<String, byte[]> e : properties.entrySet()) {
                n += e.getKey().length() + len(e.getValue());
            }
        }
        return n;
    }

    private static int len(byte[] b) {
        return b == null ? 0 : b.length;
    }
}
