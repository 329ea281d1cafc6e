/*
 * Wraps one Solace session that produces, consumes or does both for a SolaceMessageBusBinding.
 * open() builds the underlying ISolSession, then an optional queue and flow, a consumer and a
 * producer, retrying failed connects. start() starts consumption and runs SEMP checks on the
 * queue's bind count and orphaned subscriptions before the flow starts. send() either calls
 * sendCore() directly or copies the message into a Disruptor ring drained by a daemon sender
 * thread. Guaranteed sends carry increasing sequence numbers, and their ack/nack completions are
 * matched in strict order against a ring of outstanding contexts, while inbound traffic and
 * session events arrive on one SolaceEventHandler and are forwarded to the binding.
 */
package com.prilavia.solace;

import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.prilavia.config.Config;
import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaObject;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.solxf.ESolException;
import com.prilavia.solxf.ISolContext;
import com.prilavia.solxf.ISolFlowReceiver;
import com.prilavia.solxf.ISolMessageConsumer;
import com.prilavia.solxf.ISolMessageListener;
import com.prilavia.solxf.ISolMessageProducer;
import com.prilavia.solxf.ISolPublishEventHandler;
import com.prilavia.solxf.ISolQueue;
import com.prilavia.solxf.ISolSession;
import com.prilavia.solxf.SolFactory;
import com.prilavia.solxf.semp.reply.QueueType;
import com.prilavia.solxf.semp.reply.RpcReply;
import com.prilavia.solxf.semp.request.KeywordType;
import com.prilavia.solxf.semp.request.Rpc;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlConcurrentRingBuffer;
import com.prilavia.util.UtlDisruptor;
import com.prilavia.util.UtlThread;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlTime;
import com.prilavia.util.UtlUnit;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The sequence counters, the failure and the thread-init flags are plain fields with no locking or
 * volatile here. Each is read and written from whichever thread runs the method in question: the
 * caller, the sender thread or a Solace dispatch thread.
 */
final class SolaceSession extends SmaObject {
    /**
     * Fills the sendContexts ring with pooled contexts. createItem builds one slot object and
     * createItemArray builds the backing array, so no context is allocated per send.
     */
    private final class OutstandingSendContextFactory implements UtlConcurrentRingBuffer.ItemFactory<OutstandingSendContext> {
        @Override
        public OutstandingSendContext createItem() {
            return new OutstandingSendContext();
        }

        @Override
        public OutstandingSendContext[] createItemArray(int size) {
            return new OutstandingSendContext[size];
        }
    }

    /**
     * Records one guaranteed send awaiting completion. The id is the sequence number given to
     * producer.send as the correlation key, and the sender is the channel that onAckNack notifies.
     */
    private final class OutstandingSendContext {
        long id;
        SolaceMessageChannel sender;
        MessageView view;
        boolean acked;

        OutstandingSendContext() {
        }

        /**
         * Resets a pooled context for reuse and returns it, so allocation and initialisation chain
         * in one expression.
         */
        final OutstandingSendContext init(long id, SolaceMessageChannel sender, MessageView view) {
            this.id = id;
            this.sender = sender;
            this.view = view;
            this.acked = false;
            return this;
        }
    }

    /**
     * Parses the paging cursor that a SEMP reply puts in <more-cookie>. This is a nested
     * <rpc><show><queue> element whose queue-name-index-param and vpn-id-index-param values are
     * copied into the next sequenced-get request. Any missing element or value raises SmaException
     * with a message naming the path that was expected.
     */
    private static final class MoreCookie {
        private final String _queueNameIndexParam;
        private final long _vpnIdIndexParam;

        private MoreCookie(RpcReply.MoreCookie moreCookie) throws SmaException
        {
            // getAny yields the DOM element inside the cookie, and it must itself be tagged rpc.
            Element rpcElement = moreCookie.getAny();
            if (!rpcElement.getTagName().equals("rpc"))
                throw new SmaException("Failed to fetch subscriptions [malformed response - missing <more-cookie>/<rpc> element");

            NodeList showNodes = rpcElement.getElementsByTagName("show");
            if (showNodes==null || showNodes.getLength()==0)
                throw new SmaException("Failed to fetch subscriptions [malformed response - missing <more-cookie>/<rpc>/<show> element ");

            // Only the first show element is used, even if the cookie holds several.
            Node showNode = showNodes.item(0);
            Node queueNode = null;
            NodeList showChildNodes = showNode.getChildNodes();
            // Only direct children are scanned, and the first one named queue (ignoring case)
            // wins.
            for (int i = 0; i < showChildNodes.getLength(); i++) {
                Node node = showChildNodes.item(i);
                if (node.getNodeName()!=null && node.getNodeName().equalsIgnoreCase("queue")) {
                    queueNode = node;
                    break;
                }
            }

            if (queueNode==null) {
                throw new SmaException("Failed to fetch subscriptions [malformed response - missing <more-cookie>/<rpc>/<show>/<queue> element ");
            }
            Node queueNameIndexParamNode = null;
            Node vpnIdIndexParamNode = null;
            NodeList queueChildNodes = queueNode.getChildNodes();
            // There is no break in this scan, so if either parameter element occurs more than
            // once, the last occurrence is the one kept.
            for (int i = 0; i < queueChildNodes.getLength(); i++) {
                Node node = queueChildNodes.item(i);
                if (node.getNodeName()!=null && node.getNodeName().equalsIgnoreCase("queue-name-index-param"))
                    queueNameIndexParamNode = node;
                else if (node.getNodeName()!=null && node.getNodeName().equalsIgnoreCase("vpn-id-index-param"))
                    vpnIdIndexParamNode = node;
            }

            if (queueNameIndexParamNode==null)
                throw new SmaException("Failed to fetch subscriptions [malformed response - missing <more-cookie>/<rpc>/<show>/<queue>/<queue-name-index-param> element ");

            NodeList childNodes = queueNameIndexParamNode.getChildNodes();
            String queueNameIndexParam = null;
            // "#text" is the DOM node name of a text node. The first text child supplies the
            // value, so an empty element has none and leads to the exception below. The value is
            // taken as-is, without trimming.
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                if (node.getNodeName()!=null && node.getNodeName().equalsIgnoreCase("#text")) {
                    queueNameIndexParam = node.getNodeValue();
                    break;
                }
            }

            if (queueNameIndexParam==null)
                throw new SmaException("Failed to fetch subscriptions [malformed response - no value in <more-cookie>/<rpc>/<show>/<queue>/<queue-name-index-param> element ");

            if (vpnIdIndexParamNode==null)
                throw new SmaException("Failed to fetch subscriptions [malformed response - missing <more-cookie>/<rpc>/<show>/<queue>/<vpn-id-index-param> element ");

            childNodes = vpnIdIndexParamNode.getChildNodes();
            Long vpnIdIndexParam = null;
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                if (node.getNodeName()!=null && node.getNodeName().equalsIgnoreCase("#text")) {
                    // Long.valueOf throws an unchecked NumberFormatException, not SmaException,
                    // for non-numeric text, including text padded with whitespace.
                    vpnIdIndexParam = Long.valueOf(node.getNodeValue());
                    break;
                }
            }

            if (vpnIdIndexParam==null)
                throw new SmaException("Failed to fetch subscriptions [malformed response - no value in <more-cookie>/<rpc>/<show>/<queue>/<vpn-id-index-param> element ");

