package com.prilavia.solace;

import com.prilavia.event.IEventHandler;
import com.prilavia.io.IIOBufferBackedEntity;
import com.prilavia.io.IOBuffer;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.event.MessageBusBindingEvent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Does the host's part in tests: a provider, one binding with the given bus properties, and an
 * IEventHandler that queues everything it is handed.
 */
final class BusHost implements IEventHandler {

    private static final AtomicInteger ADDRESSES = new AtomicInteger();

    /** A broker address no other test uses, so each test gets a router of its own. */
    static String newAddress() {
        return "test-router-" + ADDRESSES.incrementAndGet();
    }

    static final class Stability {
        final MessageView view;
        final Exception status;
        Stability(MessageView view, Exception status) { this.view = view; this.status = status; }
    }

    static final class Fault {
        final long messageId;
        final String topic;
        final byte[] message;
        final Exception cause;
        Fault(long messageId, String topic, byte[] message, Exception cause) { this.messageId = messageId; this.topic = topic; this.message = message; this.cause = cause; }
    }

    final BlockingQueue<MessageView> messages = new LinkedBlockingQueue<MessageView>();
    final BlockingQueue<Stability> stabilities = new LinkedBlockingQueue<Stability>();
    final BlockingQueue<MessageBusBindingEvent> events = new LinkedBlockingQueue<MessageBusBindingEvent>();
    final BlockingQueue<Fault> nonX = new LinkedBlockingQueue<Fault>();
    final BlockingQueue<Fault> faults = new LinkedBlockingQueue<Fault>();
    final BlockingQueue<Exception> failures = new LinkedBlockingQueue<Exception>();
    /** When set, onMessage throws it (an application handler failing). */
    volatile RuntimeException throwOnMessage;
    /** The thread the last message was handed over on. */
    volatile Thread messageThread;

    final MessageBusBinding bus;

    /**
     * A binding of bus {@code busName}, not yet opened; props are key=value bus properties, except
     * "user=NAME" (default "app").
     */
    BusHost(String busName, String... props) throws SmaException {
        Properties p = new Properties();
        String userName = "app";
        for (String kv : props) {
            int eq = kv.indexOf('=');
            if (kv.startsWith("user=")) userName = kv.substring(eq + 1);
            else p.setProperty(kv.substring(0, eq), kv.substring(eq + 1));
        }
        bus = SolaceProvider.create("solace", new Properties()).createBinding(userName, new MessageBusDescriptor(busName, p), this);
    }

    /** An opened binding of bus {@code busName} on the broker at {@code address}, over JCSMP. */
    static BusHost open(String busName, String address, String... props) throws SmaException {
        String[] all = Arrays.copyOf(props, props.length + 2);
        all[props.length] = "Address=" + address;
        all[props.length + 1] = "usejni=false";
        BusHost host = new BusHost(busName, all);
        host.bus.open();
        return host;
    }

    MessageChannel channel(String name, MessageChannel.Qos qos) throws SmaException {
        return bus.getMessageChannel(new MessageChannelDescriptor(name, qos));
    }

    MessageChannel catchAll(String name) throws SmaException {
        return bus.getMessageChannel(new MessageChannelDescriptor(name, MessageChannel.Qos.BestEffort, (short) 32767));
    }

    /** A view with the given key and text payload, in the given encoding (1 custom, 4 protobuf, 6 quark). */
    static MessageView view(String key, String text, int encoding) {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        MessageView view = new MessageView();
        view.setMessageKey(key);
        view.setMessageEncodingType(encoding);
        view.setMessageType((short) 5);
        view.setPayload(bytes);
        if (encoding != 1) {
            final IOBuffer buffer = IOBuffer.create(bytes.length);
            buffer.putFrom(0, bytes, 0, bytes.length);
            view.setMessage(new IIOBufferBackedEntity() {
                public IOBuffer getSerializedBuffer() { return buffer; }
                public int getSerializedBufferLength() { return bytes.length; }
            });
        }
        return view;
    }

    static MessageView view(String key, String text) {
        return view(key, text, 1);
    }

    static String text(MessageView view) {
        return new String(view.getPayload(), StandardCharsets.UTF_8);
    }

    /** The next item, waiting up to 5 s; fails when none comes. */
    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing arrived", item);
        return item;
    }

    /** Asserts that nothing arrives within 300 ms. */
    static void none(BlockingQueue<?> queue) throws InterruptedException {
        assertNull("unexpected arrival", queue.poll(300, TimeUnit.MILLISECONDS));
    }

    @Override
    public void onMessage(MessageChannel channel, MessageView view) {
        RuntimeException e = throwOnMessage;
        if (e != null) throw e;
        messageThread = Thread.currentThread();
        messages.add(view);
    }

    @Override
    public void onMessageStability(MessageChannel channel, MessageView view, Exception status) {
        stabilities.add(new Stability(view, status));
    }

    @Override
    public void onEvent(MessageBusBindingEvent event) {
        events.add(event);
    }

    @Override
    public void onNonXMessage(MessageBusBinding binding, long messageId, String topic, byte[] message) {
        nonX.add(new Fault(messageId, topic, message, null));
    }

    @Override
    public void onInboundMessageHandlingFault(MessageBusBinding binding, long messageId, String topic, byte[] serializedMetadata, byte[] serializedMessage, Exception cause) {
        faults.add(new Fault(messageId, topic, serializedMessage, cause));
    }

    @Override
    public void onFail(MessageBusBinding binding, Exception cause) {
        failures.add(cause);
    }
}
