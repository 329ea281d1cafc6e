/*
 * Binds the messaging layer to a Solace transport. doOpen turns the provider properties into the
 * key set of either the JNI or the JCSMP client and picks which client to use. It then creates a
 * send session and, unless single-session mode is set, a separate receive session. Inbound
 * messages enter through onMessage, which finds the target channel from the serialized metadata
 * (or uses the catch-all channel), then either calls the channel on the same thread or copies the
 * buffers into a ring slot for a dispatcher thread. Handling failures go through
 * onInboundMessageHandlingFault, which can close and fail the binding. The order expected is
 * doOpen, then doStart, which starts the dispatcher before the sessions; doClose releases
 * sessions, pool and dispatcher.
 */
package com.prilavia.solace;

import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.prilavia.ci.ManifestProductInfo;
import com.prilavia.ci.ProductInfo;
import com.prilavia.config.Config;
import com.prilavia.event.IEventHandler;
import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.sma.event.MessageBusBindingReconnectedEvent;
import com.prilavia.sma.event.MessageBusBindingReconnectingEvent;
import com.prilavia.sma.impl.MessageBusBindingBase;
import com.prilavia.solxf.ISolContext;
import com.prilavia.solxf.ISolValidator;
import com.prilavia.solxf.SolFactory;
import com.prilavia.solxf.impl.SolDefaultContext;
import com.prilavia.solxf.impl.SolNoopValidator;
import com.prilavia.trace.Tracer;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlDataTypes;
import com.prilavia.util.UtlDisruptor;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlThread;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlUnit;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Message bus binding for Solace.
 */
public final class SolaceMessageBusBinding extends MessageBusBindingBase {

    /**
     * Gives the acknowledger pool built in doOpen its new items, plus a typed array of the
     * requested capacity for the pool to use.
     */
    private final class AcknowledgerFactory implements UtlPool.Factory<SolaceAcknowledger> {
        @Override
        public final SolaceAcknowledger createItem(Object context) { return new SolaceAcknowledger(); }
        @Override
        public final SolaceAcknowledger[] createItemArray(int capacity) { return new SolaceAcknowledger[capacity]; }
    }

    /**
     * Only the detached-dispatch disruptor uses this factory. Each thread it makes is stored in
     * dispatcherThread, so doClose can join it and can tell when it is itself running on that
     * thread; the field keeps only the most recent thread. The binding name goes into the thread
     * name.
     */
    private final class DispatcherThreadFactory implements ThreadFactory {
        @Override
        public final Thread newThread(Runnable r) {
            return dispatcherThread = new DispatcherThread("X-SMA-Solace-Dispatcher-" + getName(), r);
        }
    }

    /**
     * Wraps the disruptor's consumer loop in a daemon thread, so it does not keep the JVM alive,
     * and pins it to the configured dispatcher CPU mask.
     */
    private final class DispatcherThread extends Thread {

        private final Runnable r;

        DispatcherThread(String name, Runnable r) {
            this.setDaemon(true);
            this.setName(name);
            this.r = r;
        }

        @Override
        public final void run() {
            // The affinity is set inside run, so it applies to this new thread and not to the
            // thread that created it.
            UtlThread.setCPUAffinityMask(getDispatcherCpuAffinityMask());
            r.run();
        }
    }

    /**
     * Preallocated ring slot holding one inbound message until the dispatcher thread delivers it.
     * The three long fields are native memory addresses owned by the slot and reused across
     * messages. Each length says how many bytes are valid for the current message and is also
     * passed as the block's current size to ensureMemoryBlockCapacity when the slot is next
     * filled.
     */
    private final class CarrierEvent {
        SolaceMessageChannel receiver;
        long messageId;
        long serializedMessage;
        int serializedMessageLength;
        long serializedMetadata;
        int serializedMetadataLength;
        long serializedUserdata;
        int serializedUserdataLength;
        /**
         * Allocated once per slot and overwritten in place by setValue on each enqueue, so no
         * topic buffer is allocated per message.
         */
        final XString topic = XString.create(256);
        boolean ackRequired;
        long postWireTs;
    }

    /**
     * The disruptor calls this to fill every ring slot when the ring is created, so no
     * CarrierEvent is allocated per message.
     */
    private final class CarrierEventFactory implements EventFactory<CarrierEvent> {
        @Override
        public final CarrierEvent newInstance() { return new CarrierEvent(); }
    }

    /**
     * Consumer side of detached dispatch. It runs on the dispatcher thread and passes each slot to
     * dispatchMessage. As the disruptor's exception handler, it also decides whether a fault in
     * the loop fails the binding.
     */
    private final class CarrierEventProcessor implements EventHandler<CarrierEvent>, ExceptionHandler {

        @Override
        public final void onEvent(CarrierEvent event, long sequence, boolean endOfBatch) throws Exception {
            try {
                // A zero length means the slot's block still holds bytes from an earlier message,
                // so a null address (0L) is passed in place of the reused pointer.
                dispatchMessage(
                    event.receiver,
                    event.messageId,
                    event.serializedMessageLength > 0 ? event.serializedMessage : 0L,
                    event.serializedMessageLength,
                    event.serializedMetadataLength > 0 ? event.serializedMetadata : 0L,
                    event.serializedMetadataLength,
                    event.serializedUserdataLength > 0 ? event.serializedUserdata : 0L,
                    event.serializedUserdataLength,
                    event.topic,
                    event.ackRequired,
                    event.postWireTs);
            } finally {
                // This runs in finally, so it happens even if dispatch throws. With conserveMemory
                // on, every block is freed after each dispatch and its fields are zeroed, so the
                // next enqueue to this slot starts from address 0 and size 0. Otherwise the blocks
                // stay attached to the slot for the next message written there.
                if (Config.conserveMemory()) {
                    if (event.serializedMessageLength > 0) {
                        IOBuffer.freeMemoryBlock(event.serializedMessage, event.serializedMessageLength);
                        event.serializedMessage = 0L;
                        event.serializedMessageLength = 0;
                    }
                    if (event.serializedMetadataLength > 0) {
                        IOBuffer.freeMemoryBlock(event.serializedMetadata, event.serializedMetadataLength);
                        event.serializedMetadata = 0L;
                        event.serializedMetadataLength = 0;
                    }
                    if (event.serializedUserdataLength > 0) {
                        IOBuffer.freeMemoryBlock(event.serializedUserdata, event.serializedUserdataLength);
                        event.serializedUserdata = 0L;
                        event.serializedUserdataLength = 0;
                    }
                }
            }
        }

        @Override
        public void handleEventException(Throwable ex, long sequence, Object event) {
            try {
                if (failOnInboundMessageHandlingFault) {
                    tracer.log(tracePrefix + "Detached dispatch event loop exception, failing binding: " + UtlThrowable.prepareStackTrace(ex), Level.SEVERE);
                    onDisruptorFail(new SmaException("Detached dispatch event loop exception", ex));
                } else {
                    tracer.log(tracePrefix + "Detached dispatch event loop exception (ignoring) : " + UtlThrowable.prepareStackTrace(ex), Level.WARNING);
                }
            } catch(Throwable t) {
                tracer.log(tracePrefix + "Detached dispatch event loop exception: " + UtlThrowable.prepareStackTrace(ex), Level.WARNING);
            }
        }

        @Override
        public void handleOnStartException(Throwable ex) {
            try {
                tracer.log(tracePrefix + "Error starting detached dispatch disruptor event loop, failing binding ': " + UtlThrowable.prepareStackTrace(ex), Level.SEVERE);
                onDisruptorFail(new SmaException("Error starting detached dispatch event loop", ex));
            } catch(Throwable t) {
                tracer.log(tracePrefix + "Detached dispatch event loop exception: " + UtlThrowable.prepareStackTrace(ex), Level.WARNING);
            }
        }