            this._queueNameIndexParam = queueNameIndexParam;
            this._vpnIdIndexParam = vpnIdIndexParam;
        }

        /**
         * Maps a null cookie to null so the pager can tell when a reply carried no cookie at all.
         * A present but malformed cookie throws instead.
         */
        final static MoreCookie valueOf(RpcReply.MoreCookie moreCookie) throws SmaException
        {
            if (moreCookie==null)
                return null;
            return new MoreCookie(moreCookie);
        }

        final String queueNameIndexParam()
        {
            return this._queueNameIndexParam;
        }

        final long vpnIdIndexParam()
        {
            return this._vpnIdIndexParam;
        }
    }

    /**
     * Pre-allocated slot in the Disruptor ring holding a private copy of one detached send. Its
     * buffers and topic belong to the event and are reused each time the ring wraps around to this
     * slot.
     */
    public final class CarrierEvent {
        SolaceMessageChannel sender;
        MessageView view;
        IOBuffer serializedMessage;
        int serializedMessageOffset;
        int serializedMessageLength;
        IOBuffer serializedMetadata;
        int serializedMetadataOffset;
        int serializedMetadataLength;
        XString topic;
        MessageChannel.Qos qos;
        int flags;

        public CarrierEvent() {
            // The topic XString is made once per event and overwritten with setValue on every send
            // through this slot.
            this.topic = XString.create(256);
        }
    }

    /**
     * Called by the Disruptor to pre-fill every ring slot before sending begins.
     */
    private final class CarrierEventFactory implements EventFactory<CarrierEvent> {
        public final CarrierEvent newInstance() {
            return new CarrierEvent();
        }
    }

    /**
     * Runs on the sender thread for each published event. The metadata buffer is passed as null
     * whenever the recorded length is zero or less, because the event's buffer field can still
     * hold a buffer left over from an earlier trip around the ring.
     */
    private final class CarrierEventProcessor implements EventHandler<CarrierEvent> {
        public final void onEvent(CarrierEvent event, long sequence, boolean endOfBatch) throws Exception {
            try {
                SolaceSession.this.sendCore(
                    event.sender,
                    event.view,
                    event.serializedMessage,
                    event.serializedMessageOffset,
                    event.serializedMessageLength,
                    event.serializedMetadataLength<=0 ? null : event.serializedMetadata,
                    event.serializedMetadataOffset,
                    event.serializedMetadataLength,
                    event.topic,
                    event.qos,
                    event.flags
                );

            } finally {
                // The finally block releases the reference that enqueForDetachedSend acquired on
                // the view, even when sendCore throws. The exception still propagates to the
                // Disruptor and then to the sender thread's uncaught handler.
                event.view.dispose();

                // With conserveMemory on, the buffers are disposed and nulled after every send.
                // ensureCapacity then receives null for this slot the next time it is used.
                if (Config.conserveMemory()) {
                    event.serializedMessage.dispose();
                    event.serializedMessage = null;

                    if (event.serializedMetadata!=null) {
                        event.serializedMetadata.dispose();
                        event.serializedMetadata = null;
                    }
                }
            }
        }
    }

    /**
     * Daemon thread for the detached-send Disruptor. Its uncaught-exception handler reports any
     * failure escaping the send loop to the binding as a session failure.
     */
    private final class SenderThread extends Thread {
        private final Runnable r;

        SenderThread(String name, Runnable r) {
            setDaemon(true);
            setName(name);
            setUncaughtExceptionHandler(sendThreadExceptionHandler);
            this.r = r;
        }

        @Override
        public final void run() {
            // Affinity is applied from inside the new thread, before the Disruptor loop runs,
            // because setCPUAffinityMask acts on the calling thread.
            UtlThread.setCPUAffinityMask(SolaceSession.this.binding.getDetachedSendsCpuAffinityMask());
            this.r.run();
        }
    }

    private final class SenderThreadFactory implements ThreadFactory {
        public final Thread newThread(Runnable r) {
            // Stores the created thread in senderThread as a side effect. close() joins it through
            // that field, and killSenderThread and the failure-injection log reach it the same
            // way.
            return (SolaceSession.this.senderThread = new SenderThread("X-SMA-Solace-Sender-"+SolaceSession.this.binding.getName(), r));
        }
    }

    /**
     * Turns any throwable that reaches it into SmaException and passes it to
     * binding.onSessionFail. It runs on the sender thread when sending fails, and on the caller's
     * thread when killSenderThread invokes it directly.
     */
    final Thread.UncaughtExceptionHandler sendThreadExceptionHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread t, Throwable th) {
            if (SolaceSession.this.tracer.debug)
                SolaceSession.this.tracer.log("[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] Thread [" + t.getName() + "] has Exception [" + th.getMessage() + "]...", Tracer.Level.DEBUG);
            if (SolaceSession.this.tracer.debug)
                SolaceSession.this.tracer.log(".... Calling binding.onSessionFail()", Tracer.Level.DEBUG);
            SolaceSession.this.binding.onSessionFail(new SmaException(th));

            if (SolaceSession.this.tracer.debug)
                SolaceSession.this.tracer.log(".... Done Calling binding.onSessionFail(), everything should be down now", Tracer.Level.DEBUG);
        }
    };

    /**
     * One instance is registered as listener for the flow, the consumer and the producer. It
     * therefore receives inbound messages, session state events, and publish acks and nacks, all
     * on the Solace library's dispatch threads.
     */
    private final class SolaceEventHandler implements ISolMessageListener, ISolPublishEventHandler {
        /**
         * The first call on a dispatch thread finds the ThreadLocal empty, so it records and sets
         * a new thread name and applies affinity, but does not set the flag. The flag is set only
         * on a later call that finds a name already recorded. For example, thread "d-1" on bus
         * "orders" in a consumer-only session becomes "d-1[X-SMA-orders-IN]". A
         * producer-and-consumer session gets no suffix, and a producer-only session gets "-OUT".
         */
        private final void checkAndInitializeConsumerThreadNameAndAffinity() {
            if (SolaceSession.this.consumerThreadInitialized) {
                return;
            }

            // The ThreadLocal is static, so a thread already renamed by another session keeps its
            // first name, and this session just marks itself initialised.
            if (SolaceSession.sessionDispatchThreadNames.get() == null) {
                if (SolaceSession.this.isConsumer) {
                    if (SolaceSession.this.isProducer) {
                        SolaceSession.sessionDispatchThreadNames.set(Thread.currentThread().getName() + "[X-SMA-" + SolaceSession.this.descriptor.getName() + "]");
                    } else {
                        SolaceSession.sessionDispatchThreadNames.set(Thread.currentThread().getName() + "[X-SMA-" + SolaceSession.this.descriptor.getName() + "-IN]");
                    }

                    Thread.currentThread().setName(SolaceSession.sessionDispatchThreadNames.get());
                    UtlThread.setCPUAffinityMask(SolaceSession.this.binding.getConsumerSessionCpuAffinityMask());
                } else {
                    SolaceSession.sessionDispatchThreadNames.set(Thread.currentThread().getName() + "[X-SMA-" + SolaceSession.this.descriptor.getName() + "-OUT]");
                    Thread.currentThread().setName(SolaceSession.sessionDispatchThreadNames.get());
                    UtlThread.setCPUAffinityMask(SolaceSession.this.binding.getProducerSessionCpuAffinityMask());
                }
            } else {
                SolaceSession.this.consumerThreadInitialized = true;
            }
        }

        /**
         * Same naming logic, but gated by the producer flag and triggered by acks and nacks. It
         * shares the ThreadLocal with the consumer path, so whichever path first runs on a thread
         * decides that thread's name and affinity.
         */
        private final void checkAndInitializeProducerThreadNameAndAffinity() {
            if (SolaceSession.this.producerThreadInitialized) {
                return;
            }

            if (SolaceSession.sessionDispatchThreadNames.get() == null) {
                if (SolaceSession.this.isConsumer) {
                    if (SolaceSession.this.isProducer) {
                        SolaceSession.sessionDispatchThreadNames.set(Thread.currentThread().getName() + "[X-SMA-" + SolaceSession.this.descriptor.getName() + "]");
                    } else {
                        SolaceSession.sessionDispatchThreadNames.set(Thread.currentThread().getName() + "[X-SMA-" + SolaceSession.this.descriptor.getName() + "-IN]");
                    }

                    Thread.currentThread().setName(SolaceSession.sessionDispatchThreadNames.get());
                    UtlThread.setCPUAffinityMask(SolaceSession.this.binding.getConsumerSessionCpuAffinityMask());
                } else {
                    SolaceSession.sessionDispatchThreadNames.set(Thread.currentThread().getName() + "[X-SMA-" + SolaceSession.this.descriptor.getName() + "-OUT]");
                    Thread.currentThread().setName(SolaceSession.sessionDispatchThreadNames.get());
                    UtlThread.setCPUAffinityMask(SolaceSession.this.binding.getProducerSessionCpuAffinityMask());
                }
            } else {
                SolaceSession.this.producerThreadInitialized = true;
            }
        }

        /**
         * The addresses are native memory pointers, and 0 means absent. Outside raw mode, a
         * message with no metadata goes to onCorruptMessage, and a throwable from that handler is
         * only logged at SEVERE so the dispatch thread never sees it. Any throwable from normal
         * handling is wrapped and routed to onInboundMessageHandlingFault instead of propagating.
         */
        public final void onMessage(long messageId, long serializedMessage, int serializedMessageLength,
            long serializedMetadata, int serializedMetadataLength, long serializedUserdata,
            int serializedUserdataLength, XString topic, boolean ackRequired, long postWireTs) {

            if (!SolaceSession.this.binding.rawMode() && serializedMetadata == 0L) {
                Exception cause = new RuntimeException("Inbound message is corrupt [no SMA metadata in message]");

                try {
                    onCorruptMessage(messageId, topic, serializedMessage, serializedMessageLength, serializedMetadata, serializedMetadataLength, cause);
                } catch (Throwable t) {
                    SolaceSession.this.tracer.log("[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] Error in onCorruptMessage handler: " + UtlThrowable.prepareStackTrace(t), Tracer.Level.SEVERE);
                }
            } else {
                try {
                    // Thread naming happens only for messages that reach normal handling, never on
                    // the corrupt-message path above.
                    checkAndInitializeConsumerThreadNameAndAffinity();

                    // The hex dumps read the pointed-to memory during this callback, so they print
                    // what the pointers address only while onMessage is running.
                    if (SolaceSession.this.tracer.debug) {
                        SolaceSession.this.tracer.log(
                            "[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] Received a message, "
                                + "messageId=" + messageId
                                + ", destinationName=" + topic.getValue()
                                + ", ackRequired=" + ackRequired,
                                Tracer.Level.DEBUG
                        );
                        SolaceSession.this.tracer.log(
                                "[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] "
                                        + "...serializedMessage=" + serializedMessage + " (len=" + serializedMessageLength + ")",
                                        Tracer.Level.DEBUG
                        );
                        SolaceSession.this.tracer.log(
                                "[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] "
                                        + "--------------------------------------------------",
                                        Tracer.Level.DEBUG
                        );
                        SolaceSession.this.tracer.log(
                                "[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"]" + IOBuffer.dump(serializedMessage, 0, serializedMessageLength),
                                Tracer.Level.DEBUG
                        );
                        SolaceSession.this.tracer.log(
                                "[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] "
                                        + "--------------------------------------------------",
                                        Tracer.Level.DEBUG
                        );
                        SolaceSession.this.tracer.log(
                                "[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] "
                                        + "...serializedMetadata=" + serializedMetadata+ " (len=" + serializedMetadataLength + ")",
                                        Tracer.Level.DEBUG
                        );
                        SolaceSession.this.tracer.log(
                                "[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] "
                                        + "--------------------------------------------------",
                                        Tracer.Level.DEBUG
                        );
                        SolaceSession.this.tracer.log(
                                "[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"]" + IOBuffer.dump(serializedMetadata, 0, serializedMetadataLength),
                                Tracer.Level.DEBUG
                        );
                        SolaceSession.this.tracer.log(
                                "[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] "
                                        + "--------------------------------------------------",
                                        Tracer.Level.DEBUG
                        );
                        SolaceSession.this.tracer.log(
                                "[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] "
                                        + "...serializedUserdata=" + serializedUserdata + " (len=" + serializedUserdataLength + ")",
                                        Tracer.Level.DEBUG
                        );
                        SolaceSession.this.tracer.log(
                                "[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] "
                                        + "--------------------------------------------------",
                                        Tracer.Level.DEBUG
                        );
                        SolaceSession.this.tracer.log(
                                "[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"]" + IOBuffer.dump(serializedUserdata, 0, serializedUserdataLength),
                                Tracer.Level.DEBUG
                        );
                        SolaceSession.this.tracer.log(
                                "[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] "
                                        + "--------------------------------------------------",
                                        Tracer.Level.DEBUG
                        );
                    }

                    // The native pointers and lengths pass through unchanged.
                    SolaceSession.this.binding.onMessage(messageId, serializedMessage, serializedMessageLength,
                        serializedMetadata, serializedMetadataLength, serializedUserdata,
                        serializedUserdataLength, topic, ackRequired, postWireTs);
                } catch (Throwable e) {
                    SolaceSession.this.binding.onInboundMessageHandlingFault(messageId, topic,
                        serializedMessage, serializedMessageLength,
                        serializedMetadata, serializedMetadataLength, new SmaException(e.getMessage(), e));
                }
            }
        }

        /**
         * Chooses between two outcomes. The message is reported as a fault if the flag is set or
         * metadata is present; otherwise it is handed to onNonXMessage. When called from
         * onMessage, metadata is always 0, so the outcome depends only on
         * treatNonXInboundMessagesAsFault: true gives a fault, false gives the non-X handler.
         */
        public final void onCorruptMessage(long messageId, XString topic,
               long serializedMessage, int serializedMessageLength,
               long serializedMetadata, int serializedMetadataLength, Exception status) {
            if (SolaceSession.this.treatNonXInboundMessagesAsFault || serializedMetadata != 0L) {
                if (SolaceSession.this.tracer.debug) {
                    SolaceSession.this.tracer.log("[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] Received corrupted mesage (messageId=" + messageId + ")", Tracer.Level.DEBUG);
                    SolaceSession.this.tracer.log("[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] ...serializedMessage  [" + serializedMessage+", "+serializedMessageLength + "]", Tracer.Level.DEBUG);
                    SolaceSession.this.tracer.log("[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] ...serializedMetadata [" + serializedMetadata+", "+serializedMetadataLength + "]", Tracer.Level.DEBUG);
                }

                SolaceSession.this.binding.onInboundMessageHandlingFault(messageId, topic,
                    serializedMessage, serializedMessageLength,
                    serializedMetadata, serializedMetadataLength, status);
            } else {
                SolaceSession.this.binding.onNonXMessage(messageId, serializedMessage, serializedMessageLength, topic);
            }
        }

        /**
         * Clearing consumerThreadInitialized makes the next inbound message run the naming check
         * again. onSessionFailed clears it the same way, while producerThreadInitialized is not
         * reset by any session event.
         */
        public final void onSessionReconnecting() {
            SolaceSession.this.tracer.log("[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] Session is reconnecting...", Tracer.Level.WARNING);
            SolaceSession.this.binding.onSessionReconnecting();
            SolaceSession.this.consumerThreadInitialized = false;
        }

        public final void onSessionReconnected() {
            SolaceSession.this.tracer.log("[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] Session has reconnected...", Tracer.Level.WARNING);
            SolaceSession.this.binding.onSessionReconnected();
        }

        public final void onSessionFailed(Exception cause) {
            SolaceSession.this.tracer.log("[SolaceSession,"+SolaceSession.this.descriptor.getName()+","+SolaceSession.this.type+"] Session has failed '"+cause+"'", Tracer.Level.SEVERE);
            SolaceSession.this.binding.onSessionFail(cause);
            SolaceSession.this.consumerThreadInitialized = false;
        }

        /**
         * A null cause tells onAckNack and the channel that the send succeeded. onNack passes the
         * library's cause through as the failure status.
         */
        public final void onAck(long key) {
            checkAndInitializeProducerThreadNameAndAffinity();
            onAckNack(key, null);
        }

        public final void onNack(long key, Exception cause) {
            checkAndInitializeProducerThreadNameAndAffinity();
            onAckNack(key, cause);
        }
    }

    /**
     * Per-thread name chosen by whichever session first ran its naming check on that thread. It is
     * static, so it is shared by every SolaceSession in the process.
     */
    private final static ThreadLocal<String> sessionDispatchThreadNames = new ThreadLocal<String>();

    private final SolaceEventHandler handler;
    private final SolaceMessageBusBinding binding;
    private final boolean isProducer;
    private final boolean isConsumer;
    private final String userName;
    private final MessageBusDescriptor descriptor;
    private final Properties providerProps;
    private final String type;
    private final Disruptor<CarrierEvent> disruptor;
    private final RingBuffer<CarrierEvent> ringBuffer;
    /**
     * Ring of outstanding guaranteed sends with 256 slots. allocateOutstandingSendContext writes
     * it in sequence order, and onAckNack reads it in the same order.
     */
    private final UtlConcurrentRingBuffer<OutstandingSendContext> sendContexts;
    private final MessageLatencyManager latencyManager;
    private final int sessionOpenRetryLimit;
    private final int sessionOpenRetryInterval;
    private final String tracePrefix;
    private final Properties solxfProperties;
    private Thread senderThread;
    private ISolSession session;
    private ISolQueue queue;
    private ISolMessageProducer producer;
    private ISolMessageConsumer consumer;
    private ISolFlowReceiver flowReceiver;
    /**
     * sno is the last sequence number handed to a guaranteed send, and stableSno the last one
     * completed. Sends from stableSno+1 to sno are outstanding, so stableSno never passes sno.
     */
    private long sno;
    private long stableSno;
    /**
     * Selects which property names are used, the JNI-style names or the jcsmp.* names, in
     * getSessionProperties and getFlowProperties.
     */
    private boolean useJNI = false;
    private boolean treatNonXInboundMessagesAsFault;
    /**
     * Topics this session added to its queue through subscribeGuaranteed. Orphan detection
     * compares it with what the appliance reports, and it is removed from only by unsubscribe.
     */
    private Set<String> guaranteedSubscriptions;
    private boolean consumerThreadInitialized = false;
    private boolean producerThreadInitialized = false;
    private boolean started = false;
    /**
     * Both stay null unless the session is a consumer with SEMP requests enabled. Every SEMP call
     * depends on them.
     */
    private Marshaller marshaller;
    private Unmarshaller unmarshaller;
    /**
     * First ack/nack sequencing error, which is never cleared here. Once set, each sendCore call
     * reports it to binding.onSessionFail and returns without sending.
     */
    private Exception failure = null;

    public SolaceSession(SolaceMessageBusBinding binding, boolean isProducer, boolean isConsumer,
            String userName, MessageBusDescriptor descriptor, Properties providerProps, boolean useJNI,
            boolean treatNonXInboundMessagesAsFault) throws SmaException {
        // The base class is constructed with null.
        super(null);

        this.guaranteedSubscriptions = new LinkedHashSet<String>();
        this.handler = new SolaceEventHandler();
        // Create the tracing prefix
        this.type = '[' + (isProducer ? "P" : "") + (isConsumer ? "C" : "") + ']';
        this.tracePrefix = "[SolaceSession,"+descriptor.getName()+","+this.type+"] ";
        if (tracer.debug) {
            tracer.log("[SolaceSession,"+descriptor.getName()+","+this.type+"] Creating session [user name="+userName+"]...", Tracer.Level.DEBUG);
        }

        this.binding = binding;
        this.isProducer = isProducer;
        this.isConsumer = isConsumer;
        this.userName = userName;
        this.descriptor = descriptor;
        // The properties are cloned because getSessionProperties and getFlowProperties write
        // defaults into this copy, and the caller's object must not change.
        this.providerProps = (Properties)providerProps.clone();
        this.useJNI = useJNI;
        this.treatNonXInboundMessagesAsFault = treatNonXInboundMessagesAsFault;
        this.sessionOpenRetryLimit = binding.getSessionOpenRetryCount();
        this.sessionOpenRetryInterval = binding.getSessionOpenRetryInterval();

        // Passed to createSession on every open attempt, carrying the binding's two XML payload
        // flags as strings.
        this.solxfProperties = new Properties();
        this.solxfProperties.put("write_payload_in_xml_content", String.valueOf(binding.isWritePayloadInXmlContent()));
        this.solxfProperties.put("read_payload_from_xml_content", String.valueOf(binding.isReadPayloadFromXmlContent()));

        // The Disruptor is made only for a producer with detached sends. Otherwise both ring
        // fields are null and send() always takes the direct path. ProducerType.SINGLE assumes
        // only one thread publishes into the ring at a time.
        if (isProducer && binding.detachedSends()) {
            this.disruptor = UtlDisruptor.createSingleConsumerDisruptor(
                new CarrierEventFactory(),
                binding.getDetachedSendsQueueDepth(),
                new SenderThreadFactory(),
                ProducerType.SINGLE,
                binding.getDetachedSendsQueueWaitStrategy(),
                new CarrierEventProcessor()
            );
            this.ringBuffer = this.disruptor.getRingBuffer();
        } else {
            this.disruptor = null;
            this.ringBuffer = null;
        }

        this.sendContexts = UtlConcurrentRingBuffer.create(256, new OutstandingSendContextFactory());
        this.latencyManager = binding.getLatencyManager();

        try {
            // Create marshaller/unmarshaller if we can do semp
            if (isConsumer && binding.enableSempRequests()) {
                long ts = System.currentTimeMillis();
                this.marshaller = JAXBContext.newInstance(Rpc.class).createMarshaller();
                this.unmarshaller = JAXBContext.newInstance(RpcReply.class).createUnmarshaller();
                tracer.log(this.tracePrefix + "Created SEMP request/reply marshaller/unmarshaller in "+UtlUnit.formatDuration(System.currentTimeMillis() - ts, TimeUnit.MILLISECONDS), Tracer.Level.INFO);
            } else {
                this.marshaller = null;
                this.unmarshaller = null;
            }
        } catch(Exception e) {
            throw new SmaException(e);
        }
    }

    /**
     * A single-session binding uses clientName as-is. Otherwise the name gains a direction suffix:
     * clientName "app1" gives "app1-IN" for the consumer session and "app1-OUT" for the producer.
     */
    private final String getClientName(boolean isConsumer) {
        return this.binding.clientName()+(this.binding.isSingleSession() ?"":isConsumer ? "-IN" : "-OUT");
    }

    /**
     * Changes and returns the object it is given, the cloned provider properties, on every open
     * attempt. The three jcsmp defaults are added only when absent, so values the user supplied
     * win. The client name is always overwritten, and the JNI path sets only the client name.
     */
    private final Properties getSessionProperties(Properties providerProps) {
        if (!this.useJNI) {
            if (!providerProps.containsKey("jcsmp.PUB_MULTI_THREAD")) {
                providerProps.setProperty("jcsmp.PUB_MULTI_THREAD", "false");
            }

            if (!providerProps.containsKey("jcsmp.SUB_ACK_WINDOW_SIZE")) {
                providerProps.setProperty("jcsmp.SUB_ACK_WINDOW_SIZE", "255");
            }

            if (!providerProps.containsKey("jcsmp.MESSAGE_ACK_MODE")) {
                providerProps.setProperty("jcsmp.MESSAGE_ACK_MODE", "client_ack");
            }

            providerProps.setProperty("jcsmp.client_name", getClientName(isConsumer));
        } else {
            providerProps.setProperty("SESSION_CLIENT_NAME", getClientName(isConsumer));
        }

        if (tracer.debug) {
            tracer.log("[SolaceSession,"+this.descriptor.getName()+","+type+"] Preparing session properties from "+providerProps+"...", Tracer.Level.DEBUG);
        }

        return providerProps;
    }

    /**
     * On the JNI path, this adds a FLOW_FORWARDING_MODE default to the shared provider properties
     * and then copies every key starting with "FLOW_" into a new Properties object. On the non-JNI
     * path, it returns an empty Properties. The debug listing prints all of props, not just the
     * flow keys.
     */
    private final Properties getFlowProperties(Properties props) throws SmaException {
        Properties flowProps = new Properties();
        if (this.useJNI) {

            if (!props.containsKey("FLOW_FORWARDING_MODE")) {
                props.setProperty("FLOW_FORWARDING_MODE", "1");
            }

            Enumeration<?> enumeration = props.propertyNames();
            while (enumeration.hasMoreElements()) {
                String key = (String)enumeration.nextElement();
                String val = props.getProperty(key);
                if (key.startsWith("FLOW_")) {
                    flowProps.setProperty(key, val);
                }
            }
        }

        if (tracer.debug) {
            tracer.log("Flow properties...", Tracer.Level.DEBUG);
            Enumeration<?> enumeration = props.propertyNames();
            while (enumeration.hasMoreElements()) {
                String key = (String)enumeration.nextElement();
                String val = props.getProperty(key);
                tracer.log("..."+key+"="+val, Tracer.Level.DEBUG);
            }
        }

        return flowProps;
    }

    /**
     * A completion is accepted only for the next expected number, stableSno+1, and only if the
     * ring's head context carries that id. Example with stableSno=4 and sno=7: key 5 matches the
     * head, stableSno becomes 5, the slot is released and the channel is notified. Key 6 arriving
     * first is reported as out of sequence, and key 8 as an invalid stable sno. On an error
     * nothing advances, and the error is logged and recorded as the failure.
     */
    private final void onAckNack(long key, Exception status) {
        String err = null;
        if (key > this.stableSno && key <= this.sno) {
            if (key == this.stableSno+1L) {
                long slot;
                // Peeks at the oldest written slot without releasing it, so an error leaves the
                // ring untouched.
                OutstandingSendContext context = this.sendContexts.get(slot=this.sendContexts.nextRead());
                if (context != null && context.id == key) {
                    if (status != null) {
                        XString messageKey = context.view != null ? context.view.getMessageKeyAsRaw() : null;
                        this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] Received send completion "
                                + "(msg=" + context.view
                                + ", key=" + (messageKey != null ? messageKey.toDiagnosticString() : "null")
                                + ", status=" + status
                                + ")", Tracer.Level.WARNING
                        );
                    } else {
                        if (this.tracer.debug) {
                            this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] Received send completion "
                                    + "(msg=" + context.view
                                    + ", status=" + status
                                    + ")", Tracer.Level.DEBUG
                            );
                        }
                    }

                    // sender and view are copied out before read(slot) releases the slot, because
                    // the released context may then be reused by the next guaranteed send.
                    this.stableSno += 1L;
                    SolaceMessageChannel sender = context.sender;
                    MessageView view = context.view;
                    this.sendContexts.read(slot);

                    // Called last, after the sequence number and ring have both advanced, so the
                    // channel callback finds the session state already consistent.
                    sender.onAckNack(view, status);

                    return;
                }
                if (context == null)
                    err = "missing context [key=" + key+"]";
                else
                    err = "invalid context sno [exp=" + key + ", actual=" + context.id+"]";
            } else {
                err = "out of sequence send completion [exp=" + (this.stableSno+1L) + ", actual=" + key + "]";
            }
        } else {
            err = "invalid stable sno [sno="+key + ", last=" + this.sno + ", stable=" + this.stableSno+"]";
        }

        this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] **** " + err + " ****", Tracer.Level.SEVERE);

        // Only the first error is kept, with the library's nack cause (or null) attached as its
        // cause.
        if (this.failure==null)
            this.failure = new Exception(err, status);
    }

    private final void enqueForDetachedSend(SolaceMessageChannel sender, MessageView view, IOBuffer serializedMessage,
        int serializedMessageOffset, int serializedMessageLength, IOBuffer serializedMetadata,
        int serializedMetadataOffset, int serializedMetadataLength, XString topic,
        MessageChannel.Qos qos, int flags) {

        // ringBuffer.next() claims the next slot and waits while the ring is full, so a slow
        // sender thread pushes back on the caller here.
        long sequence = this.ringBuffer.next();
        CarrierEvent carrierEvent = this.ringBuffer.get(sequence);

        carrierEvent.sender = sender;
        carrierEvent.view = view;
        // The acquired reference is released in CarrierEventProcessor's finally block after the
        // send.
        view.acquire();  // ensure it's there as the send happens on the sender thread

        // The payload is copied to offset 0 of the event's own buffer, because the caller may reuse
        // its buffer as soon as this method returns. The event's buffer is reused across ring cycles
        // and is grown only when it is too small.
        carrierEvent.serializedMessage = IOBuffer.ensureCapacity(carrierEvent.serializedMessage, serializedMessageLength, false);
        IOBuffer.copy(serializedMessage.getNativeAddress(), serializedMessageOffset, carrierEvent.serializedMessage.getNativeAddress(), 0, serializedMessageLength);
        carrierEvent.serializedMessageOffset = 0;
        carrierEvent.serializedMessageLength = serializedMessageLength;

        // Metadata bytes are copied only for a non-null buffer, but the length is always recorded.
        // The processor uses that length, zero or less, to decide the metadata is absent.
        if (serializedMetadata!=null) {
            carrierEvent.serializedMetadata = IOBuffer.ensureCapacity(carrierEvent.serializedMetadata, serializedMetadataLength, false);
            IOBuffer.copy(serializedMetadata.getNativeAddress(), serializedMetadataOffset, carrierEvent.serializedMetadata.getNativeAddress(), 0, serializedMetadataLength);
        }

        carrierEvent.serializedMetadataOffset = 0;
        carrierEvent.serializedMetadataLength = serializedMetadataLength;
        // The topic is copied into the event's own XString, so the caller's topic object can
        // change right after this returns.
        carrierEvent.topic.setValue(topic);
        carrierEvent.qos = qos;
        carrierEvent.flags = flags;

        // Publishing makes every field written above visible to the sender thread, so no field may
        // be set after this call.
        this.ringBuffer.publish(sequence);
    }

    /**
     * Linear scan that returns the first header named TRANSPORT_PROPNAME_USERDATA. It returns null
     * when the view has no headers or none match, and sendCore then passes no userdata.
     */
    private final MessageTransportHeaders.Header getUserDataTransportHeader(MessageView view) {
        MessageTransportHeaders.Header ret = null;
        MessageTransportHeaders headers = view.getMessageTransportHeaders();
        if (headers != null) {
            Iterator<MessageTransportHeaders.Header> iterator = headers.iterator();
            while (iterator.hasNext()) {
                MessageTransportHeaders.Header header = iterator.next();
                if (header.getNameUnsafe().equals(SolaceBindingProperties.TRANSPORT_PROPNAME_USERDATA)) {
                    ret = header;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Pre-increment makes the first id 1, since sno starts at 0. The slot is committed with
     * write() before the id is returned, so the context is already in the ring when producer.send
     * runs.
     */
    private final OutstandingSendContext allocateOutstandingSendContext(SolaceMessageChannel sender, MessageView view) {
        long slot = this.sendContexts.nextWrite();
        OutstandingSendContext sendContext = this.sendContexts.get(slot);
        sendContext.init(++this.sno, sender, view);
        this.sendContexts.write(slot);
        return sendContext;
    }

    /**
     * Both the direct and the detached path end here. Non-guaranteed sends pass key 0 and get no
     * context. Java evaluates arguments left to right, so allocateOutstandingSendContext runs, and
     * sno is incremented, before producer.send is invoked, so any ack for that send finds its
     * context in the ring.
     */
    private final void sendCore(SolaceMessageChannel sender, MessageView view, IOBuffer serializedMessage,
        int serializedMessageOffset, int serializedMessageLength, IOBuffer serializedMetadata,
        int serializedMetadataOffset, int serializedMetadataLength, XString topic, MessageChannel.Qos qos,
        int flags) throws SmaException {

        // Once a sequencing error is recorded, this and every later send is dropped and the
        // failure is reported to the binding again.
        if (this.failure != null) {
            this.binding.onSessionFail(this.failure);
            return;
        }

        MessageTransportHeaders.Header userdataHeader = getUserDataTransportHeader(view);
        long preWireTs = this.producer.send(serializedMessage, serializedMessageOffset, serializedMessageLength,
            serializedMetadata, serializedMetadataOffset, serializedMetadataLength,
            userdataHeader!=null?userdataHeader.getEncodedValueBackingBuffer():null,
            userdataHeader!=null?userdataHeader.getEncodedValueOffset():0,
            userdataHeader!=null?userdataHeader.getEncodedValueLength():0,
            topic, view.getOriginTs(),
            (qos == MessageChannel.Qos.Guaranteed) ? allocateOutstandingSendContext(sender, view).id : 0L);

        // The post-wire timestamp is taken after send returns, while the pre-wire timestamp is the
        // value that send itself returned.
        view.setPostWireSendTs(UtlTime.now());
        view.setPreWireTs(preWireTs);

        if (MessageLatencyManager.captureMsgLatencyStats && this.latencyManager != null) {
            this.latencyManager.update(view, MessageLatencyManager.MessagingDirection.Outbound);
        }
    }

    /**
     * Validate that the provisioned maximum bind count matches the expected
     * bind count of the binding.
     */
    private final void validateMaxBindCount() throws SmaException {

        // An expected bind count of zero or less turns the check off.
        if (this.binding.enforceMaxBindCount() <= 0) {
            if (this.tracer.debug) {
                this.tracer.log(this.tracePrefix + "Skipping max bind count check (not enabled): "+this.binding.enforceMaxBindCount(),
                        Tracer.Level.DEBUG
                );
            }
            return;
        }

        if (!this.isConsumer) {
            if (this.tracer.debug) {
                this.tracer.log(this.tracePrefix + "Skipping max bind count check (not a consumer session)",
                        Tracer.Level.DEBUG
                );
            }
            return;
        }

        String queueName = this.binding.queueName();
        if (queueName == null) {
            if (this.tracer.debug) {
                this.tracer.log(this.tracePrefix + "Skipping max bind count check (no queue for session)",
                        Tracer.Level.DEBUG
                );
            }
            return;
        }

        // The check was asked for but cannot run, so the error is permanent rather than retryable.
        if (!supportsRequests()) {
            throw new SmaPermanentException(this.tracePrefix + "Max bind count check requested, but session doesn't support SEMP requests");
        }

        Rpc.Show showRequest = new Rpc.Show();
        Rpc.Show.Queue queueQuery = new Rpc.Show.Queue();
        queueQuery.setName(queueName);
        if (this.binding.vpnName() != null) {
            queueQuery.setVpnName(this.binding.vpnName());
        }
        showRequest.setQueue(queueQuery);
        RpcReply reply = sempShowRequest(showRequest, false);

        RpcReply.Rpc.Show.Queue queueResponse = reply.getRpc().getShow().getQueue();
        // Only the first queue entry in the reply is compared. A reply with no queue details gives
        // an ordinary SmaException, while a mismatch gives a permanent one.
        if (queueResponse != null && !queueResponse.getQueues().getQueue().isEmpty()) {
            long maxBindCountProvisioned = queueResponse.getQueues().getQueue().get(0).getInfo().getMaxBindCount();

            if (maxBindCountProvisioned != this.binding.enforceMaxBindCount()) {
                throw new SmaPermanentException(this.tracePrefix + "Provisioned max bind count of " + maxBindCountProvisioned + " for '" + queueName + "' does not match " + this.binding.enforceMaxBindCount());
            } else {
                return;
            }
        } else {
            throw new SmaException(this.tracePrefix + "Max bind count check requested failed to retrieve queue details for '" + queueName + "'.");
        }
    }

    /**
     * Depending on the orphan subscription check policy, fetches the guaranteed
     * subscriptions of the queue as provisioned on the appliance and acts on any
     * which are not managed by the binding (log, fail or unsubscribe).
     * <br><br>
     * The result is then handed to the binding's subscription validation handler.
     */
    private final void validateSubscription() throws SmaException {
        // If necessary, fetch and act on orphan subscriptions
        Set<String> guaranteedSubscriptionsFromAppliance = null;
        // Stays false unless the appliance was actually queried. It is then handed to the
        // subscription context so the validation handler can tell an empty result from no query.
        boolean guaranteedSubscriptionsQueriedFromAppliance = false;

        boolean checkApplianceSubscriptions = false;

        // Every known policy except None queries the appliance. An unknown enum value is treated
        // as an internal error.
        switch(this.binding.orphanSubscriptionCheckPolicy()) {
            case None:
                break;

            case Ignore:
            case LogExceptionAndContinue:
            case NoOrphan:
            case Unsubscribe:
                checkApplianceSubscriptions = true;
                break;

            default:
                throw new InternalError("unknown orphan check policy '"+this.binding.orphanSubscriptionCheckPolicy()+"'");
        }

        if (checkApplianceSubscriptions) {
            // Without SEMP support, the check is only logged at SEVERE and skipped. The context
            // then receives queried=false and a null appliance set.
            if (supportsRequests()) {
                this.tracer.log(this.tracePrefix + "Performing orphan subscription check (policy="+this.binding.orphanSubscriptionCheckPolicy()+")", Tracer.Level.INFO);
                long ts = System.currentTimeMillis();
                try {
                    long ts1 = System.currentTimeMillis();
                    guaranteedSubscriptionsFromAppliance = getGuaranteedSubscriptions(this);
                    guaranteedSubscriptionsQueriedFromAppliance = true;

                    // The full subscription list is logged only when the tracer's level value is
                    // at or below VERBOSE's. Otherwise only the count and timing appear.
                    if (this.tracer.getLevel().val <= Tracer.Level.VERBOSE.val) {
                        this.tracer.log(this.tracePrefix + "Fetched " + guaranteedSubscriptionsFromAppliance.size() + " queue subscriptions in " + UtlUnit.formatDuration(System.currentTimeMillis()-ts1,TimeUnit.MILLISECONDS)+". Subscriptions: " + guaranteedSubscriptionsFromAppliance,
                                Tracer.Level.INFO
                        );
                    } else {
                        this.tracer.log(this.tracePrefix + "Fetched " + guaranteedSubscriptionsFromAppliance.size() + " queue subscriptions in " + UtlUnit.formatDuration(System.currentTimeMillis()-ts1,TimeUnit.MILLISECONDS)+".",
                                Tracer.Level.INFO
                        );

                    }
                } catch (SmaException ex) {
                    throw new SmaException(  "Error fetching queue subscriptions: [" + ex.getMessage() + "]", ex);
                }

                // This is always true at this point, because a failed fetch has already been
                // rethrown above.
                if (guaranteedSubscriptionsQueriedFromAppliance) {
                    long ts2 = System.currentTimeMillis();
                    // compute any orphans
                    Set<String> orphanSubscriptions = new HashSet<String>();
                    // start with all which could be orphans
                    orphanSubscriptions.addAll(guaranteedSubscriptionsFromAppliance);

                    // subtract out the ones we know about
                    for (String guaranteedSubscription : guaranteedSubscriptions) {
                        // Orphans are the appliance set minus the managed set. Example: appliance
                        // {a,b,c} and managed {a,c,d} give orphans {b}. d, managed but missing on
                        // the appliance, is not reported here.
                        orphanSubscriptions.remove(guaranteedSubscription);
                    }

                    long orphanSubscriptionIdentifyTime = System.currentTimeMillis() - ts2;
                    long ts3 = System.currentTimeMillis();

                    // any orphans left?
                    if (!orphanSubscriptions.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(this.tracePrefix).append("Found ").append(orphanSubscriptions.size());
                        sb.append(" orphaned subscription").append(orphanSubscriptions.size()>1 ? "s {" : " {");
                        int i = 1;
                        for (String orphan : orphanSubscriptions) {
                            sb.append("\n  Orphan Subscription #").append(i++).append(" :").append(orphan);
                        }

                        sb.append("\n}");

                        // Ignore only logs. NoOrphan logs and throws
                        // SolaceOrphanSubscriptionFoundSmaException, which start() rewraps as
                        // SmaException. LogExceptionAndContinue logs a built but unthrown
                        // exception's stack trace at WARNING. Unsubscribe removes each orphan from
                        // the queue.
                        switch(this.binding.orphanSubscriptionCheckPolicy()) {
                            case None:
                                this.tracer.log(sb.toString(), Tracer.Level.INFO);
                                break;

                            case Ignore:
                                this.tracer.log(sb.toString(), Tracer.Level.INFO);
                                break;

                            case NoOrphan:
                                this.tracer.log(sb.toString(), Tracer.Level.INFO);
                                throw new SolaceOrphanSubscriptionFoundSmaException(sb.toString());

                            case LogExceptionAndContinue: {
                                SolaceOrphanSubscriptionFoundSmaException e = new SolaceOrphanSubscriptionFoundSmaException(sb.toString());
                                this.tracer.log(UtlThrowable.prepareStackTrace(e)+"\n...logged exception and continuing", Tracer.Level.WARNING);
                                break;
                            }

                            case Unsubscribe:
                            {
                                this.tracer.log(sb.toString(), Tracer.Level.INFO);
                                Set<String> subscriptionsToDelete = orphanSubscriptions;
                                this.tracer.log(this.tracePrefix + "Unsubscribing the "+subscriptionsToDelete.size()+" orphan subscriptions...", Tracer.Level.INFO);
                                // One XString is reused for every orphan topic and cleared in
                                // finally. If a removeSubscription call throws, it propagates and
                                // the remaining orphans stay subscribed.
                                XString topic = XString.create();
                                try {
                                    for (String subscription : subscriptionsToDelete) {
                                        topic.setValue(subscription);
                                        this.session.removeSubscription(this.queue, topic);
                                    }
                                    this.tracer.log(this.tracePrefix + "Successfully completed the unsubscribe.", Tracer.Level.INFO);
                                } finally {
                                    topic.clear(true);
                                }
                            }
                            break;

                            default:
                                throw new InternalError("unknown orphan check policy '"+this.binding.orphanSubscriptionCheckPolicy()+"'");
                        }
                    } else {
                        this.tracer.log(this.tracePrefix + "No orphan subscriptions.", Tracer.Level.INFO);
                    }

                    long orphanSubscriptionActTime = System.currentTimeMillis() - ts3;

                    this.tracer.log(
                        this.tracePrefix + "Performed orphan check on fetched subscriptions in "+
                        UtlUnit.formatDuration(orphanSubscriptionIdentifyTime+orphanSubscriptionActTime,TimeUnit.MILLISECONDS) + " (ident="+
                        UtlUnit.formatDuration(orphanSubscriptionIdentifyTime,TimeUnit.MILLISECONDS)+", act="+
                        UtlUnit.formatDuration(orphanSubscriptionActTime,TimeUnit.MILLISECONDS)+")",
                        Tracer.Level.INFO
                    );
                }

                this.tracer.log(this.tracePrefix + "Orphan subscription check completed in " + UtlUnit.formatDuration(System.currentTimeMillis()-ts, TimeUnit.MILLISECONDS),
                    Tracer.Level.INFO
                );
            } else {
                this.tracer.log(this.tracePrefix + "Orphan subscription check set to '"+this.binding.orphanSubscriptionCheckPolicy()+" but semp requests are not supported",
                    Tracer.Level.SEVERE
                );
            }
        }

        // The live managed set is passed, not a copy, together with the queried flag and the
        // appliance set (null when not queried). The binding's validation handler then decides,
        // and it may throw to abort start().
        ISolContext context = this.binding.getSolaceContext();
        context.setGuaranteedSubscription(this.guaranteedSubscriptions);
        context.setGuaranteedSubscriptionsQueriedFromAppliance(guaranteedSubscriptionsQueriedFromAppliance);
        context.setGuaranteedSubscriptionsOnAppliance(guaranteedSubscriptionsFromAppliance);
        this.binding.getSubscriptionValidationHandler().validate(context);
    }

    /**
     * Returns an empty set for a session that is not a consumer or has no queue. Otherwise it
     * first tries one unpaged SEMP request, and only if that reply carries a limit error does it
     * page through with sequenced gets. The first attempt adds nothing to rc when it fails, so the
     * paged fetch starts from an empty set.
     */
    private final Set<String> getGuaranteedSubscriptions(SolaceSession session) throws SmaException {
        // Queues are only ever associated with consumer session
        if (!this.isConsumer) {
            if (tracer.debug) {
                tracer.log(this.tracePrefix + "Skipping subscription lookup (not a consumer session)",
                    Tracer.Level.DEBUG
                );
            }
            return Collections.emptySet();
        }

        // Exit as early as possible
        String queueName = this.binding.queueName();
        if (queueName == null) {
            if (tracer.debug) {
                tracer.log(this.tracePrefix + "Skipping subscription lookup (no queue for session)",
                    Tracer.Level.DEBUG
                );
            }

            return Collections.emptySet();
        }

        Set<String> rc = new HashSet<String>();

        this.tracer.log(this.tracePrefix + "Fetching guaranteed subscriptions on queue (using non-sequenced get)...",
            Tracer.Level.INFO
        );

        if (!getGuaranteedSubscriptionsNonSequencedGet(queueName, this.binding.vpnName(), rc)) {
            this.tracer.log(this.tracePrefix + "Too many subscriptions on queue to fit in a single response. Re-fetching subscriptions (using sequenced get)...",
                Tracer.Level.INFO
            );

            getGuaranteedSubscriptionsSequencedGet(queueName, this.binding.vpnName(), rc);
        }

        return rc;
    }

    /**
     * Fetches the set of guaranteed subscriptions for the specified queue
     * with a single SEMP show request. <br>
     * Returns true if the reply carried no limit error, false otherwise.
     */
    private final boolean getGuaranteedSubscriptionsNonSequencedGet(
            String queueName, String vpnName, Set<String> rc) throws SmaException {
        // The queue name and the optional VPN select the queue, and the subscriptions keyword asks
        // for its subscription list.
        Rpc.Show.Queue queueQuery = new Rpc.Show.Queue();
        queueQuery.setName(queueName);

        if (vpnName != null) {
            queueQuery.setVpnName(vpnName);
        }

        queueQuery.setSubscriptions(new KeywordType());

        Rpc.Show showRequest = new Rpc.Show();
        showRequest.setQueue(queueQuery);

        RpcReply reply = sempShowRequest(showRequest, true);

        // A limit error means the full list was too large for one reply. It is reported as false
        // rather than thrown so the caller can switch to paging.
        if (reply.getLimitError() == null) {
            extractSubscriptionsFromSempShow(reply, queueName, rc);
            return true;
        }

        return false;
    }

    /**
     * Pages through the queue's subscriptions. pageSize starts at the binding's batch size, and
     * nextIndex starts at -1 and advances by each full page's count. Example with pageSize 100: a
     * full first page makes nextIndex 99, and the next request asks for entries following index 99
     * using the cookie's parameters. A page shorter than pageSize ends the loop, so an exactly
     * full last page costs one more request that returns 0.
     */
    private final void getGuaranteedSubscriptionsSequencedGet(
            String queueName, String vpnName, Set<String> rc) throws SmaException {
        Rpc.Show.Queue queueQuery = new Rpc.Show.Queue();
        queueQuery.setName(queueName);

        if (vpnName != null) {
            queueQuery.setVpnName(vpnName);
        }

        queueQuery.setSubscriptions(new KeywordType());

        Rpc.Show showRequest = new Rpc.Show();
        showRequest.setQueue(queueQuery);

        long pageSize = this.binding.orphanSubscriptionCheckBatchSize();

        int nextIndex = -1;
        MoreCookie moreCookie = null;
        try {
            do {
                // The count keyword and element count are set on every pass, because a limit error
                // may have shrunk pageSize since the last request.
                queueQuery.setCount(new KeywordType());
                queueQuery.setNumElements(pageSize);

                // The first request carries no paging parameters. Later ones add the following
                // keyword, the running index and both cookie values.
                if (moreCookie != null) {
                    queueQuery.setFollowing(new KeywordType());
                    queueQuery.setSubscriptionIndexParam(BigInteger.valueOf(nextIndex));
                    queueQuery.setQueueNameIndexParam(moreCookie.queueNameIndexParam());
                    queueQuery.setVpnIdIndexParam(moreCookie.vpnIdIndexParam());
                }

                RpcReply reply = sempShowRequest(showRequest, true);
                if (reply.getLimitError() == null) {
                    int fetched = extractSubscriptionsFromSempShow(reply, queueName, rc);

                    if (fetched < pageSize) {
                        if (this.tracer.debug) {
                            this.tracer.log(this.tracePrefix + "Finished subscription sequenced get, fetched: " + rc.size(),
                                    Tracer.Level.DEBUG
                            );
                        }

                        return;
                    }

                    // fetched counts entries in this reply, duplicates included, so the index
                    // tracks the appliance's position rather than the size of the set.
                    nextIndex += fetched;
                    moreCookie = MoreCookie.valueOf(reply.getMoreCookie());
                    if (moreCookie == null) {
                        throw new SmaException("Failed to fetch subscriptions [malformed response - missing <more-cookie> element ");
                    }
                } else {
                    // A limit error halves the page and retries from the same position without
                    // advancing nextIndex. From 100 this goes 50, 25, 12, 6, 3, 1, and a limit
                    // error at page size 1 is fatal.
                    if (pageSize == 1) {
                        throw new SmaException("Failed to fetch subscriptions [received limit error on request with page size of 1]");
                    }

                    long oldPageSize = pageSize;
                    pageSize = Math.max(1, oldPageSize / 2);

                    if (this.tracer.debug) {
                        this.tracer.log(this.tracePrefix + "Failed to fetch subscriptions with page size of " + oldPageSize + ", retrying with a page size of " + pageSize,
                                Tracer.Level.DEBUG
                        );
                    }
                }
            } while (true);
        } catch (SmaException thrown) {
            // Any paging failure is logged with its stack trace and rethrown unchanged, so callers
            // see the original exception.
            this.tracer.log(this.tracePrefix + "Error performing sequenced get for subscription on queue: "+UtlThrowable.prepareStackTrace(thrown),
                    Tracer.Level.WARNING
            );
            throw thrown;
        }
    }

    /**
     * Looks for the first queue in the reply whose name equals queueName, logging a warning for
     * each non-matching candidate before it. It adds that queue's subscription topics to result
     * and returns how many entries this reply held. A missing queue or subscription list yields 0,
     * and any runtime error while walking the reply, such as a null getRpc(), is wrapped as
     * SmaException.
     */
    private final int extractSubscriptionsFromSempShow(RpcReply reply, String queueName, Set<String> result) throws SmaException {
        int fetched = 0;
        try {
            RpcReply.Rpc.Show.Queue queueResponse = reply.getRpc().getShow().getQueue();
            if (queueResponse != null) {
                QueueType queue = null;
                RpcReply.Rpc.Show.Queue.Queues queues = queueResponse.getQueues();
                if (queues != null) {
                    for (QueueType candidate : queues.getQueue()) {
                        if (queueName.equals(candidate.getName())) {
                            queue = candidate;
                            break;
                        }

                        this.tracer.log(tracePrefix + "Found non matching queue '"+queueName+"'", Tracer.Level.WARNING);
                    }
                }

                if (queue == null) {
                    this.tracer.log(tracePrefix + "No queues found matching '"+queueName+"'", Tracer.Level.WARNING);
                } else {
                    long ts = System.currentTimeMillis();
                    QueueType.Subscriptions subscriptions = queue.getSubscriptions();
                    if (subscriptions == null) {
                        if (this.tracer.debug) {
                            this.tracer.log(tracePrefix + "No subscriptions found for '"+queueName+"'", Tracer.Level.DEBUG);
                        }
                    } else {
                        for (QueueType.Subscriptions.Subscription subscription : subscriptions.getSubscription()) {
                            if (this.tracer.debug) {
                                this.tracer.log(tracePrefix + "Got matching subscription for '"+queueName+"': '"+subscription.getTopic()+"'", Tracer.Level.DEBUG);
                            }

                            // fetched counts every entry, even one result already contained,
                            // because the pager compares it with the page size.
                            result.add(subscription.getTopic());
                            fetched++;
                        }
                    }

                    this.tracer.log(tracePrefix + "Extracted "+fetched+" subscriptions from SEMP response in "+UtlUnit.formatDuration(System.currentTimeMillis()-ts,TimeUnit.MILLISECONDS),
                        Tracer.Level.INFO
                    );
                }
            } else {
                this.tracer.log(tracePrefix + "No queues found matching '"+queueName+"'", Tracer.Level.WARNING);
            }

            return fetched;
        } catch(Exception ex) {
            throw new SmaException(  "Error reading SEMP show subscriptions reply: " + ex.getMessage(), ex);
        }
    }

    /**
     * Wraps the show request in an Rpc and sends it on the router's "#SEMP/<router>/SHOW" topic,
     * allowing one version-mismatch retry. When asked, it logs the round-trip time at INFO.
     */
    private final RpcReply sempShowRequest(Rpc.Show showRequest, boolean traceResponseTime) throws SmaException {
        Rpc request = new Rpc();
        request.setShow(showRequest);
        // A new XString is made for each call, so concurrent SEMP requests do not share a topic
        // object.
        XString showTopic = XString.create(256);
        showTopic.setValue("#SEMP/" + this.session.getRouterName()+"/SHOW");

        long ts = traceResponseTime ? System.currentTimeMillis() : 0L;
        RpcReply reply = sempRpcRequest(request, showTopic, true);
        if (traceResponseTime) {
            this.tracer.log(this.tracePrefix + "Received SEMP response in "+UtlUnit.formatDuration(System.currentTimeMillis()-ts,TimeUnit.MILLISECONDS),
                    Tracer.Level.INFO
            );
        }

        return reply;
    }

    /**
     * Sets the version from the binding at the start of every call, marshals the request to
     * formatted XML as US-ASCII bytes, sends it and unmarshals the reply with DTDs and external
     * entities disabled. getBytes with us-ascii replaces any non-ASCII character with '?'. Errors
     * are checked in this order: permission error, version-mismatch retry, parse error, missing
     * execute result (a limit error is returned instead of thrown), then a result code other than
     * "ok".
     */
    private final RpcReply sempRpcRequest(Rpc request, XString topic, boolean allowRetries) throws SmaException {
        request.setSempVersion(this.binding.sempVersion());

        // marshal the request
        byte[] requestBytes = null;
        StringWriter writer = new StringWriter();
        try {
            this.marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            this.marshaller.marshal(request, writer);
            requestBytes = writer.toString().getBytes("us-ascii");
        } catch(Exception e) {
            throw new SmaException("Error marshalling SEMP request: " + e.getMessage(), e);
        }

        if (this.tracer.debug) {
            this.tracer.log(this.tracePrefix + "Issuing SEMP request on '"+topic+"':\n" + writer.toString(),
                Tracer.Level.DEBUG
            );
        }

        // send request, get response
        byte[] response = request(topic, requestBytes, this.binding.sempRequestTimeout());

        if (this.tracer.debug) {
            // new String(response) decodes with the platform's default charset. It is used only
            // for logs and error messages.
            this.tracer.log(this.tracePrefix + "Received SEMP reply:\n"+new String(response),
                    Tracer.Level.DEBUG
            );
        }

        // unmarshal and validate response
        RpcReply reply = null;
        try {
            // parse without DTDs or external entities
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            reply = (RpcReply)this.unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(new ByteArrayInputStream(response)));
        } catch(Exception e) {
            throw new SmaException("Error unmarshalling SEMP reply: " + e.getMessage() + "\nRequest was:\n" + writer.toString() + "\n\nResponse was:\n" + new String(response), e);
        }

        if (reply.getPermissionError()!=null) {
            throw new SmaException("Permission error executing SEMP request: " + reply.getPermissionError() + "\nRequest was:\n" + writer.toString() + "\n\nResponse was:\n" + new String(response));
        }

        // Example: version A is sent and the reply has a parse error naming version B. The binding
        // is switched to B, and the recursive call re-reads it at its start and resends once.
        // allowRetries is false on the retry, so at most two requests go out, and a second
        // mismatch falls through to the parse-error exception.
        if (reply.getParseError() != null && reply.getSempVersion() != null && !reply.getSempVersion().equals(request.getSempVersion())) {
            this.tracer.log("SEMP Request replied with version mismatch - sent version '"+request.getSempVersion()+"', response version '"+reply.getSempVersion()+"' ... retrying.", Tracer.Level.INFO);

            this.binding.setSempVersion(reply.getSempVersion());

            if (allowRetries) {
                // retry it using the correct version
                return sempRpcRequest(request, topic, false);
            }
        }

        if (reply.getParseError()!=null) {
            throw new SmaException("SEMP lookup request error: '" + reply.getParseError() + "':\n" + new String(response));
        }

        // A reply with no execute result is accepted only when it carries a limit error. The
        // paging callers look for exactly that case.
        if (reply.getExecuteResult()==null) {
            if (reply.getLimitError() != null) {
                // a limit error is returned to the caller
                return reply;
            } else {
                throw new SmaException("Missing execution result for SEMP subscription lookup:\n" + new String(response));
            }
        }

        if (!("ok".equals(reply.getExecuteResult().getCode()))) {
            throw new SmaException("Unexpected execution result ("+reply.getExecuteResult().getCode()+") for SEMP subscription lookup:\n" + new String(response));
        }

        return reply;
    }

    /**
     * Hands a send failure to the detached sender thread's uncaught-exception handler,
     * simulating a failed sender thread.
     */
    private final void killSenderThread() {
        // The handler runs on the calling thread, so binding.onSessionFail is invoked while the
        // sender thread itself keeps running.
        this.senderThread.getUncaughtExceptionHandler().uncaughtException(this.senderThread, new ESolException(51, "Triggering send failure in  [" + this.senderThread.getName() + "] detached sender thread"));
    }

    /**
     * Each attempt rebuilds the properties, creates and connects a new ISolSession, and then sets
     * up the consumer side, the producer side, or both. The retry budget is spent only on
     * ESolException raised after a session object exists, and the listed error codes end without
     * retry. Example with a retry limit of 3: failures at every attempt give 4 attempts, and the
     * fourth makes retriesAttempted 4, which exceeds 3 and throws.
     */
    final void open() throws SmaException {

        String host = this.binding.getAddress();

        if (this.tracer.debug) {
            this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] HOST=" + host, Tracer.Level.DEBUG);
        }

        if (this.tracer.debug) {
            this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] Opening...", Tracer.Level.DEBUG);
        }

        boolean opened = false;
        int  retriesAttempted = 0;
        do {
            try {
                Properties props = getSessionProperties(this.providerProps);

                if (this.tracer.debug) {
                    this.tracer.log("Session properties...", Tracer.Level.DEBUG);
                    Enumeration<?> enumeration = props.propertyNames();
                    while (enumeration.hasMoreElements()) {
                        String key = (String)enumeration.nextElement();
                        String val = props.getProperty(key);
                        tracer.log("..."+key+"="+val, Tracer.Level.DEBUG);
                    }
                }

                this.session = SolFactory.onlyInstance().createSession(host, this.userName, props, this.solxfProperties);

                if (this.tracer.debug) {
                    this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] ...connecting...", Tracer.Level.DEBUG);
                }

                this.session.connect();

                if (this.isConsumer) {
                    // Guaranteed receipt needs both the QUEUE_SUBSCRIPTIONS capability and a queue
                    // name. Without either, queue and flowReceiver stay null, which later disables
                    // guaranteed subscribe calls and acks.
                    if (this.session.isCapable(ISolSession.CapabilityType.QUEUE_SUBSCRIPTIONS)) {
                        String queueName = this.binding.queueName();
                        if (queueName != null) {
                            if (this.tracer.debug) {
                                this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] ...getting queue '"+queueName+"'...", Tracer.Level.DEBUG);
                            }

                            this.queue = SolFactory.onlyInstance().createQueue(this.session, queueName);

                            if (this.binding.isProvisionQueue()) {
                                if (this.session.isCapable(ISolSession.CapabilityType.ENDPOINT_MANAGEMENT)) {
                                    if (this.tracer.debug) {
                                        this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] ...provisioning the queue...", Tracer.Level.DEBUG);
                                    }

                                    // Provisioning failures are logged and ignored on the
                                    // assumption that the queue exists. A queue that truly does
                                    // not exist would surface later, when createFlow fails.
                                    try {
                                        ISolSession.EndpointProperties ep = new ISolSession.EndpointProperties();
                                        ep.setPermission(ISolSession.EndpointProperties.PERMISSION_CONSUME);
                                        ep.setPermission(ISolSession.EndpointProperties.PERMISSION_DELETE);
                                        ep.setAccessType(ISolSession.EndpointProperties.ACCESSTYPE_EXCLUSIVE);
                                        ep.setQuota(this.binding.queueQuota());
                                        ep.setRespectsMsgTTL(false);

                                        // provision the queue
                                        this.session.provision(this.queue, ep);
                                    } catch(Exception e) {
                                        this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] Failed to provision queue '"+ queueName+"' ["+e.toString()+"]. Assuming queue is already provisioned.", Tracer.Level.WARNING);
                                    }
                                } else {
                                    this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] The solace session does not have endpoint management capability. Assuming queue '"+queueName+"' is already provisioned.", Tracer.Level.WARNING);
                                }
                            } else if (this.tracer.fine) {
                                this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] queue name supplied, but queue provisioning is disabled ... Assuming queue '"+queueName+"' is already provisioned.", Tracer.Level.FINE);
                            }

                            if (this.tracer.debug) {
                                this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] ...creating queue flow...", Tracer.Level.DEBUG);
                            }

                            // The flow is created here but not started. start() starts it only
                            // after the SEMP checks pass.
                            this.flowReceiver = this.session.createFlow(this.queue, this.handler, getFlowProperties(this.providerProps));
                        } else if (this.tracer.fine) {
                            this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] No queue name supplied. Guaranteed message receipt is disabled.", Tracer.Level.FINE);
                        }
                    } else if (this.tracer.fine) {
                        this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] The solace session does not have the capability to add subscription to queue. Guaranteed message receipt is disabled.", Tracer.Level.FINE);
                    }

                    if (this.tracer.debug) {
                        this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] ...creating consumer...", Tracer.Level.DEBUG);
                    }

                    // Every consumer session gets a consumer for direct subscriptions, whether or
                    // not a queue was set up.
                    this.consumer = this.session.createMessageConsumer(this.handler);
                }

                if (this.isProducer) {
                    if (this.tracer.debug) {
                        this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] ...creating producer...", Tracer.Level.DEBUG);
                    }

                    this.producer = this.session.createMessageProducer(this.handler);

                    if (this.binding.detachedSends()) {
                        if (this.tracer.debug) {
                            this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] ...starting detached sender...", Tracer.Level.DEBUG);
                        }

                        // The sender thread is created by SenderThreadFactory only when the
                        // Disruptor starts. Until then senderThread is null.
                        this.disruptor.start();
                    }
                } else if (this.binding.enableSempRequests()) {
                    if (this.tracer.debug) {
                        this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] ...creating SEMP request producer...", Tracer.Level.DEBUG);
                    }

                    this.producer = this.session.createMessageProducer(this.handler);
                }

                opened = true;
            } catch (Exception e) {
                String msg = e.getMessage();

                // A failure before createSession returns leaves session null and is never retried.
                if (this.session != null && e instanceof ESolException) {
                    switch (((ESolException)e).errorCode()) {
                        case 2:
                        case 5:
                        case 12:
                        case 19:
                        case 25:
                        case 37:
                        case 40:
                            break;

                        default:
                            retriesAttempted++;
                            if (retriesAttempted <= this.sessionOpenRetryLimit) {
                                this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] Solace connection failed due to  "+msg+", Retrying in "+this.sessionOpenRetryInterval+"s ...", Tracer.Level.WARNING);

                                try {
                                    // close() releases everything from this attempt before the
                                    // sleep. The continue then jumps to the loop test, where
                                    // opened is still false, so the next attempt starts fresh.
                                    close();
                                    // The interval is in seconds, converted to milliseconds for
                                    // the sleep.
                                    Thread.sleep(this.sessionOpenRetryInterval * 1000);
                                    this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] Solace binding connect retry attempt ... " + retriesAttempted + " of " + this.sessionOpenRetryLimit,
                                        Tracer.Level.INFO
                                    );

                                    continue;
                                } catch (InterruptedException ignore) {
                                    // The interrupt status is restored, and the code then falls
                                    // through to the final failure path without further retries.
                                    Thread.currentThread().interrupt();
                                }
                            }
                    }
                }

                this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] Failed in establishing connection to Solace with error code "+msg, Tracer.Level.SEVERE);
                // Partial resources are closed before throwing. SmaPermanentException and
                // SmaException are rethrown as-is, and anything else is wrapped.
                close();
                if (e instanceof SmaPermanentException)
                    throw (SmaPermanentException)e;
                if (e instanceof SmaException)
                    throw (SmaException)e;
                throw new SmaException(e);
            }
        } while (!opened);
    }

    final boolean isStarted()
    {
        return this.started;
    }

    /**
     * Does nothing for a producer-only session, so started stays false. For a consumer, the order
     * is: start the consumer, optionally sleep, check the bind count, validate subscriptions, mark
     * the session started, and start the flow last. This means no queued message is delivered
     * before the checks pass and any orphan unsubscribes finish. An orphan failure is rewrapped as
     * plain SmaException.
     */
    final void start() throws SmaException {
        if (this.isConsumer) {
            if (this.tracer.debug) {
                this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] Starting consumers...", Tracer.Level.DEBUG);
            }

            this.consumer.start();

            // optional sleep before the SEMP checks
            if (this.binding.sleepBeforeSempChecksMillis() > 0) {
                try {
                    this.tracer.log("Sleeping for "+UtlUnit.formatDuration(this.binding.sleepBeforeSempChecksMillis(),TimeUnit.MILLISECONDS)+" prior to session start SEMP checks", Tracer.Level.WARNING);
                    Thread.sleep(this.binding.sleepBeforeSempChecksMillis());
                } catch (InterruptedException ex) {
                    // An interrupt during the wait aborts start() with a permanent exception,
                    // after the interrupt status is restored.
                    Thread.currentThread().interrupt();
                    throw new SmaPermanentException(ex);
                }
            }

            // validate max bind count of the session's queue, if any
            validateMaxBindCount();

            try {
                validateSubscription();
            } catch (SolaceOrphanSubscriptionFoundSmaException e) {
                throw new SmaException(e.getMessage(), e);
            }

            this.started = true;

            if (this.flowReceiver != null) {
                this.flowReceiver.start();
            }
        }
    }

    /**
     * Adds a direct topic subscription. When a queue exists, the topic is first removed from the
     * queue, but it stays in guaranteedSubscriptions because unsubscribeGuaranteed does not prune
     * that set. Calling this on a session that is not a consumer throws IllegalStateException.
     */
    final void subscribe(SolaceMessageChannel channel, XString topic) throws SmaException {
        if (this.isConsumer) {
            if (this.tracer.verbose) {
                this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] Subscribing to topic '"+topic+"' [channel=" + channel.getName() + "]", Tracer.Level.VERBOSE);
            }

            // Make sure the topic does not exist as guaranteed first
            if (this.queue != null) {
                unsubscribeGuaranteed(channel, topic);
            }

            this.session.addSubscription(topic);
        } else {
            throw new IllegalStateException("request to subscribe to topic '"+topic+"' [channel=" + channel.getName() + "] on a session not marked for consumption");
        }
    }

    /**
     * Adds the topic to the queue and records its string in the managed set, which ignores
     * duplicates. A missing queue or a session that is not a consumer gives IllegalStateException.
     */
    final void subscribeGuaranteed(SolaceMessageChannel channel, XString topic) throws SmaException {
        if (this.isConsumer) {
            if (this.queue != null) {
                if (this.tracer.verbose) {
                    this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] Subscribing (guaranteed) to topic '"+topic+"' [channel=" + channel.getName() + "]", Tracer.Level.VERBOSE);
                }

                this.session.addSubscription(this.queue, topic);
                this.guaranteedSubscriptions.add(topic.getValue());
            } else {
                throw new IllegalStateException("request to subscribe (guaranteed) to topic '"+topic+"' [channel=" + channel.getName() + "] on a session not enabled for guaranteed receipt (no queue_name supplied)");
            }
        } else {
            throw new IllegalStateException("request to subscribe (guaranteed) to topic '"+topic+"' [channel=" + channel.getName() + "] on a session not marked for consumption");
        }
    }

    /**
     * Removes the topic from the queue (when there is one) and from direct subscriptions. Unlike
     * unsubscribeGuaranteed, it also drops the topic from the managed set, so later orphan checks
     * will treat a queue copy of it as an orphan.
     */
    final void unsubscribe(SolaceMessageChannel channel, XString topic) throws SmaException {
        if (this.isConsumer) {
            if (this.tracer.verbose) {
                this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] Unsubscribing from topic '"+topic+"' [channel=" + channel.getName() + "]", Tracer.Level.VERBOSE);
            }

            // Make sure the topic does not exist as guaranteed first
            if (this.queue != null) {
                unsubscribeGuaranteed(channel, topic);
            }

            this.session.removeSubscription(topic);
            this.guaranteedSubscriptions.remove(topic.getValue());
        } else {
            throw new IllegalStateException("request to unsubscribe to topic '"+topic+"' [channel=" + channel.getName() + "] on a session not marked for consumption");
        }
    }

    /**
     * Removes the topic from the queue only. Errors for a missing queue or a session that is not a
     * consumer mirror subscribeGuaranteed.
     */
    final void unsubscribeGuaranteed(SolaceMessageChannel channel, XString topic) throws SmaException {
        if (this.isConsumer) {
            if (this.queue != null) {
                if (this.tracer.verbose) {
                    this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] Unsubscribing (guaranteed) from topic '"+topic+"' [channel=" + channel.getName() + "]", Tracer.Level.VERBOSE);
                }

                this.session.removeSubscription(this.queue, topic);
                // we don't prune our managed subscriptions because we do several pre-emptive unsubscribes for existing subscriptions on the queue.
            } else {
                throw new IllegalStateException("request to unsubscribe (guaranteed) to topic '"+topic+"' [channel=" + channel.getName() + "] on a session not enabled for guaranteed receipt (no queue_name supplied)");
            }
        } else {
            throw new IllegalStateException("request to unsubscribe (guaranteed) to topic '"+topic+"' [channel=" + channel.getName() + "] on a session not marked for consumption");
        }
    }

    /**
     * Acks a guaranteed message through the flow. Without a flow receiver, the ack is a no-op with
     * a debug log, so acking a direct message does no harm.
     */
    final void ack(long messageId) {
        if (this.tracer.debug) {
            this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] ACK, messageId=" + messageId, Tracer.Level.DEBUG);
        }

        // ACK the message if the FlowReceiver is "non-null"
        if (null == this.flowReceiver) {
            if (this.tracer.debug) {
                this.tracer.log("[SolaceSession,"+this.descriptor.getName()+","+this.type+"] FlowReceiver is 'null', message must be received on a channel which is non-guaranteed, cannot ack this message ..",
                        Tracer.Level.DEBUG
                );
            }
        } else {
            this.flowReceiver.ack(messageId);
        }
    }

    /**
     * The detached path copies the message into the ring and returns before it is sent, so send
     * errors reach the sender thread's handler rather than the caller. The direct path runs
     * sendCore on the caller's thread, and its exceptions propagate. On the detached path, the
     * injected failure still lets this message be enqueued.
     */
    final void send(SolaceMessageChannel sender, MessageView view, IOBuffer serializedMessage,
            int serializedMessageOffset, int serializedMessageLength, IOBuffer serializedMetadata,
            int serializedMetadataOffset, int serializedMetadataLength, XString topic, MessageChannel.Qos qos,
            int flags) throws SmaException {

        if (this.isProducer) {
            if (this.binding.detachedSends()) {
                // Failure injection only happens with debug tracing on. On the detached path it
                // fails the session as a failed sender thread would. On the direct path it throws
                // to the caller.
                if (this.tracer.debug && this.binding.isFailOnNextSend()) {
                    this.tracer.log("===== Triggering send failure in  [" + this.senderThread.getName() + "] detached sender thread", Tracer.Level.DEBUG);
                    killSenderThread();
                }

                enqueForDetachedSend(
                    sender, view, serializedMessage, serializedMessageOffset, serializedMessageLength,
                    serializedMetadata, serializedMetadataOffset, serializedMetadataLength,
                    topic, qos, flags
                );
            } else {
                if (this.tracer.debug && this.binding.isFailOnNextSend()) {
                    this.tracer.log("===== Triggering send failure in  [" + Thread.currentThread().getName() + "] thread", Tracer.Level.DEBUG);
                    throw new ESolException(51, "Triggering send failure in [" + Thread.currentThread().getName() + "] thread");
                }

                sendCore(
                    sender, view, serializedMessage, serializedMessageOffset, serializedMessageLength,
                    serializedMetadata, serializedMetadataOffset, serializedMetadataLength,
                    topic, qos, flags
                );
            }
        } else {
            throw new IllegalStateException("request to send on a session not marked for production");
        }
    }

    /**
     * Delegates to the open session and fills the given buffer.
     */
    final void getStats(final StringBuilder buffer) {
        this.session.getStats(this.userName, this.isProducer, buffer);
    }

    /**
     * Tears down in order: the Disruptor, the sender thread, the consumer, the flow, the producer,
     * then the session. Each field is nulled so a second call, or the calls between open()
     * retries, skip what is already closed.
     */
    final void close() {
        if (this.disruptor!=null) {
            this.disruptor.halt();
        }

        if (this.senderThread != null) {
            int attempts = 0;
            // Waits at most 5 joins of 500 ms each, about 2.5 seconds, halting the Disruptor again
            // before every join. The thread is deregistered and forgotten even if still alive
            // after that.
            while (++attempts <= 5 && this.senderThread.isAlive()) {
                try {
                    if (this.disruptor!=null) {
                        this.disruptor.halt();
                    }
                    senderThread.join(500);
                } catch (InterruptedException e) {}
            }
            UtlThread.deregister(this.senderThread);
            this.senderThread = null;
        }

        if (this.consumer != null) {
            this.consumer.close();
            this.consumer = null;
        }

        if (this.flowReceiver != null) {
            // The flow is stopped before it is closed so no further deliveries start during close.
            this.flowReceiver.stop();
            this.flowReceiver.close();
            this.flowReceiver = null;
        }

        if (this.producer != null) {
            this.producer.close();
            this.producer = null;
        }

        if (this.session != null) {
            this.session.close();
            this.session = null;
        }

        // Releases at most one slot, the oldest outstanding send context. A negative nextRead
        // means there is nothing to release.
        long slot = this.sendContexts.nextRead();
        if (slot>=0L) {
            this.sendContexts.read(slot);
        }
    }

    /**
     * Gives the name for this session's own direction, as set into the session properties during
     * open().
     */
    final String getClientName() throws SmaException {
        return getClientName(this.isConsumer);
    }

    /**
     * Both this and getRouterName need an open session, because session is null before open() and
     * after close().
     */
    public final String getVersion() {
        return this.session.getVersion();
    }

    final String getRouterName() throws SmaException {
        return this.session.getRouterName();
    }

    /**
     * All four conditions must hold: SEMP enabled, a consumer session, a producer present and the
     * producer reporting request support. Example: a consumer-only session with SEMP disabled
     * never gets a producer in open(), so this returns false.
     */
    final boolean supportsRequests() {
        return this.binding.enableSempRequests() && this.isConsumer  && this.producer != null && this.producer.supportsRequests();
    }

    /**
     * Fails fast when requests are unsupported. Otherwise it delegates to the producer with the
     * timeout in milliseconds and returns the raw reply bytes.
     */
    final byte[] request(XString requestTopic, byte[] requestContent, long timeoutMillis) throws SmaException {
        if (!supportsRequests()) {
            throw new SmaException("Cannot send request to '"+requestTopic+"' ... session doesn't support requests");
        }

        return this.producer.request(requestTopic, requestContent, timeoutMillis);
    }
}
