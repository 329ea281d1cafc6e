/*
 * Publishes messages over a native session handle. The constructor registers the publish event
 * handler with SolJniListener under that handle, so native acks and nacks reach it, and close
 * removes it. Because the map is keyed by session, a second producer on the same session replaces
 * the first one's handler, and closing either producer removes the entry. send zero-terminates the
 * topic in place, passes the native addresses of the message, metadata and userdata buffers to
 * nativeSend, and returns a prewire timestamp. request copies the topic and payload into temporary
 * buffers, calls nativeRequest with the timeout, copies the reply into a new array and disposes
 * every temporary buffer.
 */
package com.prilavia.solxf.impl.jni;

import com.prilavia.config.Config;
import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaObject;
import com.prilavia.solxf.ISolMessageProducer;
import com.prilavia.solxf.ISolPublishEventHandler;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlBuffer;
import com.prilavia.util.UtlTime;

import java.nio.ByteBuffer;

/** Default message producer */
public final class SolJniMessageProducer extends SmaObject implements ISolMessageProducer {
	
	private final boolean alwaysCopyTopic = Config.getValue("nv.sma.soljniproducer.alwayscopytopic",false);
	
	private final long _nsession;
	private final ISolPublishEventHandler _handler;
	/**
	 * Captured per producer at construction; it decides whether send returns the native timestamp
	 * or a Java clock reading.
	 */
	private final boolean useNativePrewireTs;

	/** Create a producer for the given native session */
	public SolJniMessageProducer(long nsession, ISolPublishEventHandler handler) {
		super(null);
		_nsession = nsession;
		_handler = handler;
		useNativePrewireTs = UtlTime.isNativeTimeEnabled();

		// Registration happens here rather than on first send, so acks for any send made through
		// this producer can reach the handler.
		SolJniListener.registerPublishEventHandler(_nsession, _handler);
	}

	/** Native method to send a message */
	private final static native long nativeSend(
			long session, 
			long serializedMessage, int serializedMessageOffset, int serializedMessageLength, 
			long serializedMetadata, int serializedMetadataOffset, int serializedMetadataLength, 
			long serializedUserdata, int serializedUserdataOffset, int serializedUserdataLength,
			long destinationTopic, int offset, int length, long ackCorrelator) throws SmaException;

	/** Native method to send a request and await its reply */
	private final static native IOBuffer nativeRequest(
			long session, ByteBuffer topic, int offset, int length, ByteBuffer content, int offset2, int length2, long timeoutMillis) throws SmaException;
	