        @Override
        public void handleOnShutdownException(Throwable ex) {
            tracer.log(tracePrefix + "Error in detached dispatch disruptor close: " + UtlThrowable.prepareStackTrace(ex), Level.WARNING);
        }
    }

    /**
     * Pooled acknowledger bound to one message id. Acknowledging it acks that id on the receive
     * session, and doReset clears the id by calling init(0L).
     */
    private final class SolaceAcknowledger extends Acknowledger<SolaceAcknowledger>{

        private long _messageId;

        SolaceAcknowledger() { super(SolaceMessageBusBinding.this); }

        /**
         * Returns this, so a pooled item can be fetched and bound in one expression, as
         * createAcknowledger does.
         */
        final SolaceAcknowledger init(long messageId) {
            _messageId = messageId;
            return this;
        }

        @Override protected final void doAck() {
            // Acks always go through receiveSession; in single-session mode that is the same
            // object as sendSession.
            receiveSession.ack(_messageId);
        }

        @Override protected final void doReset() { init(0L); }
    }

    /**
     * Boolean form of the String resolver: the default is boxed, resolved, then parsed.
     * Boolean.parseBoolean gives false for anything other than "true" in any case, so a missing or
     * misspelled value becomes false, not an error. The 1/0 mapping in the String resolver runs
     * only when both native names are given, so "1" for a property such as enable_semp parses as
     * false.
     */
    private final boolean rationalizePropertyName(
        Properties providerConfig,
        String rationalizedPropertyName,
        boolean defaultValue,
        String jcsmpPropertyName,
        String jniPropertyName) {
        return Boolean.parseBoolean(
            rationalizePropertyName(
                providerConfig,
                rationalizedPropertyName,
                Boolean.valueOf(defaultValue),
                jcsmpPropertyName,
                jniPropertyName));
    }

    /**
     * Integer form of the String resolver. Integer.parseInt throws NumberFormatException for a
     * non-numeric value; for example, queue_quota=abc throws here and aborts doOpen.
     */
    private final int rationalizePropertyName(
        Properties providerConfig,
        String rationalizedPropertyName,
        int defaultValue,
        String jcsmpPropertyName,
        String jniPropertyName) {
        return Integer.parseInt(
            rationalizePropertyName(
                providerConfig,
                rationalizedPropertyName,
                Integer.valueOf(defaultValue),
                jcsmpPropertyName,
                jniPropertyName));
    }

    /**
     * Looks up a value under the binding's own name first, then under the JCSMP name, then under
     * the JNI name, and falls back to the default. The key that supplied the value is removed from
     * providerConfig, so doOpen does not later report it as unknown. When both native names are
     * given, the value is then written back under the key the chosen client reads.
     */
    private final String rationalizePropertyName(
        Properties providerConfig,
        String rationalizedPropertyName,
        Object defaultValue,
        String jcsmpPropertyName,
        String jniPropertyName) {
        String propValue = UtlProps.getValue(providerConfig, rationalizedPropertyName);
        // A null default stays null, so a property with no default and no value resolves to null.
        String defaultValueString = defaultValue != null ?  String.valueOf(defaultValue) : null;
        if (null == propValue) {
            propValue = jcsmpPropertyName != null ? UtlProps.getValue(providerConfig, jcsmpPropertyName) : null;
            if (null == propValue) {
                // The default is applied only here, after both the binding name and the JCSMP name
                // have missed. With no JNI name, the lookup is skipped and the default is used
                // directly. The JNI key is removed even when the default was used, which has no
                // effect if it was absent.
                propValue = jniPropertyName != null ? (UtlProps.getValue(providerConfig, jniPropertyName, defaultValueString)) : defaultValueString;
                if (null != jniPropertyName) {
                    providerConfig.remove(jniPropertyName);
                }
            } else {
                providerConfig.remove(jcsmpPropertyName);
            }
        } else {
            providerConfig.remove(rationalizedPropertyName);
        }

        // Only properties with both native names are translated; all others stay with this class
        // and never reach the client's key set. A null result (no value, no default) is not
        // written back.
        if (null != propValue && null != jcsmpPropertyName && null != jniPropertyName) {
            // Boolean values may arrive in JNI style. For example, SESSION_TCP_NODELAY=1 becomes
            // "true" here; with the JNI client it is then written back as "1", and otherwise
            // jcsmp.CLIENT_CHANNEL_PROPERTIES.tcpNoDelay gets "true".
            if (defaultValue != null && defaultValue instanceof Boolean) {
                if ("1".equals(propValue)) {
                    propValue = "true";
                } else if ("0".equals(propValue)) {
                    propValue = "false";
                }
            }

            // useJNIBinding must already be settled when this runs, which is why doOpen resolves
            // usejni and preferjni before any property that has native names.
            if(useJNIBinding) {
                if (defaultValue != null && defaultValue instanceof Boolean) {
                    providerConfig.setProperty(jniPropertyName, Boolean.valueOf(propValue) ? "1" : "0");
                } else {
                    providerConfig.setProperty(jniPropertyName, propValue);
                }
            } else {
                providerConfig.setProperty(jcsmpPropertyName, propValue);
            }
        }

        return propValue;
    }

    /**
     * Builds the context from the connection settings and installs a no-op validator. If
     * subscription_validator names a class that implements ISolValidator, that class replaces it;
     * the class is loaded with this class's loader and built with its public no-argument
     * constructor, as Class.newInstance requires. A class of the wrong type, or a failure to load
     * or construct it, is logged and leaves the no-op validator in place.
     */
    private final void registerSubscriptionValidator(String address, String vpnName, String userName, String password) {
        // Reads the queueName field, so this must run after doOpen has resolved queue_name; doOpen
        // calls it last, after the sessions open.
        solaceContext = new SolDefaultContext(address, vpnName, userName, password, queueName);
        subscriptionValidator = new SolNoopValidator();
        if (null != subscriptionValidationClassName) {
            try {
                Class<?> validationClazz = getClass().getClassLoader().loadClass(subscriptionValidationClassName);
                if(ISolValidator.class.isAssignableFrom(validationClazz)) {
                    subscriptionValidator = (ISolValidator) validationClazz.newInstance();
                } else {
                    tracer.log(tracePrefix + "Subscription validation class '" +
                        subscriptionValidationClassName + "' does not implement validate() method. Will default to noop validator", Level.WARNING);
                }
            }
            catch(Exception e) {
                   tracer.log(tracePrefix + "Fail to load subscription validation class '" + subscriptionValidationClassName + "'.", Level.WARNING);
                   e.printStackTrace();
            }
        }
    }

    /**
     * One scratch buffer serves every call to onMessage. A channel name decoded into it stays
     * valid only until the next message is decoded.
     */
    private XString messageChannelNameBuilder = XString.create(256);

    /**
     * Takes an acknowledger from the pool with a null context and binds it to messageId. The pool
     * is created in doOpen, so this is only usable after open.
     */
    final SolaceAcknowledger createAcknowledger(long messageId) {
        return acknowledgerPool.get(null).init(messageId);
    }

