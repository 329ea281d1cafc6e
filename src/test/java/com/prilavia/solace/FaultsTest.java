/*
 * Checks how the binding handles inbound messages it cannot deliver normally, raw mode, the XML
 * payload options and injected send failures. The helpers publish one message as a plain broker
 * client without the binding's metadata, poll a condition for up to 5 s, and open and start a
 * binding through BusHost. Each test takes its addresses from BusHost.newAddress and passes option
 * strings to started or BusHost to configure that run. Faults, non-X messages, failures and
 * deliveries are read back from BusHost's queues with next and none.
 */
package com.prilavia.solace;

import com.prilavia.root.RootConfig;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaConfig;
import com.prilavia.solxf.ESolException;
import com.prilavia.trace.Tracer;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import solstub.Message;
import solstub.Router;
import solstub.RouterException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J8 inbound faults and raw mode, J13 XML payload options, J14 send-failure injection.
 */
public class FaultsTest {

    /** A plain client of the broker: publishes without the binding's metadata. */
    static void publishPlain(String address, String topic, String text, boolean persistent) throws RouterException {
        // Every callback of this client ignores its call and onReconnecting returns false. The
        // client exists only to publish one message and close.
        Router.Client client = Router.get(address, "default").newClient("plain", new Router.Events() {
            public void onMessage(Message m) { }
            public void onAck(Object key) { }
            public void onNack(Object key, RouterException cause) { }
            public boolean onReconnecting() { return false; }
            public void onReconnected() { }
            public void onFailed(RouterException cause) { }
        });
        client.connect(0, 0, 0, false);
        Message m = new Message();
        m.topic = topic;
        // Only topic, attachment and persistence are set, so the message carries none of the
        // metadata that the binding's own sends add.
        m.attachment = text.getBytes(StandardCharsets.UTF_8);
        m.persistent = persistent;
        // "k" is the publish key that would come back in onAck or onNack, which this client
        // ignores.
        client.publish(m, "k");
        client.close();
    }

    /** Waits up to 5 s for the condition. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 polls of 20 ms give the 5 s limit. The loop ends as soon as the condition holds, and
        // the final assert turns a timeout into a test failure.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /** An opened and started binding of bus "orders" on the broker at this address, over JCSMP. */
    static BusHost started(String address, String... props) throws Exception {
        // open comes before start; callers join channels only after this returns, on a binding
        // that is already started.
        BusHost host = BusHost.open("orders", address, props);
        host.bus.start();
        return host;
    }

    @Test
    public void plainMessageIsAFaultByDefaultAndANonXMessageWhenAllowed() throws Exception {
        String address = BusHost.newAddress();
        // With default options a plain message is a fault that carries its topic, its body and a
        // cause naming the missing metadata, and nothing is delivered.
        BusHost host = started(address);
        host.channel("news", MessageChannel.Qos.BestEffort).join(new String[] {"k1"}, 0);
        publishPlain(address, "news/k1", "hello", false);
        BusHost.Fault fault = BusHost.next(host.faults);
        assertEquals("news/k1", fault.topic);
        assertEquals("hello", new String(fault.message, StandardCharsets.UTF_8));
        assertTrue(fault.cause.getMessage(), fault.cause.getMessage().contains("no SMA metadata"));
        BusHost.none(host.messages);
        assertTrue(host.nonX.isEmpty());
        assertFalse(host.bus.isFailed());
        host.bus.close();

        address = BusHost.newAddress();
        // The second half uses a new address with the fault option turned off and a guaranteed
        // channel, so the plain message arrives as a non-X message instead of a fault.
        host = started(address, "treat_non_x_inbound_as_fault=false");
        host.channel("orders", MessageChannel.Qos.Guaranteed).join(new String[] {"k1"}, 0);
        publishPlain(address, "orders/k1", "hello", true);
        BusHost.Fault nonX = BusHost.next(host.nonX);
        assertEquals("orders/k1", nonX.topic);
        assertEquals("hello", new String(nonX.message, StandardCharsets.UTF_8));
        // the acknowledger took the message off the queue
        Router router = Router.get(address, "default");
        // await is used because the spool count may drop only after next has already returned the
        // non-X message.
        await(() -> router.spooledCount("X-SMA-orders-app") == 0);
        assertTrue(host.faults.isEmpty());
        host.bus.close();
    }