	/** Send a message (raw) */
	@Override
	public final long send(
			IOBuffer serializedMessage, 
			int serializedMessageOffset, 
			int serializedMessageLength, 
			IOBuffer serializedMetadata, 
			int serializedMetadataOffset, 
			int serializedMetadataLength, 
			IOBuffer serializedUserdata, 
			int serializedUserdataOffset, 
			int serializedUserdataLength, 
			XString destination, 
			long originTs, 
			long ackCorrelator
	) throws SmaException {
		// Guarded by the debug flag, so none of the string building runs unless debug tracing is
		// on.
		if (tracer.debug) {
			tracer.log("[SolJniMessageProducer] Sending message...", Tracer.Level.DEBUG);
			tracer.log("[SolJniMessageProducer] ...serializedMessage="+serializedMessage, Tracer.Level.DEBUG);
			tracer.log("[SolJniMessageProducer] ...serializedMessageOffset="+serializedMessageOffset, Tracer.Level.DEBUG);
			tracer.log("[SolJniMessageProducer] ...serializedMessageLength="+serializedMessageLength, Tracer.Level.DEBUG);
			tracer.log("[SolJniMessageProducer] ...serializedMetadata="+serializedMetadata, Tracer.Level.DEBUG);
			tracer.log("[SolJniMessageProducer] ...serializedMetadataOffset="+serializedMetadataOffset, Tracer.Level.DEBUG);
			tracer.log("[SolJniMessageProducer] ...serializedMetadataLength="+serializedMetadataLength, Tracer.Level.DEBUG);
			tracer.log("[SolJniMessageProducer] ...serializedUserdata="+serializedUserdata, Tracer.Level.DEBUG);
			tracer.log("[SolJniMessageProducer] ...serializedUserdataOffset="+serializedUserdataOffset, Tracer.Level.DEBUG);
			tracer.log("[SolJniMessageProducer] ...serializedUserdataLength="+serializedUserdataLength, Tracer.Level.DEBUG);
			tracer.log("[SolJniMessageProducer] ...destination="+destination, Tracer.Level.DEBUG);
			tracer.log("[SolJniMessageProducer] ...ackCorrelator="+ackCorrelator, Tracer.Level.DEBUG);
		}

		// Ensure that the topic is null terminated, assume it is safe to modify the topic but only extend the topic buffer if necessary
		int serializedTopicLength = destination.serializedLength();
		// Reserves one extra byte for the terminating zero. For example, a 20-byte topic needs a
		// capacity of 21, and the zero is written at offset 20.
		destination.ensureCapacity((short)(destination.serializedLength()+1));
		 // null terminate native string
		IOBuffer.putByte(destination.nativeAddress(), serializedTopicLength, (byte)0);
 		
		try {
			// With native time the Java clock is not read at all; otherwise the time is taken just
			// before the native call and returned as the prewire timestamp.
			final long preSendTs = useNativePrewireTs ? 0 : UtlTime.now();
			// Null metadata or userdata becomes address 0, with its offset and length passed
			// unchanged. The topic is passed from offset 0 with a length that excludes the
			// terminator.
			final long nativePrewireTs = nativeSend(
							_nsession, 
							serializedMessage.getNativeAddress(), serializedMessageOffset, serializedMessageLength, 
							serializedMetadata != null ? serializedMetadata.getNativeAddress() : 0, serializedMetadataOffset, serializedMetadataLength, 
							serializedUserdata != null ? serializedUserdata.getNativeAddress() : 0, serializedUserdataOffset, serializedUserdataLength,
							destination.nativeAddress(), 0,  serializedTopicLength, ackCorrelator);
			return useNativePrewireTs ? nativePrewireTs : preSendTs;
		}
		catch(SmaException smae) {
			// Logs every argument and a dump of the message, metadata and topic bytes, then
			// rethrows the same exception. Each dump has its own try, so a failing dump cannot
			// replace the original error.
			tracer.log("[SolJniMessageProducer] Sending message failed ["+smae.getMessage()+"]...", Tracer.Level.SEVERE);
			tracer.log("[SolJniMessageProducer] ...serializedMessage="+serializedMessage, Tracer.Level.SEVERE);
			tracer.log("[SolJniMessageProducer] ...serializedMessageOffset="+serializedMessageOffset, Tracer.Level.SEVERE);
			tracer.log("[SolJniMessageProducer] ...serializedMessageLength="+serializedMessageLength, Tracer.Level.SEVERE);
			try {
				tracer.log("[SolJniMessageProducer] ...serializedMessageBuffer="+UtlBuffer.dump(serializedMessage.getBufferUnsafe()), Tracer.Level.SEVERE);
			}
			catch(Throwable t) {
				tracer.log("[SolJniMessageProducer] ...serializedMessageBuffer=["+t.getMessage()+"]", Tracer.Level.SEVERE);
			}
			tracer.log("[SolJniMessageProducer] ...serializedMetadata="+serializedMetadata, Tracer.Level.SEVERE);
			tracer.log("[SolJniMessageProducer] ...serializedMetadataOffset="+serializedMetadataOffset, Tracer.Level.SEVERE);
			tracer.log("[SolJniMessageProducer] ...serializedMetadataLength="+serializedMetadataLength, Tracer.Level.SEVERE);
			try {
				tracer.log("[SolJniMessageProducer] ...serializedMetadataBuffer="+(serializedMetadata != null ? UtlBuffer.dump(serializedMetadata.getBufferUnsafe()) : null), Tracer.Level.SEVERE);
			}
			catch(Throwable t) {
				tracer.log("[SolJniMessageProducer] ...serializedMetadataBuffer=["+t.getMessage()+"]", Tracer.Level.SEVERE);
			}
			tracer.log("[SolJniMessageProducer] ...destination="+destination, Tracer.Level.SEVERE);
			tracer.log("[SolJniMessageProducer] ...topicString="+destination.toDiagnosticString(), Tracer.Level.SEVERE);
			try {
				tracer.log("[SolJniMessageProducer] ...serializedTopicBuffer="+IOBuffer.dump(destination.nativeAddress(), 0, serializedTopicLength), Tracer.Level.SEVERE);
			}
			catch(Throwable t) {
				tracer.log("[SolJniMessageProducer] ...serializedTopicBuffer=["+t.getMessage()+"]", Tracer.Level.SEVERE);
			}
			throw smae; 
		}
	}

	/** Close the producer */
	@Override
	public final void close() {
		// Removes whatever handler is registered for this session, including one registered by
		// another producer on the same session.
		SolJniListener.deregisterPublishEventHandler(_nsession);
	}
	
	/** Send a message and if supported the sender blocks for a reply message */
	@Override
	public final byte[] request(
			XString destination, 
			byte[] serializedMessage, 
			long timeoutMillis
	) throws SmaException {
		IOBuffer requestContentBuffer = null;
		IOBuffer replyContentBuffer = null;
		try {
			// One extra byte holds the zero terminator at index serializedLength.
			IOBuffer serializedTopic = IOBuffer.create(destination.serializedLength()+1);
			try {
				destination.getTo(serializedTopic, 0);
				serializedTopic.putByte(destination.serializedLength(), (byte)0);
				
				// The payload is copied from the byte array into an IOBuffer because nativeRequest
				// takes ByteBuffers.
				requestContentBuffer = IOBuffer.create(serializedMessage.length);
				UtlBuffer.copy(serializedMessage, 0, requestContentBuffer.getBufferUnsafe(), 0, serializedMessage.length);
				// The topic length passed excludes the zero byte.
				replyContentBuffer = nativeRequest(_nsession, serializedTopic.getBufferUnsafe(), 0, destination.serializedLength(), 
								requestContentBuffer.getBufferUnsafe(), 0, serializedMessage.length, timeoutMillis);
				// The reply is copied into a new array sized to the reply length, so the caller's
				// result stays valid after the outer finally disposes the reply buffer.
				byte[] ret = new byte[replyContentBuffer.getLength()];
				UtlBuffer.copy(replyContentBuffer.getBufferUnsafe(), 0, ret, 0, replyContentBuffer.getLength());
				return ret;
			}
			finally {
				// The topic buffer is released on both success and failure. The outer finally does
				// the same for the request and reply buffers, which may still be null if creating
				// them failed.
				serializedTopic.dispose();
			}
		}
		finally {
			if (requestContentBuffer != null) {
				requestContentBuffer.dispose();
			}
			if (replyContentBuffer != null) {
				replyContentBuffer.dispose();
			}
		}
	}

	/** Does this message producer support send and await of reply */
	@Override
	public final boolean supportsRequests() {
		// Always true, so callers may use request on any producer of this class.
		return true;
	}
}