    /**
     * Producer side of detached dispatch: claims the next ring slot, copies each buffer into the
     * slot's own native memory, and publishes the slot. Because of the copies, the dispatcher
     * never reads the caller's buffers. The ring is built with ProducerType.SINGLE, so only one
     * thread may call this. Disruptor's next() waits while the ring is full, so a slow dispatcher
     * holds back the receiving thread.
     */
    final void enqueForDetachedDispatch(
        SolaceMessageChannel channel,
        long messageId,
        long serializedMessage,
        int serializedMessageLength,
        long serializedMetadata,
        int serializedMetadataLength,
        long serializedUserdata,
        int serializedUserdataLength,
        XString topic,
        boolean ackRequired, long postWireTs) throws Exception {
        long sequence = ringBuffer.next();
        CarrierEvent carrierEvent = ringBuffer.get(sequence);
        carrierEvent.receiver = channel;
        carrierEvent.messageId = messageId;
        if (serializedMessageLength > 0) {
            // The slot's previous length is passed as the block's current size. The returned
            // address is stored back because it may differ from the old one. For example, a slot
            // that last held 100 bytes and now receives 300 passes (addr, 100, 300).
            carrierEvent.serializedMessage = IOBuffer.ensureMemoryBlockCapacity(carrierEvent.serializedMessage, carrierEvent.serializedMessageLength, serializedMessageLength, false);
            IOBuffer.copy(serializedMessage, 0, carrierEvent.serializedMessage, 0, serializedMessageLength);
        }
        // The length is stored even when it is zero, which tells onEvent to pass a null address
        // instead of the block's stale contents.
        carrierEvent.serializedMessageLength = serializedMessageLength;
        if (serializedMetadataLength > 0) {
            carrierEvent.serializedMetadata = IOBuffer.ensureMemoryBlockCapacity(carrierEvent.serializedMetadata, carrierEvent.serializedMetadataLength, serializedMetadataLength, false);
            IOBuffer.copy(serializedMetadata, 0, carrierEvent.serializedMetadata, 0, serializedMetadataLength);
        }
        carrierEvent.serializedMetadataLength = serializedMetadataLength;
        if (serializedUserdataLength > 0) {
            carrierEvent.serializedUserdata = IOBuffer.ensureMemoryBlockCapacity(carrierEvent.serializedUserdata, carrierEvent.serializedUserdataLength, serializedUserdataLength, false);
            IOBuffer.copy(serializedUserdata, 0, carrierEvent.serializedUserdata, 0, serializedUserdataLength);
        }
        carrierEvent.serializedUserdataLength = serializedUserdataLength;
        carrierEvent.topic.setValue(topic);
        carrierEvent.ackRequired = ackRequired;
        carrierEvent.postWireTs = postWireTs;
        // Publishing must come last: once a slot is published the dispatcher may read it, so every
        // field is written before this call.
        ringBuffer.publish(sequence);
    }

    /**
     * Delivers one message to its channel on the calling thread: the receive thread directly, or
     * the dispatcher thread through onEvent. In raw mode the channel gets no metadata (address 0,
     * length 0), but the fault report still gets it. Any Throwable from the channel is turned into
     * an SmaException and reported through onInboundMessageHandlingFault instead of being
     * rethrown.
     */
    final void dispatchMessage(
        SolaceMessageChannel channel,
        long messageId,
        long serializedMessage,
        int serializedMessageLength,
        long serializedMetadata,
        int serializedMetadataLength,
        long serializedUserdata,
        int serializedUserdataLength,
        XString topic,
        boolean ackRequired, long postWireTs) throws Exception {
        try {
            channel.onMessage(
                messageId,
                serializedMessage, serializedMessageLength,
                rawMode() ? 0L : serializedMetadata, rawMode() ? 0 : serializedMetadataLength,
                serializedUserdata, serializedUserdataLength,
                topic,
                ackRequired, postWireTs);
        } catch (Throwable e) {
            if (tracer.debug) {
                tracer.log(tracePrefix + "Fault in handling of inbound message by channel [" + e.toString() + "].", Tracer.Level.DEBUG);
            }
            onInboundMessageHandlingFault(
                messageId,
                topic,
                serializedMessage, serializedMessageLength,
                serializedMetadata, serializedMetadataLength,
                new SmaException("Fault in handling of inbound message by channel [id=" + messageId  + ", topic=" + topic + "]: " + e.getMessage(), e));
        }
    }

    final int getSessionOpenRetryCount() {
        return this.sessionOpenRetryCount;
    }

    final int getSessionOpenRetryInterval() {
        return this.sessionOpenRetryInterval;
    }

    /**
     * Entry point for each inbound message. The target channel is looked up by the channel name
     * and id read from the metadata; in raw mode, or with no metadata (address 0), the catch-all
     * channel is used. The message is then dropped (best-effort before session start while SEMP is
     * enabled), dispatched, or reported as a fault when no channel matches.
     */
    final void onMessage(
        long messageId,
        long serializedMessage,
        int serializedMessageLength,
        long serializedMetadata,
        int serializedMetadataLength,
        long serializedUserdata,
        int serializedUserdataLength,
        XString topic,
        boolean ackRequired, long postWireTs) throws Exception {

        // channel name and id from the message metadata
        XString channelName;
        short channelId;
        SolaceMessageChannel channel;
        // In this branch channelName stays null and channelId 0, and those are the values a
        // missing-channel report shows.
        if (rawMode() || serializedMetadata == 0L) {
            channelName = null;
            channelId = 0;
            channel = (SolaceMessageChannel) getCatchAllChannel();
        } else {
            MessageMetadata.tryWrap(serializedMetadata, serializedMetadataLength);
            channelName = messageChannelNameBuilder;
            // The shared builder is cleared before each decode, so a name shorter than the
            // previous one does not keep the earlier name's trailing characters.
            channelName.clear(false);
            MessageMetadata.getMessageChannelNameToRaw(serializedMetadata, 0, channelName);
            channelId = MessageMetadata.getMessageChannelId(serializedMetadata, 0);

            // find the channel
            channel = (SolaceMessageChannel) findMessageChannelForInboundMessageDispatch(
                channelName,
                channelId
            );
        }

        // Applies only when SEMP requests are enabled, prestart discarding is on and the receive
        // session has not started. Guaranteed messages (ackRequired) are logged as a warning but
        // still dispatched. Best-effort messages return here with no dispatch, no acknowledgement
        // and no fault report.
        if(enableSempRequests && discardSempPrestartMessages && !receiveSession.isStarted()) {
            if(ackRequired) {
                if(enableSempRequests) {
                    tracer.log("Guaranteed message received prior to session start on bus with SEMP requests enabled: [channel=" + (channel == null ? "null" : channel.getNameAsRaw()) + ", topic=" + topic + ", messageId=" + messageId + "] ... dispatching", Tracer.Level.WARNING);
                }
            } else {
                if(enableSempRequests) {
                    if (tracer.fine) {
                        tracer.log("Discarding BestEffort message received prior to session start on bus with SEMP requests enabled: [channel=" + (channel == null ? "null" : channel.getNameAsRaw()) + ", topic=" + topic + ", messageId=" + messageId + "]", Tracer.Level.FINE);
                    }
                }
               return;
            }
        }

        // either dispatch it to the channel or report a handling fault if none found
        if (channel != null) {
            if (tracer.debug) {
                tracer.log(tracePrefix + "Dispatching message sent on channel '" + channelName + "' via channel '" + channel.getName() + "'.", Tracer.Level.DEBUG);
            }
            // In detached mode the channel runs later on the dispatcher thread. Otherwise it runs
            // on this thread before onMessage returns, so a slow channel delays the receive
            // session directly.
            if (detachedDispatch()) {
                enqueForDetachedDispatch(
                    channel,
                    messageId,
                    serializedMessage, serializedMessageLength,
                    serializedMetadata, serializedMetadataLength,
                    serializedUserdata, serializedUserdataLength,
                    topic,
                    ackRequired, postWireTs);
            } else {
                dispatchMessage(
                    channel,
                    messageId,
                    serializedMessage, serializedMessageLength,
                    serializedMetadata, serializedMetadataLength,
                    serializedUserdata, serializedUserdataLength,
                    topic,
                    ackRequired, postWireTs);
            }
        } else {
            // No channel matched, so a fault is reported; that closes the binding when
            // failOnInboundMessageHandlingFault is set. For example, in raw mode with no catch-all
            // channel the report reads name=null, id=0.
            if (tracer.debug) {
                tracer.log(tracePrefix + "Channel (name=" + channelName + ", id=" + channelId + ") not found (or not joined) for inbound message with [id=" + messageId  + ", topic=" + topic + "].", Tracer.Level.DEBUG);
            }
            onInboundMessageHandlingFault(
                messageId,
                topic,
                serializedMessage, serializedMessageLength,
                serializedMetadata, serializedMetadataLength,
                new SmaException("Channel (name=" + channelName + ", id=" + channelId + ") not found (or not joined) for inbound message with [id=" + messageId  + ", topic=" + topic + "]"));
        }
    }


