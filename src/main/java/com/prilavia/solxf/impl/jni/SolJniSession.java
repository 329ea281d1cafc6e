/*
 * Connects the session interface to native code. The constructor flattens the connection
 * properties into a key/value string array, passes it to nativeCreate and keeps the returned long
 * handle. Every later call passes that handle to a static native method. Flow receivers, producers
 * and consumers are created with the same raw handle, so they rely on it until close destroys it.
 * Statistics come back from native code as one semicolon-separated string, which parseStats
 * rewrites into labelled, comma-terminated entries.
 */
package com.prilavia.solxf.impl.jni;

import com.prilavia.lang.XString;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.solxf.ISolFlowReceiver;
import com.prilavia.solxf.ISolMessageConsumer;
import com.prilavia.solxf.ISolMessageListener;
import com.prilavia.solxf.ISolMessageProducer;
import com.prilavia.solxf.ISolPublishEventHandler;
import com.prilavia.solxf.ISolQueue;
import com.prilavia.solxf.ISolSession;
import com.prilavia.util.UtlProps;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Wraps one native session handle. Every operation passes _nthis to a native method, and close
 * sets the handle back to 0 once it is destroyed.
 */
final public class SolJniSession implements ISolSession {

    SolJniSession(
        final String host,
        final String userName,
        final Properties props,
        final Properties solxfProps
    ) throws SmaException {
        // Both flags default to false when the solxf properties do not set them.
        _writePayloadInXmlContent = UtlProps.getValue(solxfProps,"write_payload_in_xml_content",false);
        _readPayloadFromXmlContent = UtlProps.getValue(solxfProps,"read_payload_from_xml_content",false);
        // This check runs before nativeCreate, so a configuration that asks for XML-content
        // payload writing is rejected before any native session is allocated.
        if (_writePayloadInXmlContent) {
            throw new SmaPermanentException("write_payload_in_xml_content is not supported in JNI binding");
        }
        // If nativeCreate throws, the assignment never happens and the half-built object cannot be
        // used.
        _nthis = nativeCreate(props2Array(props));
        _props = props;
    }

    /* native methods */
    private final static native long nativeCreate(
        String[] props
    ) throws SmaException;

    private final static native void nativeConnect(
        long nthis
    ) throws SmaException;

    private final static native boolean nativeIsCapable(
        long nthis,
        String capability
    );

    private final static native String nativeGetRouterName(
        long nthis
    );

    private final static native void nativeProvision(
        long nthis,
        String queueName,
        int permission,
        int accessType,
        int quota,
        boolean respectsMsgTtl
    ) throws SmaException;

    private final static native void nativeAddSubscription(
        long nthis,
        String topic
    ) throws SmaException;

    private final static native void nativeAddSubscription(
        long nthis,
        String queueName,
        String topic
    ) throws SmaException;

    private final static native void nativeRemoveSubscription(
        long nthis,
        String topic
    ) throws SmaException;

    private final static native void nativeRemoveSubscription(
        long nthis,
        String queueName,
        String topic
    ) throws SmaException;

    private final static native String nativeGetStats(
        long nthis
    );

    private final static native String nativeGetVersion(
        long nthis
    );

    private final static native void nativeDestroy(
        long nthis
    );

    final static String[] props2Array(
        Properties props
    ) {
        // Two slots per property: keys go at even indices and values at the following odd index.
        // For example, {a=1, b=2} gives [a, 1, b, 2], in whatever order propertyNames yields the
        // keys.
        String[] ret = new String[props.size() * 2];
        Enumeration<?> enumeration = props.propertyNames();
        // The loop header never increments i; the two i++ writes below move it two slots per
        // entry.
        for (int i = 0; enumeration.hasMoreElements(); ) {
            String key = (String) enumeration.nextElement();
            String val = props.getProperty(key);
            ret[i++] = key;
            ret[i++] = val;
        }
        return ret;
    }

    /* {@inheritDoc} */
    @Override
    final public void connect(
    ) throws SmaException {
        nativeConnect(_nthis);
    }

    /* {@inheritDoc} */
    @Override
    final public boolean isCapable(
        CapabilityType capability
    ) {
        // Each supported enum value maps to the capability name string that the native side
        // checks. A null capability throws NullPointerException at the switch itself.
        switch(capability) {
            case ENDPOINT_MANAGEMENT : return nativeIsCapable(_nthis, "SESSION_CAPABILITY_ENDPOINT_MANAGEMENT");
            case QUEUE_SUBSCRIPTIONS : return nativeIsCapable(_nthis, "SESSION_CAPABILITY_QUEUE_SUBSCRIPTIONS");
        }
        // Reached only by an enum value with no case above.
        throw new IllegalArgumentException("unknown capability '" + capability + "'");
    }

