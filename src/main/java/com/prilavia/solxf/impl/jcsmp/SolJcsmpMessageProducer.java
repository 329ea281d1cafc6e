/*
 * Publishes serialized messages to topics and sends blocking request-reply calls over one JCSMP
 * session, and hands broker acknowledgements back to an ISolPublishEventHandler. The constructor
 * obtains the producer with this instance as its own publish event handler, so acks and errors for
 * sent messages come back through the callbacks at the end of the class. send copies the caller's
 * buffer slices into a Solace message, picks persistent or direct delivery from ackCorrelator, and
 * attaches either the caller's userdata or a timestamp block. For persistent sends, the
 * correlation key set in send is the key that responseReceivedEx and handleErrorEx later pass to
 * the handler.
 */
package com.prilavia.solxf.impl.jcsmp;

import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageWaypointListener;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaObject;
import com.prilavia.solxf.ESolException;
import com.prilavia.solxf.ISolMessageProducer;
import com.prilavia.solxf.ISolPublishEventHandler;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlBuffer;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlTime;
import com.solacesystems.jcsmp.BytesMessage;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.JCSMPErrorResponseException;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.JCSMPStreamingPublishCorrelatingEventHandler;
import com.solacesystems.jcsmp.Requestor;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.XMLMessageProducer;

import java.util.Properties;

public final class SolJcsmpMessageProducer extends SmaObject implements ISolMessageProducer, JCSMPStreamingPublishCorrelatingEventHandler {

	private final XMLMessageProducer _producer;
	private final Requestor _requestor;
	private final ISolPublishEventHandler _handler;
	/**
	 * Read once at construction from "write_payload_in_xml_content" (default false); it decides
	 * whether send puts the payload in a BytesMessage data area or in the XML content of a
	 * BytesXMLMessage.
	 */
	private final boolean _writePayloadInXmlContent;
	
	public SolJcsmpMessageProducer(JCSMPSession session, ISolPublishEventHandler handler, Properties solxfProperties) throws SmaException {
		super(null);
		try {
			_handler = handler;
			// Passing this registers the instance as the streaming publish event handler, which is
			// why the class also implements the JCSMP callback interface.
			_producer = session.getMessageProducer(this);
			// Used only by request; it shares the session with the producer.
			_requestor = session.createRequestor();
			_writePayloadInXmlContent = UtlProps.getValue(solxfProperties, "write_payload_in_xml_content", false);
		} catch (JCSMPErrorResponseException ex) {
			throw new ESolException(ex.getSubcodeEx(), ex.getMessage());
		} catch (JCSMPException e) {
			throw new SmaException(e);
		}
	}
	
	@Override
	public final byte[] request(XString requestTopic, byte[] requestContent, long timeoutMillis) throws SmaException {
		try {
			BytesXMLMessage requestMsg = _producer.createBytesXMLMessage();
			// The request payload goes in the binary attachment, and the reply is read back from
			// its attachment only.
			requestMsg.writeAttachment(requestContent);
			// Blocks for at most timeoutMillis; a topic object is built from the XString on every
			// call.
			BytesXMLMessage replyMsg = _requestor.request(requestMsg, timeoutMillis, JCSMPFactory.onlyInstance().createTopic(requestTopic.getValue()));
			byte reply[] = new byte[replyMsg.getAttachmentContentLength()];
			replyMsg.readAttachmentBytes(reply);
			return reply;
		} catch (JCSMPException e) {
			throw new SmaException("Error sending Jcsmp request: " + e.getMessage(), e);
		}
	}