    /**
     * Handles inbound messages delivered as non-X. The native payload is copied into a new byte
     * array and passed to the base class with the topic as a String, no metadata and a pooled
     * acknowledger. Any failure becomes a handling fault that carries the payload but no metadata.
     */
    final void onNonXMessage(
            long messageId,
            long serializedMessage,
            int serializedMessageLength,
            XString topic) {

        try {

            byte[] serializedMessageBytes = null;
            // A null address gives a null array, whatever the length. The array is assigned inside
            // the argument list, so it is already set when getTo runs, and a copy failure is
            // logged while the array is still passed on.
            if (serializedMessage != 0L) {
                try {
                    IOBuffer.getTo(serializedMessage, 0, serializedMessageBytes = new byte[serializedMessageLength], 0, serializedMessageLength);
                } catch (Throwable thrown) {
                    tracer.log("Error copying serialized message buffer to byte array to byte array on non X message.", Tracer.Level.SEVERE);
                }
            }

            // process buffer - don't reuse as it could be referenced
            super.onNonXMessage(
                    messageId,
                    topic != null ? topic.getValue() : null,
                    null,
                    serializedMessageBytes,
                    createAcknowledger(messageId));

        } catch(Throwable e) {
            onInboundMessageHandlingFault(
                    messageId,
                    topic,
                    serializedMessage, serializedMessageLength,
                    0L, 0,
                    new SmaException("Fault in handling of inbound non X message by channel [id=" + messageId + ", topic=" + topic + "]: " + e.getMessage(), e));
        }
    }

    /**
     * Reports a message that could not be handled. Payload and metadata are copied out of native
     * memory into new arrays, the topic is turned into a String, and everything goes to the
     * base-class fault handler with a pooled acknowledger. Each step is guarded, so a failure
     * while reporting is logged, not thrown. Then, if failOnInboundMessageHandlingFault is set,
     * the binding is closed and failed whether or not the report succeeded.
     */
    final void onInboundMessageHandlingFault(
        long messageId,
        XString topic,
        long serializedMessage,
        int serializedMessageLength,
        long serializedMetadata,
        int serializedMetadataLength, Exception status) {

        try {

            // dump serialized message if required
            byte[] serializedMessageBytes = null;
            // A copy is made only for a positive length; zero leaves the array null. This differs
            // from onNonXMessage, which checks the address instead.
            if (serializedMessageLength > 0) {
                try {
                    serializedMessageBytes = new byte[serializedMessageLength];
                    IOBuffer.getTo(serializedMessage, 0, serializedMessageBytes, 0, serializedMessageLength);
                } catch(Throwable thrown) {
                    tracer.log("Error copying serialized message buffer to byte array to byte array on inbound fault.", Tracer.Level.SEVERE);
                }
            }

            // process buffer - don't reuse as it could be referenced
            byte[] serializedMetadataBytes = null;
            if (serializedMetadataLength > 0) {
                try {
                    serializedMetadataBytes = new byte[serializedMetadataLength];
                    IOBuffer.getTo(serializedMetadata, 0, serializedMetadataBytes, 0, serializedMetadataBytes.length);
                } catch(Throwable thrown) {
                    tracer.log("Error copying serialized serializedMetadata buffer to byte array on inbound fault.", Tracer.Level.SEVERE);
                }
            }
            // Starts as "unknown", so a failed topic conversion still leaves a name, because the
            // assignment below does not happen when getValue throws. A null topic gives null
            // instead.
            String topicName = "unknown";
            try {
                topicName = topic != null ? topic.getValue() : null;
            } catch(Throwable thrown) {
                // The dump only runs when getValue threw, which means topic was not null, so
                // nativeAddress can be read here.
                tracer.log("Error deserializing recevied topic on inbound message handling fault  [" + IOBuffer.dump(topic.nativeAddress(), 0, topic.serializedLength()) + "]", Tracer.Level.SEVERE);
            }
            super.onInboundMessageHandlingFault(
                messageId,
                topicName,
                null,
                null,
                serializedMetadataBytes, serializedMessageBytes,
                createAcknowledger(messageId),
                status);

        } catch(Throwable thrown) {
            tracer.log("Failed to dispatch inbound message handling fault: " + UtlThrowable.prepareStackTrace(thrown), Tracer.Level.SEVERE);
        }

        // always die even if we cant "report"
        if (failOnInboundMessageHandlingFault)
            onSessionFail(status);
    }

    final void onChannelClose(SolaceMessageChannel channel) {
    }

    /**
     * Turns the session's reconnect notifications into binding events raised through onEvent; the
     * next method does the same for a completed reconnect.
     */
    final void onSessionReconnecting() {
        onEvent(MessageBusBindingReconnectingEvent.create(this));
    }

    final void onSessionReconnected() {
        onEvent(MessageBusBindingReconnectedEvent.create(this));
    }

    /**
     * Closes sessions, pool and dispatcher first, so by the time onFail runs the binding is
     * already torn down.
     */
    final void onSessionFail(Exception e) {
        doClose();
        onFail(e);
    }

    /**
     * Same teardown as onSessionFail, but usually called from the dispatcher thread. There doClose
     * sees that the current thread is dispatcherThread and skips the join, which would otherwise
     * wait on itself.
     */
    final void onDisruptorFail(Exception e) {
        doClose();
        onFail(e);
    }

    /**
     * sendSession is always created when Address is set. receiveSession is the same object in
     * single-session mode, which is why close and stats skip it then.
     */
    private SolaceSession sendSession;
    private SolaceSession receiveSession;
    /**
     * Source of the acknowledgers handed to channels and fault reports; created in doOpen and
     * closed in doClose.
     */
    private UtlPool<SolaceAcknowledger> acknowledgerPool;
    private int queueQuota;
    private boolean detachedSends;
    private int detachedSendsQueueDepth;
    private WaitStrategy detachedSendsQueueWaitStrategy;
    private long detachedSendsCpuAffinityMask;
    private boolean detachedDispatch;
    private int detachedDispatchQueueDepth;
    private WaitStrategy detachedDispatchQueueWaitStrategy;
    private long dispatcherCpuAffinityMask;
    private long consumerCpuAffinityMask;
    private long producerCpuAffinityMask;
    private boolean singleSession;
    private String queueName;
    private String vpnName;
    private boolean provisionQueue;
    private long enforceMaxBindCount;
    private boolean failOnInboundMessageHandlingFault;
    private boolean useJNIBinding;
    private String clientName;
    /**
     * Countdown read by isFailOnNextSend; the default -1, or 0, turns it off.
     */
    private int failOnSendAfter;
    private long sleepBeforeSempChecks;
    private String address;
    private boolean enableSempRequests;
    /**
     * Volatile, so a value replaced through setSempVersion is seen by readers on other threads.
     */
    private volatile String sempVersion;
    private long sempRequestTimeout;
    private SolaceOrphanSubscriptionCheckPolicy orphanSubscriptionCheckPolicy;
    private int orphanSubscriptionCheckBatchSize;
    private boolean discardSempPrestartMessages;
    private String subscriptionValidationClassName;
    private int sessionOpenRetryCount;
    private int sessionOpenRetryInterval;
    private boolean writePayloadInXmlContent;
    private boolean readPayloadFromXmlContent;
    private boolean treatNonXInboundMessagesAsFault;
    private ISolValidator subscriptionValidator;



