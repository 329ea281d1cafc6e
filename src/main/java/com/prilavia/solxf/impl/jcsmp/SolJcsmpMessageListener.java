package com.prilavia.solxf.impl.jcsmp;

import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageWaypointListener;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaObject;
import com.prilavia.solxf.ISolMessageListener;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlTime;
import com.solacesystems.jcsmp.BytesMessage;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPReconnectEventHandler;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.XMLMessageListener;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * XMLMessageListener implementation for solace
 *
 */
public abstract class SolJcsmpMessageListener extends SmaObject
        implements XMLMessageListener, JCSMPReconnectEventHandler {

    /**
     * A message handler
     */
    private final ISolMessageListener _listener;

    /**
     * Use to check if the payload should be read from the XML content of the Solace message.
     * If false the reading of the solace content will be omitted.
     */
    private final boolean _readPayloadFromXmlContent;

    /**
     * Buffer holding the serialized message of the last received message
     */
    private IOBuffer _serializedMessage;

    /**
     * Buffer holding the serialized metadata of the last received message
     */
    private IOBuffer _serializedMetadata;

    /**
     * Buffer holding the serialized userdata of the last received message
     */
    private IOBuffer _serializedUserdata;

    /**
     * Temporary store for messages
     */
    private final static ConcurrentHashMap<Long, BytesXMLMessage> _tempMessageStore = new ConcurrentHashMap<Long, BytesXMLMessage>();

    /**
     * Constructor
     *
     * @param session The session the listener is used with.
     * @param listener The listener to notify of received messages and session events.
     * @param solxfProperties The SolXF properties.
     */
    public SolJcsmpMessageListener(JCSMPSession session, ISolMessageListener listener, Properties solxfProperties) {
        super(null);
        _listener = listener;
        // Defaults to false, so XML content is ignored unless enabled.
        _readPayloadFromXmlContent = UtlProps.getValue(solxfProperties, "read_payload_from_xml_content", false);
    }

    /**
     * Copies the message payload into '_serializedMessage'
     *
     * @param message The received SolJCSMP message
     *
     * @return the size of the serialized message
     */
    private final int prepareSerializedMessage(BytesXMLMessage message) {
        // Get the data attachment from the message - if it exists
        byte[] serializedMessageBytes = ((BytesMessage) message).getData();
        // Data not found in solace data call it means data is part of content and _readPayloadFromXmlContent is true.
        // Read it from xml content if specified.
        if (serializedMessageBytes == null && _readPayloadFromXmlContent) {
            // The fallback runs only when the binary attachment is absent and the property is
            // enabled.
            if (tracer.debug) {
                tracer.log("[SolJcsmpMessageListener] Content not found in binary attachment ... checking in XML content...'",
                        Tracer.Level.DEBUG);
            }
            // With zero-length content the bytes stay null and the method returns 0.
            if (message.getContentLength() > 0) {
                serializedMessageBytes = new byte[message.getContentLength()];
                int read = message.readContentBytes(serializedMessageBytes);
                // A short read discards the whole payload, so the listener sees length 0 rather
                // than a partial message.
                if (read != serializedMessageBytes.length) {
                    tracer.log("[SolJcsmpMessageListener] Unable to read all xml content bytes expected "+serializedMessageBytes.length+" but read"+read, Tracer.Level.SEVERE);
                    serializedMessageBytes = null;
                }
            } else {
                tracer.log("[SolJcsmpMessageListener] XML content is 0 length'", Tracer.Level.WARNING);
            }
        }
        if (serializedMessageBytes != null) {
            // copy the data attachment into _serializedMessage
            _serializedMessage = IOBuffer.ensureCapacity(_serializedMessage, serializedMessageBytes.length, false);
            _serializedMessage.putFrom(0, serializedMessageBytes, 0, serializedMessageBytes.length);
            return serializedMessageBytes.length;
        }
        // 0 means no payload; onReceive then passes address 0.
        return 0;
    }

    /**
     * Copies the metadata part from 'message' into '_serializedMetadata'
     *
     * @param message The received SolJCSMP message
     *
     * @return the size of the serialized metadata
     */
    private final int prepareSerializedMetadata(BytesXMLMessage message) throws JCSMPException {
        SDTMap props = message.getProperties();
        if (props != null) {
            // Metadata travels as a bytes property named "x-sma-metadata". A missing map or
            // property yields 0.
            byte[] serializedMetadataBytes = props.getBytes("x-sma-metadata");
            if (serializedMetadataBytes != null) {
                // Copy the metadata into _serializedMetadata
                _serializedMetadata = IOBuffer.ensureCapacity(_serializedMetadata, serializedMetadataBytes.length, false);
                _serializedMetadata.putFrom(0, serializedMetadataBytes, 0, serializedMetadataBytes.length);
                return serializedMetadataBytes.length;
            }
            // else no metadata...
        }
        // else no properties ..
        return 0;
    }

    /**
     * Copies the userdata part from 'message' into '_serializedUserdata'
     *
     * @param message The received SolJCSMP message
     *
     * @return the size of the serialized userdata
     */
    private final int prepareSerializedUserdata(BytesXMLMessage message) throws JCSMPException {
        if (message.hasUserData()) {
            // Copied only when hasUserData is true; otherwise the length is 0.
            byte[] serializedUserdataBytes = message.getUserData();
            // Copy the userdata into _serializedUserdata
            _serializedUserdata = IOBuffer.ensureCapacity(_serializedUserdata, serializedUserdataBytes.length, false);
            _serializedUserdata.putFrom(0, serializedUserdataBytes, 0, serializedUserdataBytes.length);
            return serializedUserdataBytes.length;
        }
        // else not present
        return 0;
    }

    @Override
    public final void onException(final JCSMPException e) {
        // Session failures reach the listener wrapped in SmaException.
        _listener.onSessionFailed(new SmaException(e));
    }

    /**
     * Receives a BytesXMLMessage notification.
     *
     * @param message The message
     */
    @Override
    public abstract void onReceive(BytesXMLMessage message);

    /**
     * Receives a BytesXMLMessage notification.
     *
     * @param message The message
     * @param isGuaranteed Whether the message is guaranteed and must be retained until acked.
     */
    protected final void onReceive(BytesXMLMessage message, boolean isGuaranteed) {
        // Stays 0 when latency capture is off, as the onMessage contract states.
        long postWireTs = 0;
        if (MessageLatencyManager.captureMsgLatencyStats) {
            postWireTs = UtlTime.now();
        }
        // Dispatched for every message, BytesMessage or not, before any copying.
        MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.r,
                MessageWaypointListener.MessagingDirection.Inbound,
                message
                );
        if (isGuaranteed) {
            // Guaranteed messages are held in a static map, shared by all listeners, until
            // ackMessage removes them. They are stored before the listener is called, so an ack
            // from inside onMessage finds them. A message that is later reported corrupt is stored
            // too.
            _tempMessageStore.put(message.getMessageIdLong(), message);
        }
        // Ensure message bytes are are read as bytes
        if (message instanceof BytesMessage) {
            if (tracer.debug) {
                tracer.log("[SolJcsmpMessageListener] Received a message on topic '" + message.getDestination().getName() + "'", Tracer.Level.DEBUG);
            }
            XString topic = XString.create(message.getDestination().getName());
            int serializedMessageLength = 0;
            int serializedMetadataLength = 0;
            int serializedUserdataLength = 0;
            // A failure while copying goes to onCorruptMessage with only the lengths completed so
            // far. A failure inside onMessage is only logged and never reported as corrupt.
            try {
                // Unmarshall message
                serializedMessageLength = prepareSerializedMessage(message);
                // Get the metadata from the message properties (if it exists)
                serializedMetadataLength = prepareSerializedMetadata(message);
                // Get the userdata attachment from the message - if it exists
                serializedUserdataLength = prepareSerializedUserdata(message);
                // Notify listener - after this call returns, the buffers may be overwritten by the next message
                try {
                    _listener.onMessage(
                            message.getMessageIdLong(),
                            serializedMessageLength > 0 ? _serializedMessage.getNativeAddress(): 0, serializedMessageLength,
                            serializedMetadataLength > 0 ? _serializedMetadata.getNativeAddress() : 0, serializedMetadataLength,
                            serializedUserdataLength > 0 ? _serializedUserdata.getNativeAddress() : 0, serializedUserdataLength,
                            topic, isGuaranteed, postWireTs);
                } catch (final Throwable thrown) {
                    tracer.log("[SolJcsmpMessageListener] Error in onMessage: " + UtlThrowable.prepareStackTrace(thrown),
                            Tracer.Level.SEVERE);
                }
            } catch (final Throwable thrown) {
                final String error = "[SolJcsmpMessageListener] Error unmarshalling inbound message: "
                        + thrown.getMessage();
                // onCorruptMessage
                try {
                    // A throwing corrupt-message handler is logged, so no exception reaches JCSMP.
                    _listener.onCorruptMessage(message.getMessageIdLong(), topic,
                            serializedMessageLength > 0 ? _serializedMessage.getNativeAddress(): 0, serializedMessageLength,
                            serializedMetadataLength > 0 ? _serializedMetadata.getNativeAddress() : 0, serializedMetadataLength,
                            new RuntimeException(error, thrown));
                } catch (final Throwable thrown2) {
                    tracer.log(
                            "[SolJcsmpMessageListener] Error in onCorruptMessage handler: "
                                    + UtlThrowable.prepareStackTrace(thrown2),
                                    Tracer.Level.SEVERE);
                }
            }
        } else {
            // topic stays null if the destination cannot be read. No payload is passed for such
            // messages, only metadata.
            XString topic = null;
            // Message type
            try {
                topic = XString.create(message.getDestination().getName());
                // not a BytesMessage
            } catch (final Throwable thrown) {
                tracer.log(
                        "[SolJcsmpMessageListener] Error getting topic from invalid message type: "
                                + thrown.getMessage(),
                                Tracer.Level.WARNING);
            }
            int serializedMetadataLength = 0;
            try {
                // Get the metadata from the message properties (if it exists)
                serializedMetadataLength = prepareSerializedMetadata(message);
            } catch (final Throwable thrown) {
                tracer.log(
                        "[SolJcsmpMessageListener] Error getting serialized metadata from invalid message type: "
                                + thrown.getMessage(),
                        Tracer.Level.WARNING);
            }

            // Notify callback
            try {
                // Message address and length are always 0 here, because the body is never read for
                // non-bytes messages.
                _listener.onCorruptMessage(
                        message.getMessageIdLong(), topic, 0, 0, serializedMetadataLength > 0 ? _serializedMetadata.getNativeAddress() : 0,
                        serializedMetadataLength,
                        new RuntimeException("Message is not of type BytesMessage '" + message.getClass()
                        + "' [unsupported message type]"));
            } catch (final Throwable thrown) {
                tracer.log(
                        "[SolJcsmpMessageListener] Error in onCorruptMessage handler: "
                                + UtlThrowable.prepareStackTrace(thrown),
                                Tracer.Level.SEVERE);
            }
        }

    }

    /**
     * Should be called to ack messages
     *
     * @param messageId
     */
    public final void ackMessage(long messageId) {
        // Only ids that were stored are acked; an unknown or already-acked id is ignored.
        BytesXMLMessage message = _tempMessageStore.get(messageId);
        if (null != message) {
            message.ackMessage();
            _tempMessageStore.remove(messageId);
        }
    }

    @Override
    public final boolean preReconnect() {
        _listener.onSessionReconnecting();
        // Always lets the reconnect go ahead after notifying the listener.
        return true;
    }

    @Override
    public final void postReconnect() {
        _listener.onSessionReconnected();
    }

    /**
     * Retrieves the buffered JCSMP message associated with the given message id.
     * @param messageId The id of the message to retrieve.
     * @return The associated message or null if not found.
     */
    public final BytesXMLMessage getMessage(final long messageId) {
        // Returns null for non-guaranteed or already-acked messages.
        return _tempMessageStore.get(messageId);
    }
}