    @Test
    public void messageForAChannelNotJoinedIsAFaultNamingIt() throws Exception {
        // Runs twice. With the option false the fault leaves the binding running and it is closed.
        // With true the binding also fails and is not closed.
        for (boolean failOnFault : new boolean[] {false, true}) {
            // With topic_starts_with_channel=false the topic is just the key k. The only channel
            // name comes from the sender's metadata, which names other, a channel this binding
            // never joined.
            BusHost host = started(BusHost.newAddress(), "topic_starts_with_channel=false", "fail_on_inbound_message_handling_fault=" + failOnFault);
            host.channel("news", MessageChannel.Qos.BestEffort).join(new String[] {"k"}, 0);
            host.channel("other", MessageChannel.Qos.BestEffort).send(BusHost.view("k", "hi"), 0);
            BusHost.Fault fault = BusHost.next(host.faults);
            assertEquals("k", fault.topic);
            assertTrue(fault.cause.getMessage(), fault.cause.getMessage().contains("name=other"));
            BusHost.none(host.messages);
            if (failOnFault) {
                // The failure is read before isFailed is checked, so the binding has already
                // failed when the assert runs.
                BusHost.next(host.failures);
                assertTrue(host.bus.isFailed());
            } else {
                assertFalse(host.bus.isFailed());
                host.bus.close();
            }
        }
    }

    @Test
    public void handlerExceptionIsAFaultThatFailsTheBindingOnlyWhenAsked() throws Exception {
        // Same two passes: a handler exception is always a fault, and it fails the binding only
        // when the option is true.
        for (boolean failOnFault : new boolean[] {false, true}) {
            BusHost host = started(BusHost.newAddress(), "fail_on_inbound_message_handling_fault=" + failOnFault);
            MessageChannel news = host.channel("news", MessageChannel.Qos.BestEffort);
            news.join(new String[] {"k1"}, 0);
            // While this field is set, delivery of the next message ends in this exception, which
            // the binding reports as a fault on the message's topic news/k1.
            host.throwOnMessage = new IllegalStateException("handler broke");
            news.send(BusHost.view("k1", "first"), 0);
            BusHost.Fault fault = BusHost.next(host.faults);
            assertEquals("news/k1", fault.topic);
            assertTrue(fault.cause.getMessage(), fault.cause.getMessage().contains("handler broke"));
            // Cleared so that the second send in the non-failing pass is delivered normally.
            host.throwOnMessage = null;
            if (failOnFault) {
                // The failure's text carries the handler's own message.
                assertTrue(BusHost.next(host.failures).getMessage().contains("handler broke"));
                assertTrue(host.bus.isFailed());
            } else {
                news.send(BusHost.view("k1", "second"), 0);
                assertEquals("second", BusHost.text(BusHost.next(host.messages)));
                assertTrue(host.failures.isEmpty());
                host.bus.close();
            }
        }
    }

    @Test
    public void rawModeHandsEveryMessageToTheCatchAllChannel() throws Exception {
        String address = BusHost.newAddress();
        // Two bindings share the address: host receives in raw mode, and sender, as user s, sends
        // with the normal metadata.
        BusHost host = started(address, "raw_mode=true");
        BusHost sender = started(address, "user=s");
        host.channel("news", MessageChannel.Qos.BestEffort).join(new String[] {"k1"}, 0);
        publishPlain(address, "news/k1", "plain", false);
        // Before any catch-all channel exists, raw mode has nowhere to put the plain message even
        // though news/k1 is joined, so it becomes a fault whose cause says not found.
        assertTrue(BusHost.next(host.faults).cause.getMessage().contains("not found"));
        // From here the catch-all channel all gets both later messages, although it joined only
        // k9; channel news still holds the news/k1 subscription.
        host.catchAll("all").join(new String[] {"k9"}, 0);
        publishPlain(address, "news/k1", "plain", false);
        // the sender's metadata names channel news: ignored in raw mode
        sender.channel("news", MessageChannel.Qos.BestEffort).send(BusHost.view("k1", "sent"), 0);
        for (String text : new String[] {"plain", "sent"}) {
            MessageView view = BusHost.next(host.messages);
            assertEquals(text, BusHost.text(view));
            assertEquals("all", view.getMessageChannel().getName());
            // Both messages come as type 1 on channel all, and nothing goes to nonX or faults.
            assertEquals(1, view.getMessageType());
        }
        assertTrue(host.nonX.isEmpty() && host.faults.isEmpty());
        host.bus.close();
        sender.bus.close();
    }