    /**
     * Both the disruptor and its ring are non-null only when detached dispatch is on; every use
     * checks detachedDispatch() or null first.
     */
    private Disruptor<CarrierEvent> disruptor;
    private RingBuffer<CarrierEvent> ringBuffer;
    /**
     * Set by DispatcherThreadFactory when the disruptor starts its consumer, and cleared by
     * doClose after the join attempts.
     */
    private Thread dispatcherThread;
    /**
     * Set in registerSubscriptionValidator at the end of doOpen; null before a successful open.
     */
    private ISolContext solaceContext;

    /**
     * No configuration is read here; the descriptor's provider config is only processed in doOpen.
     */
    SolaceMessageBusBinding(String userName, MessageBusDescriptor descriptor, IEventHandler eventHandler) throws SmaException {
        super(null, userName, descriptor, eventHandler);
    }

    /**
     * Resolves every provider property, picks JNI or JCSMP, creates the acknowledger pool and, if
     * enabled, the dispatch disruptor, then opens the session or sessions. Other RuntimeExceptions
     * thrown while properties are resolved become SmaPermanentException. A missing Address is
     * reported only after the pool and disruptor have been created.
     */
    @Override
    protected final void doOpen() throws SmaException {
        boolean jniExplicitlyConfigured;
        boolean preferJNIBinding;

        // copy properties so we can map onto jcsmp "jcsmp." props in case
        // user has specified these and there is no mapping via solace
        // "SESSION_" names
        Properties providerConfig = new Properties();
        // Working on a copy lets the resolver remove and rewrite keys without touching the
        // descriptor's own properties.
        providerConfig.putAll(descriptor.getProviderConfig());

        // check properties
        if(tracer.debug) tracer.log(tracePrefix + "Opening binding (props=" + providerConfig + ")...", Level.DEBUG);

        String vpnUserName = null;
        String password = null;
        try {
            // Whether usejni was set is judged by the key being present, not by its value. It is
            // checked before the resolver removes the key.
            jniExplicitlyConfigured = providerConfig.getProperty("usejni") != null;
            useJNIBinding = rationalizePropertyName(providerConfig, "usejni", false, null, null);
            preferJNIBinding = rationalizePropertyName(providerConfig, "preferjni", true, null, null);

            // If usejni is not set, JNI is tried when preferjni is true (the default), and the
            // code falls back to JCSMP when assertJNIAvailable throws. If usejni is set to true,
            // an unavailable JNI client is a permanent error. If it is set to false, JCSMP is used
            // and JNI is not probed.
            if(!jniExplicitlyConfigured) {
                if (preferJNIBinding) {
                    try {
                        SolFactory.onlyInstance().assertJNIAvailable();
                        useJNIBinding = true;
                        if (tracer.debug) tracer.log(tracePrefix + "JNI binding prefered, and is available.", Level.DEBUG);
                    } catch(Throwable e) {
                        if(tracer.debug) tracer.log(tracePrefix + "JNI binding prefered, but is unavailable [" + e.getMessage() + "], will fall back to JCSMP.", Level.DEBUG);
                        useJNIBinding = false;
                    }
                }
            } else {
                if(tracer.debug) tracer.log(tracePrefix + "Use JNI explicitly configured to " + useJNIBinding + ".", Level.DEBUG);
                if (useJNIBinding) {
                    try {
                        SolFactory.onlyInstance().assertJNIAvailable();
                    } catch(Throwable thrown) {
                        throw new SmaPermanentException(tracePrefix + "Binding explicitly configured to use JNI, but JNI implementation is not available: " + thrown.getMessage() + "!", thrown);
                    }
                }
            }
            enableSempRequests = rationalizePropertyName(providerConfig, "enable_semp", false, null, null);
            sempRequestTimeout = rationalizePropertyName(providerConfig, "semp_request_timeout", SolaceBindingProperties.SEMP_REQUEST_TIMEOUT_DEFAULT, null, null);
            sempVersion = rationalizePropertyName(providerConfig, "semp_version", "soltr/7_1_1", null, null);
            // The result is discarded, so the only effect of this call here is to remove
            // semp_vpn_index from providerConfig; topic_starts_with_channel below is handled the
            // same way.
            rationalizePropertyName(providerConfig, "semp_vpn_index", SolaceBindingProperties.SEMP_VPN_INDEX_DEFAULT, null, null);
            String orphanSubscriptionCheckPolicyName = rationalizePropertyName(providerConfig, "orphan_subscription_check",  "None", null, null);
            orphanSubscriptionCheckPolicy = null;
            // Matches the enum names ignoring case, so "none" or "NONE" selects None. Any other
            // value is a permanent error, and any policy other than None also needs enable_semp
            // set to true.
            for(SolaceOrphanSubscriptionCheckPolicy p: SolaceOrphanSubscriptionCheckPolicy.values()) {
                if(p.name().equalsIgnoreCase(orphanSubscriptionCheckPolicyName)) {
                    orphanSubscriptionCheckPolicy = p;
                    break;
                }
            }
            if(orphanSubscriptionCheckPolicy == null) throw new SmaPermanentException("invalid 'orphan_subscription_check' value (" + orphanSubscriptionCheckPolicyName + ") ... permissible values are " + Arrays.asList(UtlDataTypes.getEnumNames(SolaceOrphanSubscriptionCheckPolicy.class)) + " (case insensitive)");
            if(orphanSubscriptionCheckPolicy != SolaceOrphanSubscriptionCheckPolicy.None && !enableSempRequests)
                throw new SmaPermanentException("'orphan_subscription_check' of '" + orphanSubscriptionCheckPolicy + " requires '" + "enable_semp" + "' to be 'true'.");
            orphanSubscriptionCheckBatchSize = rationalizePropertyName(providerConfig, "orphan_subscription_check_batch_size", SolaceBindingProperties.ORPHAN_SUBSCRIPTION_CHECK_BATCH_SIZE_DEFAULT, null, null);

            boolean useDefaultQueueName = rationalizePropertyName(providerConfig, "use_default_queue_name", true, null, null);
            boolean useDefaultQueueNameAsDefaultClientId = rationalizePropertyName(providerConfig, "use_default_queue_name_as_default_client_id", false, null, null);
            // Joins the binding and user names; for example, binding bus1 and user app give
            // X-SMA-bus1-app. It is the default queue name and, when
            // use_default_queue_name_as_default_client_id is true, also the default client name.
            String defaultQueueName = String.format("X-SMA-%s-%s", getName(), getUserName());
            rationalizePropertyName(providerConfig, "topic_starts_with_channel",  "true", null, null);
            queueQuota = rationalizePropertyName(providerConfig, "queue_quota", SolaceBindingProperties.QUEUE_QUOTA_DEFAULT, null, null);
            // Resolved as Strings with a "false" default, then parsed, so any value other than
            // "true" (any case) turns detached sends, and detached dispatch below, off.
            detachedSends = Boolean.parseBoolean(rationalizePropertyName(providerConfig, "detached_sends",  "false", null, null));
            detachedSendsQueueDepth = rationalizePropertyName(providerConfig, "detached_sends_queue_depth", SolaceBindingProperties.DETACHED_SENDS_QUEUE_DEPTH_DEFAULT, null, null);
            detachedSendsQueueWaitStrategy =  UtlDisruptor.getWaitStrategy(rationalizePropertyName(providerConfig, "detached_sends_queue_wait_strategy",  null, null, null), true);
            // The older sender_cpu_affinity_mask, if set, becomes the default for
            // detached_sends_cpu_affinity_mask, so the newer key wins when both are given.
            String senderCpuAffinityMaskDeprecated = rationalizePropertyName(providerConfig, "sender_cpu_affinity_mask",  UtlThread.getDefaultCPUAffinityMask(), null, null);
            detachedSendsCpuAffinityMask = UtlThread.parseAffinityMask(rationalizePropertyName(providerConfig, "detached_sends_cpu_affinity_mask",  senderCpuAffinityMaskDeprecated, null, null));
            detachedDispatch = Boolean.parseBoolean(rationalizePropertyName(providerConfig, "detached_dispatch",  "false", null, null));
            detachedDispatchQueueDepth = rationalizePropertyName(providerConfig, "detached_dispatch_queue_depth", SolaceBindingProperties.DETACHED_DISPATCH_QUEUE_DEPTH_DEFAULT, null, null);
            detachedDispatchQueueWaitStrategy = UtlDisruptor.getWaitStrategy(rationalizePropertyName(providerConfig, "detached_dispatch_queue_wait_strategy",  null, null, null), true);
            dispatcherCpuAffinityMask = UtlThread.parseAffinityMask(rationalizePropertyName(providerConfig, "dispatcher_cpu_affinity_mask",  UtlThread.getDefaultCPUAffinityMask(), null, null));
            consumerCpuAffinityMask = UtlThread.parseAffinityMask(rationalizePropertyName(providerConfig, "consumer_cpu_affinity_mask", SolaceBindingProperties.CONSUMER_CPU_AFFINITY_MASK_DEFAULT, null, null));
            producerCpuAffinityMask = UtlThread.parseAffinityMask(rationalizePropertyName(providerConfig, "producer_cpu_affinity_mask", SolaceBindingProperties.PRODUCER_CPU_AFFINITY_MASK_DEFAULT, null, null));
            singleSession = rationalizePropertyName(providerConfig, "single_session", false, null, null);
            provisionQueue = rationalizePropertyName(providerConfig, "provision_queue", true, null, null);
            enforceMaxBindCount = rationalizePropertyName(providerConfig, "enforce_max_bind_count", SolaceBindingProperties.ENFORCE_MAX_BIND_COUNT_DEFAULT, null, null);
            // Defaults to the generated name, or to null when use_default_queue_name is false; a
            // blank value is also turned into null.
            queueName = rationalizePropertyName(providerConfig, "queue_name", useDefaultQueueName ? defaultQueueName : null, null, null);
            if(queueName != null && queueName.trim().length() == 0) queueName = null;
            failOnInboundMessageHandlingFault = rationalizePropertyName(providerConfig, "fail_on_inbound_message_handling_fault", false, null, null);
            clientName = rationalizePropertyName(providerConfig, "client_name", useDefaultQueueNameAsDefaultClientId ? defaultQueueName : getUserName(), null, null);
            failOnSendAfter = Integer.parseInt(rationalizePropertyName(providerConfig, "fail_on_send_after", "-1", null, null));
            // Address can come from Address, jcsmp.HOST or SESSION_HOST. It has no default, and a
            // null result makes doOpen throw after setup.
            address = rationalizePropertyName(providerConfig, "Address", null, "jcsmp.HOST", "SESSION_HOST");
            sessionOpenRetryCount = rationalizePropertyName(providerConfig, "session_open_retry_count", SolaceBindingProperties.SESSION_OPEN_RETRY_COUNT_DEFAULT, null, null);
            sessionOpenRetryInterval = rationalizePropertyName(providerConfig, "session_open_retry_interval", SolaceBindingProperties.SESSION_OPEN_RETRY_INTERVAL_DEFAULT, null, null);

            // Fallback chain: username defaults to the resolved VPN name and password to the
            // resolved username, so these three must be resolved in this order.
            vpnName = rationalizePropertyName(providerConfig, "vpn_name", "default", "jcsmp.VPN_NAME", "SESSION_VPN_NAME");
            vpnUserName = rationalizePropertyName(providerConfig, "username", vpnName, "jcsmp.USERNAME", "SESSION_USERNAME");
            password = rationalizePropertyName(providerConfig, "password", vpnUserName, "jcsmp.PASSWORD", "SESSION_PASSWORD");
            // These three values are not kept; each call exists for its write-back under the
            // chosen client's native key, with a default applied when none was given.
            rationalizePropertyName(providerConfig, "publish_window_size", SolaceBindingProperties.PUB_WINDOW_SIZE_DEFAULT, "jcsmp.PUB_ACK_WINDOW_SIZE", "SESSION_PUB_WINDOW_SIZE");
            rationalizePropertyName(providerConfig, "reconnect_retry_count", SolaceBindingProperties.RECONNECT_RETRIES_DEFAULT, "jcsmp.CLIENT_CHANNEL_PROPERTIES.ReconnectRetries", "SESSION_RECONNECT_RETRIES");
            rationalizePropertyName(providerConfig, "connect_retry_count", SolaceBindingProperties.CONNECT_RETRIES_DEFAULT, "jcsmp.CLIENT_CHANNEL_PROPERTIES.connectRetries", "SESSION_CONNECT_RETRIES");
            sleepBeforeSempChecks = (long) UtlUnit.parseDuration(rationalizePropertyName(providerConfig, "sleep_before_semp_checks", "0", null, null), TimeUnit.MILLISECONDS, TimeUnit.MILLISECONDS);
            discardSempPrestartMessages = rationalizePropertyName(providerConfig, "discard_semp_prestart_messages", true, null, null);
            // Only the default changes with latency optimization: TCP no-delay is on with it and
            // off without it, and an explicit setting overrides either.
            if(Config.optimizeForLatency()) {
                rationalizePropertyName(providerConfig, "tcp_nodelay", true, "jcsmp.CLIENT_CHANNEL_PROPERTIES.tcpNoDelay", "SESSION_TCP_NODELAY");
            } else {
                rationalizePropertyName(providerConfig, "tcp_nodelay", false, "jcsmp.CLIENT_CHANNEL_PROPERTIES.tcpNoDelay", "SESSION_TCP_NODELAY");
            }
            rationalizePropertyName(providerConfig, "reapply_subscriptions", true, "jcsmp.REAPPLY_SUBSCRIPTIONS", "SESSION_REAPPLY_SUBSCRIPTIONS");
            // these have no jcsmp or JNI equivalent, so simply remove them
            providerConfig.remove("set_bus_and_channel_on_receipt");
            providerConfig.remove("set_key_on_receipt");
            // The value goes to each client's duplicate-subscription flag. For JCSMP it is also
            // copied to jcsmp.IGNORE_SUBSCRIPTION_NOT_FOUND_ERROR, which this code sets for no JNI
            // key.
            boolean ignoreSubscription = rationalizePropertyName(providerConfig, "ignore_subscriptions_error", true, "jcsmp.IGNORE_DUPLICATE_SUBSCRIPTION_ERROR", "SESSION_IGNORE_DUP_SUBSCRIPTION_ERROR");
            if(!useJNIBinding) providerConfig.setProperty("jcsmp.IGNORE_SUBSCRIPTION_NOT_FOUND_ERROR", "" + ignoreSubscription);
            // Keys the base class handles are dropped here, so they are not flagged as unknown by
            // the check further down.
            providerConfig.keySet().removeAll(MessageBusBindingBase.knownProperties);
            subscriptionValidationClassName = rationalizePropertyName(providerConfig, "subscription_validator", null, null, null);
            writePayloadInXmlContent = rationalizePropertyName(providerConfig, "write_payload_in_xml_content", false, null, null);
            readPayloadFromXmlContent = rationalizePropertyName(providerConfig, "read_payload_from_xml_content", false, null, null);
            treatNonXInboundMessagesAsFault = rationalizePropertyName(providerConfig, "treat_non_x_inbound_as_fault", true, null, null);
        } catch (SmaPermanentException e) {
            throw e;
        } catch(RuntimeException re) {
            throw new SmaPermanentException(tracePrefix + "Error configuring binding: " + re.getMessage(), re);
        }

        // log
        if(tracer.debug) tracer.log(tracePrefix + "...address=" + address + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...topicStartsWithChannel=" + topicStartsWithChannel + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...queueQuota=" + queueQuota + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...detachedSends=" + detachedSends + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...detachedSendsQueueDepth=" + detachedSendsQueueDepth + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...detachedDispatch=" + detachedDispatch + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...detachedDispatchQueueDepth=" + detachedDispatchQueueDepth + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...singleSession=" + singleSession + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...sessionOpenRetryCount=" + sessionOpenRetryCount + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...sessionOpenRetryInterval=" + sessionOpenRetryInterval + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...queueName=" + queueName + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...failOnInboundMessageHandlingFault=" + failOnInboundMessageHandlingFault + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...useJNIBinding=" + useJNIBinding + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...preferJNIBinding=" + preferJNIBinding + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...senderCpuAffinityMask=" + detachedSendsCpuAffinityMask + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...dispatcherCpuAffinityMask=" + dispatcherCpuAffinityMask + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...consumerCpuAffinityMask=" + consumerCpuAffinityMask + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...producerCpuAffinityMask=" + producerCpuAffinityMask + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...setBusAndChannelOnReceipt=" + setBusAndChannelOnReceipt + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...setKeyOnReceipt=" + setKeyOnReceipt + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...clientName=" + clientName + ".", Level.DEBUG);
        if(failOnSendAfter > 0 && tracer.debug) tracer.log(tracePrefix + "...failOnSendAfter=" + failOnSendAfter + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...enableSempRequests=" + enableSempRequests + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...sempRequestTimeout=" + UtlUnit.formatDuration(sempRequestTimeout, TimeUnit.MILLISECONDS) + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...sempVersion=" + sempVersion + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...orphanSubscriptionCheckPolicyName=" + orphanSubscriptionCheckPolicy + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...orphanSubscriptionCheckBatchSize=" + orphanSubscriptionCheckBatchSize + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...enforceMaxBindCount=" + enforceMaxBindCount + ".", Level.DEBUG);
        if(tracer.debug) tracer.log(tracePrefix + "...discardSempPrestartMessages=" + discardSempPrestartMessages + ".", Level.DEBUG);
        if(sleepBeforeSempChecks > 0 && tracer.debug) tracer.log(tracePrefix + "...sleepBeforeSempChecks=" + UtlUnit.formatDuration(sleepBeforeSempChecks, TimeUnit.MILLISECONDS) + ".", Level.DEBUG);
        // These two flags are logged whenever they are enabled, even without debug tracing, and
        // are followed by explicit severe warnings.
        if(writePayloadInXmlContent || tracer.debug) tracer.log(tracePrefix + "...writePayloadInXmlContent=" + writePayloadInXmlContent + ".", Level.SEVERE);
        if(readPayloadFromXmlContent || tracer.debug) tracer.log(tracePrefix + "...readPayloadFromXmlContent=" + readPayloadFromXmlContent + ".", Level.WARNING);
        if(tracer.debug)tracer.log(tracePrefix + "...treatNonXInboundMessagesAsFault=" + treatNonXInboundMessagesAsFault + ".", Level.DEBUG);
        if(writePayloadInXmlContent) tracer.log(tracePrefix + "write_payload_in_xml_content" +
            "  IS NOT SUPPORTED FOR PRODUCTION USE IT IS ONLY INTENDED FOR TESTING SCENARIOS.", Level.SEVERE);
        if(readPayloadFromXmlContent) tracer.log(tracePrefix + "read_payload_from_xml_content" +
            " IS ENABLED. THIS IS UNSUPPORTED FUNCTIONALITY AND IS NOT RECOMMENDED FOR PRODUCTION.", Level.SEVERE);
        if (tracer.debug) {
            for (Entry<?, ?> entry : providerConfig.entrySet()) {
                String key = (String) entry.getKey();
                if(tracer.debug) tracer.log(tracePrefix + "..." + key + "=" + providerConfig.getProperty(key) + ".", Level.DEBUG);
            }
        }
        // Everything left after resolution must belong to the chosen client: keys starting with
        // jcsmp (any case) for JCSMP, or with session or flow for JNI. Other keys are warned about
        // and removed, so only client keys reach the sessions. For example, a leftover jcsmp.FOO
        // is dropped when JNI is used.
        Set<String> unKnownProperties = new HashSet<String>();
        for (Entry<?, ?> entry : providerConfig.entrySet()) {
            String key = (String) entry.getKey();
            if(!useJNIBinding && !key.toLowerCase().startsWith("jcsmp")) {
                tracer.log(tracePrefix + "Unknown property  '" + key + "' specified, Ignoring ...", Level.WARNING);
                unKnownProperties.add(key);
            } else if(useJNIBinding && !(key.toLowerCase().startsWith("session") || key.toLowerCase().startsWith("flow"))) {
                tracer.log(tracePrefix + "Unknown property  '" + key + "' specified, Ignoring ...", Level.WARNING);
                unKnownProperties.add(key);
            }
        }
        providerConfig.keySet().removeAll(unKnownProperties);
        // The shared factory is told which client to use before any session is created.
        SolFactory.onlyInstance().setIsJNI(useJNIBinding);

        // Created before the sessions open, so createAcknowledger can serve any message they
        // deliver.
        acknowledgerPool = UtlPool.create("sol-acknowledger", getUserName() + "." + getName(), new AcknowledgerFactory(), UtlPool.Params.create().setThreaded(true));

        // Single-producer ring with one consumer, so only the receive path may call
        // enqueForDetachedDispatch. The dispatcher thread is created when doStart calls
        // disruptor.start(), not here.
        if (detachedDispatch()) {
            disruptor = UtlDisruptor.createSingleConsumerDisruptor(
                new CarrierEventFactory(),
                getDetachedDispatchQueueDepth(),
                new DispatcherThreadFactory(),
                ProducerType.SINGLE,
                getDetachedDispatchQueueWaitStrategy(),
                new CarrierEventProcessor());
            ringBuffer = disruptor.getRingBuffer();
        } else {
            disruptor = null;
            ringBuffer = null;
        }
        if (address != null) {
            // create session(s)
            sendSession = new SolaceSession(this, true, singleSession, userName, descriptor, providerConfig, useJNIBinding, treatNonXInboundMessagesAsFault);
            // In single-session mode one session both sends and receives; otherwise a separate
            // receive session is built over the same rationalized properties.
            receiveSession = singleSession ? sendSession : new SolaceSession(this, false, true, userName, descriptor, providerConfig, useJNIBinding, treatNonXInboundMessagesAsFault);

            // open binding
            sendSession.open();
            // If the receive session fails to open, both sessions are closed, the send session
            // even if closing the receive one throws. The error is then rethrown with
            // SmaPermanentException and SmaException kept as they are and anything else wrapped.
            if (!singleSession) {
                try {
                    receiveSession.open();
                } catch(Throwable e) {
                    try {
                        receiveSession.close();
                    } finally {
                        sendSession.close();
                    }
                    if (e instanceof SmaPermanentException) throw (SmaPermanentException) e;
                    if (e instanceof SmaException) throw (SmaException) e;
                    throw new SmaException(e);
                }
            }
            // Runs last because it needs the resolved queue name and credentials and should only
            // run once the sessions are open.
            registerSubscriptionValidator(address, vpnName, vpnUserName, password);
        } else {
            throw new SmaException("Invalid provider configuration [missing 'Address' property]");
        }
    }