	@Override
	public final long send(
		IOBuffer serializedMessage, int serializedMessageOffset, int serializedMessageLength
		, IOBuffer serializedMetadata, int serializedMetadataOffset, int serializedMetadataLength
		, IOBuffer serializedUserdata, int serializedUserdataOffset, int serializedUserdataLength
		, XString destination, long originTs, long ackCorrelator
	) throws SmaException {
		if (tracer.debug) {			
			tracer.log("[SolJcsmpMessageProducer] Sending message...", Tracer.Level.DEBUG);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMessage=" + serializedMessage, Tracer.Level.DEBUG);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMessageOffset=" + serializedMessageOffset, Tracer.Level.DEBUG);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMessageLength=" + serializedMessageLength, Tracer.Level.DEBUG);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMetadata=" + serializedMetadata, Tracer.Level.DEBUG);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMetadataOffset=" + serializedMetadataOffset, Tracer.Level.DEBUG);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMetadataLength=" + serializedMetadataLength, Tracer.Level.DEBUG);
			tracer.log("[SolJcsmpMessageProducer] ...serializedUserdata=" + serializedUserdata, Tracer.Level.DEBUG);
			tracer.log("[SolJcsmpMessageProducer] ...serializedUserdataOffset=" + serializedUserdataOffset, Tracer.Level.DEBUG);
			tracer.log("[SolJcsmpMessageProducer] ...serializedUserdataLength=" + serializedUserdataLength, Tracer.Level.DEBUG);
			tracer.log("[SolJcsmpMessageProducer] ...destination=" + destination, Tracer.Level.DEBUG);
		}
		
		try {
			// Copies exactly serializedMessageLength bytes starting at the offset into a fresh
			// array; for example, offset 4 and length 10 copy buffer positions 4 through 13.
			byte[] serializedMessageBytes = new byte[serializedMessageLength];		
			serializedMessage.getTo(serializedMessageOffset, serializedMessageBytes, 0, serializedMessageLength);
			BytesXMLMessage outbound;
			
			if(!_writePayloadInXmlContent) {
				if (tracer.debug) {
					tracer.log("[SolJcsmpMessageProducer] ...writing " + serializedMessageLength + " bytes to solace bytes message...", Tracer.Level.DEBUG);
				}
				BytesMessage message = _producer.createBytesMessage();
				message.setData(serializedMessageBytes);
				// The cast lets both branches share one variable for the metadata, delivery mode
				// and userdata setters below.
				outbound = (BytesXMLMessage) message;
			} else {
				if (tracer.debug) {
					tracer.log("[SolJcsmpMessageProducer] ...writing " + serializedMessageLength + " bytes to solace bytes xml message...", Tracer.Level.WARNING);
				}
				outbound = _producer.createBytesXMLMessage();
				outbound.writeBytes(serializedMessageBytes);
			}
			
			// Metadata is optional; when it is present it travels as a single bytes entry under
			// "x-sma-metadata" in the message's property map, and when it is null no properties
			// are set.
			if(serializedMetadata != null) {
				byte[] serializedMetadataBytes = new byte[serializedMetadataLength];
				serializedMetadata.getTo(serializedMetadataOffset, serializedMetadataBytes, 0, serializedMetadataLength);
				if (tracer.debug) {
					tracer.log("[SolJcsmpMessageProducer] ...writing " + serializedMetadataLength + " bytes to solace property...", Tracer.Level.DEBUG);
				}
				
				SDTMap props = _producer.createMap();
				props.putBytes("x-sma-metadata", serializedMetadataBytes, 0, serializedMetadataLength);
				outbound.setProperties(props);
			}
			
			// A positive ackCorrelator means the caller wants an acknowledgement, so the message
			// is sent persistent and carries it as correlation key; for example, 42 gives
			// PERSISTENT with key 42. Zero or a negative value sends DIRECT with no key.
			DeliveryMode deliveryMode = ackCorrelator > 0 ? DeliveryMode.PERSISTENT : DeliveryMode.DIRECT;
			if (tracer.debug) {
				tracer.log("[SolJcsmpMessageProducer] ...qos=" + deliveryMode, Tracer.Level.DEBUG);
			}
			
			outbound.setDeliveryMode(deliveryMode);
			if (ackCorrelator > 0) {
				outbound.setCorrelationKey(ackCorrelator);
			}

			if (tracer.debug) {
				tracer.log("[SolJcsmpMessageProducer] ...sending...", Tracer.Level.DEBUG);
			}
			// Waypoint w1 fires before the pre-wire timestamp is taken and w2 after the send call
			// returns, so the two bracket the hand-off to JCSMP.
			MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.w1, MessageWaypointListener.MessagingDirection.Outbound, serializedMessage);
			// Zero when latency capture is off; the same value is written into the timestamp block
			// and returned to the caller.
			long preWireTs = MessageLatencyManager.captureMsgLatencyStats ? UtlTime.now() : 0;
			// Caller-supplied userdata replaces the timestamp block entirely, so originTs and
			// preWireTs are only carried when serializedUserdata is null.
			if(serializedUserdata != null) {
				byte[] userdata = new byte[serializedUserdataLength];
				serializedUserdata.getTo(serializedUserdataOffset, userdata, 0, serializedUserdataLength);
				outbound.setUserData(userdata);
			} else {
				// Sixteen bytes: originTs at offsets 0 to 7 and preWireTs at offsets 8 to 15, each
				// written as a long by UtlBuffer.
				byte[] timestamps = new byte[16];
				UtlBuffer.writeLong(originTs, timestamps, 0, true);
				UtlBuffer.writeLong(preWireTs, timestamps, 8, true);
				outbound.setUserData(timestamps);
			}
			_producer.send(outbound, JCSMPFactory.onlyInstance().createTopic(destination.getValue()));
			MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.w2, MessageWaypointListener.MessagingDirection.Outbound, serializedMessage);
			return preWireTs;
		} catch (JCSMPErrorResponseException ex) {
			tracer.log("[SolJcsmpMessageProducer] Sending message failed...", Tracer.Level.SEVERE);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMessage=" + serializedMessage, Tracer.Level.SEVERE);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMessageOffset=" + serializedMessageOffset, Tracer.Level.SEVERE);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMessageLength=" + serializedMessageLength, Tracer.Level.SEVERE);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMetadata=" + serializedMetadata, Tracer.Level.SEVERE);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMetadataOffset=" + serializedMetadataOffset, Tracer.Level.SEVERE);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMetadataLength=" + serializedMetadataLength, Tracer.Level.SEVERE);
			tracer.log("[SolJcsmpMessageProducer] ...destination=" + destination, Tracer.Level.SEVERE);

			throw new ESolException(ex.getSubcodeEx(), ex.getMessage());
		} catch (JCSMPException e) {
			tracer.log("[SolJcsmpMessageProducer] Sending message failed...", Tracer.Level.SEVERE);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMessage=" + serializedMessage, Tracer.Level.SEVERE);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMessageOffset=" + serializedMessageOffset, Tracer.Level.SEVERE);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMessageLength=" + serializedMessageLength, Tracer.Level.SEVERE);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMetadata=" + serializedMetadata, Tracer.Level.SEVERE);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMetadataOffset=" + serializedMetadataOffset, Tracer.Level.SEVERE);
			tracer.log("[SolJcsmpMessageProducer] ...serializedMetadataLength=" + serializedMetadataLength, Tracer.Level.SEVERE);
			tracer.log("[SolJcsmpMessageProducer] ...destination=" + destination, Tracer.Level.SEVERE);

			throw new SmaException(e);
		}
	}
	
	@Override
	public final void close() {
		// Closes only the JCSMP producer; the session it came from is left open.
		_producer.close();
	}

	@Override
	public final void responseReceived(String msgId) {
		// The non-Ex callbacks carry no correlation key, so they only log; acks and nacks reach
		// the handler only through the Ex variants below.
		tracer.log("[SolJcsmpMessageProducer,] Solace responseReceived() callback method called. Expected responseReceivedEx() to be called. Not processing.", Tracer.Level.WARNING);
	}

	@Override
	public final void handleError(String msgId, JCSMPException cause, long timestamp) {
		tracer.log("[SolJcsmpMessageProducer,] Solace handleError() callback method called. Expected handleErrorEx() to be called. Not processing.", Tracer.Level.WARNING);
	}

	@Override
	public final void responseReceivedEx(Object key) {
		// The key is the Long set by setCorrelationKey in send, so the handler receives the
		// caller's original ackCorrelator.
		_handler.onAck((Long) key);
	}

	@Override
	public final void handleErrorEx(Object key, JCSMPException cause, long timestamp) {
		// Error responses are turned into ESolException so the handler can see the subcode; other
		// causes are passed on unchanged, and a null key is reported as 0.
		Exception ex = cause;
		if(cause instanceof JCSMPErrorResponseException) {
			JCSMPErrorResponseException jcsmpEx = (JCSMPErrorResponseException)cause;
			ex = new ESolException(jcsmpEx.getSubcodeEx(), jcsmpEx.getMessage());
		}
		_handler.onNack(null != key ? (Long)key : 0L, ex);
	}

	@Override
	public boolean supportsRequests() {
		return true;
	}

}