    @Test
    public void payloadInXmlContentIsReadBackOnlyWithTheReadOption() throws Exception {
        String address = BusHost.newAddress();
        // Built with new BusHost rather than started, so the two bindings take different users and
        // payload options on one address, and are opened below.
        BusHost writer = new BusHost("orders", "Address=" + address, "usejni=false", "user=w", "write_payload_in_xml_content=true");
        BusHost reader = new BusHost("orders", "Address=" + address, "usejni=false", "user=r", "read_payload_from_xml_content=true");
        for (BusHost host : new BusHost[] {writer, reader}) {
            host.bus.open();
            host.bus.start();
            // Both join news/k1, so each receives the writer's message.
            host.channel("news", MessageChannel.Qos.BestEffort).join(new String[] {"k1"}, 0);
        }
        writer.channel("news", MessageChannel.Qos.BestEffort).send(BusHost.view("k1", "hello"), 0);
        // The reader has the read option, so it finds the payload in the XML content.
        assertEquals("hello", BusHost.text(BusHost.next(reader.messages)));
        // The writer has no read option and gets its own message back with empty text, because the
        // payload went into the XML content.
        assertEquals("", BusHost.text(BusHost.next(writer.messages)));
        writer.bus.close();
        reader.bus.close();
    }

    @Test
    public void failOnSendAfterFailsTheNthSendDirectlyOrThroughTheSenderThread() throws Exception {
        // The send-failure checks run with the SMA tracer at DEBUG. The finally block restores the
        // earlier level so later tests keep it.
        Tracer tracer = RootConfig.ObjectConfig.createTracer(SmaConfig.getConfig());
        Tracer.Level level = tracer.getLevel();
        tracer.setLevel(Tracer.Level.DEBUG);
        try {
            // With fail_on_send_after=2 only the second send fails here. The first and third are
            // delivered in order.
            BusHost host = started(BusHost.newAddress(), "fail_on_send_after=2");
            MessageChannel news = host.channel("news", MessageChannel.Qos.BestEffort);
            news.join(new String[] {"k1"}, 0);
            news.send(BusHost.view("k1", "one"), 0);
            try {
                news.send(BusHost.view("k1", "two"), 0);
                fail("second send should fail");
            } catch (ESolException e) {
                // The injected failure reaches the caller as an ESolException with error code 51,
                // and the binding stays up.
                assertEquals(51, e.errorCode());
            }
            news.send(BusHost.view("k1", "three"), 0);
            assertEquals("one", BusHost.text(BusHost.next(host.messages)));
            assertEquals("three", BusHost.text(BusHost.next(host.messages)));
            assertFalse(host.bus.isFailed());
            host.bus.close();

            // With detached_sends the second send returns normally. The failure happens on the
            // sender thread, fails the whole binding and is reported with the ESolException as its
            // cause.
            host = started(BusHost.newAddress(), "fail_on_send_after=2", "detached_sends=true");
            news = host.channel("news", MessageChannel.Qos.BestEffort);
            news.join(new String[] {"k1"}, 0);
            news.send(BusHost.view("k1", "one"), 0);
            assertEquals("one", BusHost.text(BusHost.next(host.messages)));
            news.send(BusHost.view("k1", "two"), 0);
            Exception failure = BusHost.next(host.failures);
            assertEquals(51, ((ESolException) failure.getCause()).errorCode());
            assertTrue(host.bus.isFailed());
        } finally {
            tracer.setLevel(level);
        }
    }
}