    @Override
    protected final MessageChannel doGetMessageChannel(MessageChannelDescriptor descriptor) throws SmaException {
        if (tracer.debug) tracer.log(tracePrefix + "Creating new channel '" + descriptor.getName() + "'.", Level.DEBUG);
        // Each channel gets both sessions, which are the same object in single-session mode.
        return new SolaceMessageChannel(descriptor, this, sendSession, receiveSession, useJNIBinding);
    }

    @Override
    protected final void doStart() throws SmaException {
        // The dispatcher starts before the sessions, so the ring has a consumer before any message
        // can be enqueued.
        if (detachedDispatch()) {
            if (tracer.debug) tracer.log(tracePrefix + "Starting dispatcher thread...", Level.DEBUG);
            disruptor.start();
        }
        if (tracer.debug) tracer.log(tracePrefix + "Starting binding...", Level.DEBUG);
        String productInfoString;
        final ProductInfo productInfo = ManifestProductInfo.loadProductInfo("nvx-solace");
        productInfoString = "X Solace Binding : [" + productInfo.getComponentVersionString() + " / " + (useJNIBinding ? "JNI]" : "JCSMP]");

        tracer.log(tracePrefix + "Solace version : " + sendSession.getVersion() + " / " + productInfoString,
                Tracer.Level.INFO);
        // start session(s)
        sendSession.start();
        // If the receive session fails to start, the error is rethrown as SmaException while the
        // send session stays started.
        if (!singleSession) {
            try {
                receiveSession.start();
            } catch(Throwable e) {
                if (e instanceof SmaException) throw (SmaException) e;
                throw new SmaException(e);
            }
        }
    }