    /* {@inheritDoc} */
    @Override
    final public String getRouterName(
    ) {
        return nativeGetRouterName(_nthis);
    }

    /* {@inheritDoc} */
    @Override
    final public void provision(
        ISolQueue queue,
        EndpointProperties properties
    ) throws SmaException {
        // The endpoint properties are unpacked into primitives, so the native call sees the values
        // as they were at call time.
        nativeProvision(_nthis,queue.getName(), properties.getPermission(), properties.getAccessType(), properties.getQuota(), properties.getRespectsMsgTTL());
    }

    /* {@inheritDoc} */
    @Override
    final public ISolFlowReceiver createFlow(
        ISolQueue queue,
        ISolMessageListener listener,
        final Properties props
    ) throws SmaException {
        // The flow receives the raw native handle, not this object, so it depends on the handle
        // staying live until close.
        return new SolJniFlowReceiver(_nthis, queue, listener, props);
    }

    /* {@inheritDoc} */
    @Override
    final public ISolMessageProducer createMessageProducer(
        ISolPublishEventHandler publishHandler
    ) throws SmaException {
        return new SolJniMessageProducer(_nthis, publishHandler);
    }

    /* {@inheritDoc} */
    @Override
    final public ISolMessageConsumer createMessageConsumer(
        ISolMessageListener listener
    ) throws SmaException {
        return new SolJniMessageConsumer(_nthis, listener);
    }

    /* {@inheritDoc} */
    @Override
    final public void addSubscription(
        XString topic
    ) throws SmaException {
        nativeAddSubscription(_nthis,topic.getValue());
    }

    /* {@inheritDoc} */
    @Override
    final public void addSubscription(
        ISolQueue queue,
        XString topic
    ) throws SmaException {
        nativeAddSubscription(_nthis,queue.getName(), topic.getValue());
    }

    /* {@inheritDoc} */
    @Override
    final public void removeSubscription(
        XString topic
    ) throws SmaException {
        nativeRemoveSubscription(_nthis, topic.getValue());
    }

    /* {@inheritDoc} */
    @Override
    final public void removeSubscription(
        ISolQueue queue,
        XString topic
    ) throws SmaException {
        nativeRemoveSubscription(_nthis,queue.getName(), topic.getValue());
    }

    /* {@inheritDoc} */
    @Override
    final public void close(
    ) {
        // The handle is 0 once destroyed, so a second close destroys nothing.
        if (_nthis != 0) {
            nativeDestroy(_nthis);
            _nthis = 0;
        }
    }

    /* {@inheritDoc} */
    @Override
    final public void getStats(
        String statsAreaHeading,
        boolean isProducer,
        StringBuilder builder
    ) {
        // The native call returns the raw statistics string, and parseStats appends the formatted
        // result to the caller's builder.
        parseStats(statsAreaHeading, isProducer, nativeGetStats(_nthis), builder);
    }

    private final static void parseStats(
        final String statsAreaHeading,
        final boolean isProducer,
        final String stats,
        final StringBuilder sb
    ) {
        // A null string from native code appends nothing.
        if (stats == null) {
            return;
        }

        // Each pass takes the text from pos up to the next ';', or up to the end if none remains.
        // For example, "a=1;;b=2" with heading "H" and isProducer true appends "H[P]a=1,H[P]b=2,".
        for (int pos = 0; pos < stats.length(); ) {
            int delim = stats.indexOf(';', pos);
            if (delim == -1) {
                delim = stats.length();
            }

            // An empty segment, such as two adjacent semicolons, is skipped without writing a
            // heading.
            if (delim == pos) {
                pos = delim + 1;
                continue;
            }

            sb.append(statsAreaHeading);
            sb.append("[");
            sb.append(isProducer ? "P" : "C");
            sb.append("]");
            // Appends only characters pos through delim-1, which leaves out the semicolon.
            sb.append(stats, pos, delim);
            sb.append(",");
            // Once delim reaches the string length, pos goes past the end and the loop stops. A
            // trailing ';' therefore adds no empty entry.
            pos = delim + 1;
        }

    }

    /* {@inheritDoc} */
    @Override
    final public String getVersion(
    ) {
        return nativeGetVersion(_nthis);
    }

    /* fields */
    private long _nthis;
    private final Properties _props;
    private final boolean _writePayloadInXmlContent;
    private final boolean _readPayloadFromXmlContent;
}