    @Override
    protected final void doFlush() throws SmaException {
    }

    @Override
    protected final boolean doCanFail() {
        // Reports that this binding can fail, in line with the onSessionFail and onDisruptorFail
        // paths that call onFail.
        return true;
    }

    @Override
    protected final boolean doAcksRequireFlush() {
        // SolaceAcknowledger acks each message directly on the receive session, so acks need no
        // flush to go out.
        return false;
    }

    /**
     * Closes the receive session, then the send session, then the pool, then halts the disruptor,
     * each behind a null check, so it also works after a partial open. If a dispatcher thread
     * exists and this is not that thread, up to 5 attempts each halt again and wait 500 ms, about
     * 2.5 s at most, before the reference is dropped. Interrupts during the wait are ignored.
     */
    @Override
    protected final void doClose() {
        if (!singleSession && receiveSession != null) receiveSession.close();
        if (sendSession != null) sendSession.close();
        if(acknowledgerPool != null) acknowledgerPool.close();
        if (disruptor != null) disruptor.halt();
        if (dispatcherThread != null && Thread.currentThread() != dispatcherThread){
            int attempts = 0;
            while(++attempts <= 5 && dispatcherThread.isAlive()) {
                try {
                    if(disruptor != null) disruptor.halt();
                    dispatcherThread.join(500);
                } catch (InterruptedException e) {}
                // Called after every wait, whether or not the thread has ended.
                UtlThread.deregister(dispatcherThread);
            }
            dispatcherThread = null;
        }
    }

    /**
     * Read-only views of the settings resolved in doOpen, used by the sessions and channels in
     * this package; they hold defaults or null until open.
     */
    final boolean detachedSends() {
        return detachedSends;
    }

    final int getDetachedSendsQueueDepth() {
        return detachedSendsQueueDepth;
    }

    final WaitStrategy getDetachedSendsQueueWaitStrategy() {
        return detachedSendsQueueWaitStrategy;
    }

    final long getDetachedSendsCpuAffinityMask() {
        return detachedSendsCpuAffinityMask;
    }

    final boolean detachedDispatch() {
        return detachedDispatch;
    }

    final int getDetachedDispatchQueueDepth() {
        return detachedDispatchQueueDepth;
    }

    final WaitStrategy getDetachedDispatchQueueWaitStrategy() {
        return detachedDispatchQueueWaitStrategy;
    }

    final long getDispatcherCpuAffinityMask() {
        return dispatcherCpuAffinityMask;
    }

    final long getConsumerSessionCpuAffinityMask() {
        return consumerCpuAffinityMask;
    }

    final long getProducerSessionCpuAffinityMask() {
        return producerCpuAffinityMask;
    }

    final String vpnName() {
        return vpnName;
    }

    final String queueName() {
        return queueName;
    }

    final boolean isProvisionQueue() {
        return provisionQueue;
    }

    final long enforceMaxBindCount() {
        return enforceMaxBindCount;
    }

    final int queueQuota() {
        return queueQuota;
    }

    final String clientName() {
        return clientName;
    }

    final String getAddress() {
        return address;
    }

    SolaceOrphanSubscriptionCheckPolicy orphanSubscriptionCheckPolicy() {
        return orphanSubscriptionCheckPolicy;
    }

    int orphanSubscriptionCheckBatchSize() {
        return orphanSubscriptionCheckBatchSize;
    }

    boolean enableSempRequests() {
        return enableSempRequests;
    }

    String sempVersion() {
        return sempVersion;
    }
    void setSempVersion(String sempVersion) {
        this.sempVersion = sempVersion;
    }
    public long sempRequestTimeout() {
        return sempRequestTimeout;
    }

    final boolean discardSempPrestartMessages() {
        return discardSempPrestartMessages;
    }

    final ISolValidator getSubscriptionValidationHandler() {
        return subscriptionValidator;
    }

    public final boolean isWritePayloadInXmlContent() {
        return writePayloadInXmlContent;
    }

    public final boolean isReadPayloadFromXmlContent() {
        return readPayloadFromXmlContent;
    }

    public final ISolContext getSolaceContext() {
        return solaceContext;
    }

    final boolean isSingleSession() {
        return singleSession;
    }

    final boolean isUseJNIBinding() {
        return useJNIBinding;
    }

    /**
     * Each call decrements a positive counter and returns true only when it reaches zero; after
     * that it stays at 0 and every later call returns false. For example, fail_on_send_after=3
     * gives false, false, true, then false from then on. A value of -1 or 0 always gives false.
     */
    final boolean isFailOnNextSend() {
        if (failOnSendAfter > 0) {
            --failOnSendAfter;
            if (tracer.debug) {
                tracer.log(tracePrefix + "Fail on send after '" + failOnSendAfter + "'.", Level.DEBUG);
            }
            return failOnSendAfter == 0;
        }
        return false;
    }

    final long sleepBeforeSempChecksMillis() {
        return sleepBeforeSempChecks;
    }

    /**
     * Appends the statistics of this binding's sessions to the given string builder.
     *
     * @param buffer Buffer into which to append statistics.
     */
    public final void getStats(StringBuilder buffer)
    {
        // In single-session mode the send session also covers receiving, so only it is asked for
        // stats.
        if(!singleSession && receiveSession != null) {
            receiveSession.getStats(buffer);
        }
        if(sendSession != null) {
            sendSession.getStats(buffer);
        }
    }
}
