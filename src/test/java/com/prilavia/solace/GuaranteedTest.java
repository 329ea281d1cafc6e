/*
 * Tests guaranteed messaging for bus orders and application app, reading the queue
 * X-SMA-orders-app on the Router. Joins add queue subscriptions, delivered messages are
 * acknowledged and leave the spool, and send completions must arrive in send order. Several tests
 * use reflection to take the event handler that one of the binding's sessions gave the broker.
 * They then call onAck, onNack or onMessage on a separate thread, as the broker would. holding
 * wraps a BusHost sink in a proxy IEventHandler that blocks the first call of one method, to model
 * an application still busy in its handler.
 */
package com.prilavia.solace;

import com.prilavia.event.IEventHandler;
import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.solxf.ESolException;
import com.prilavia.solxf.ISolMessageListener;
import com.prilavia.solxf.ISolPublishEventHandler;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import solstub.Router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * J5/J6 guaranteed receipt (queue subscriptions, spooled delivery acked through the flow) and J4
 * guaranteed send completion, direct and detached.
 */
public class GuaranteedTest {

    /**
     * Queue the binding uses for bus orders and application app; the tests read its subscriptions
     * and spool count on the Router.
     */
    private static final String QUEUE = "X-SMA-orders-app";
    private static final MessageChannel.Qos G = MessageChannel.Qos.Guaranteed;

    @Test
    public void roundTripAcksInSendOrderAndEmptiesTheQueue() throws Exception {
        String address = BusHost.newAddress();
        Router router = Router.get(address, "default");
        BusHost host = BusHost.open("orders", address);
        MessageChannel orders = host.channel("orders", G);
        orders.join(new String[] {"k1", "k2"}, 0);
        // Joining before start already adds the topic subscriptions orders/k1 and orders/k2 to the
        // queue, in join order.
        assertEquals(Arrays.asList("orders/k1", "orders/k2"), router.queueSubscriptions(QUEUE));
        host.bus.start();
        sendTwoAndSeeBothDeliveredAcknowledgedAndUnspooled(host, orders, "k2", router);
        // Leaving removes both subscriptions from the queue.
        orders.leave(0);
        assertEquals(Collections.emptyList(), router.queueSubscriptions(QUEUE));
        host.bus.close();

        // a new run of the same bus gets nothing that was acknowledged
        BusHost again = BusHost.open("orders", address);
        again.channel("orders", G).join(new String[] {"k1", "k2"}, 0);
        again.bus.start();
        BusHost.none(again.messages);
        again.bus.close();
    }

    @Test
    public void unacknowledgedMessageStaysSpooledAndComesAgainOnANewFlow() throws Exception {
        String address = BusHost.newAddress();
        // sink only collects the calls that the proxy passes on; its own bus, named unused, is
        // never opened.
        BusHost sink = new BusHost("unused");
        CountDownLatch hold = new CountDownLatch(1);
        // The first onMessage blocks in the proxy until hold opens.
        MessageBusBinding bus = holding(sink, "onMessage", hold, address);
        bus.open();
        MessageChannel orders = bus.getMessageChannel(new MessageChannelDescriptor("orders", G));
        orders.join(new String[] {"k1"}, 0);
        bus.start();
        orders.send(BusHost.view("k1", "held"), 0);
        // The sink already has the message, but the proxy has not returned, so the binding has not
        // acknowledged it yet.
        assertEquals("held", BusHost.text(BusHost.next(sink.messages)));
        bus.close(); // while the handler has not returned
        // Released only after close. The acknowledgement that would follow the handler's return
        // comes too late, and the message stays spooled.
        hold.countDown();

        BusHost again = BusHost.open("orders", address);
        again.channel("orders", G).join(new String[] {"k1"}, 0);
        again.bus.start();
        // A new flow on the same queue delivers the held message again.
        assertEquals("held", BusHost.text(BusHost.next(again.messages)));
        // This time the handler returned, so the message is acknowledged and the spool empties.
        awaitSpooled(Router.get(address, "default"), 0);
        again.bus.close();
    }

    @Test
    public void overQuotaQueueNacksAndAnExistingQueueIsTakenAsItIs() throws Exception {
        String address = BusHost.newAddress();
        // Both passes use the same address. The second opens the same queue again and takes it
        // with its quota of 0, so the 2048 setting has no effect and the send is nacked again.
        for (String quota : new String[] {"queue_quota=0", "queue_quota=2048"}) {
            BusHost host = BusHost.open("orders", address, quota);
            MessageChannel orders = host.channel("orders", G);
            orders.join(new String[] {"k1"}, 0);
            host.bus.start();
            MessageView view = BusHost.view("k1", "too much");
            orders.send(view, 0);
            BusHost.Stability s = BusHost.next(host.stabilities);
            assertSame(quota, view, s.view);
            // The nack reaches the application as a stability notice for the same view, with an
            // ESolException of error code 30, and nothing is delivered.
            assertEquals(quota, 30, ((ESolException) s.status).errorCode());
            BusHost.none(host.messages);
            host.bus.close();
        }
        // Neither nacked message stayed on the queue.
        assertEquals(0, Router.get(address, "default").spooledCount(QUEUE));
    }

    @Test
    public void detachedSendsAndDispatchGiveTheSameResults() throws Exception {
        String address = BusHost.newAddress();
        BusHost host = BusHost.open("orders", address, "detached_sends=true", "detached_dispatch=true");
        MessageChannel orders = host.channel("orders", G);
        orders.join(new String[] {"k1"}, 0);
        host.bus.start();
        sendTwoAndSeeBothDeliveredAcknowledgedAndUnspooled(host, orders, "k1", Router.get(address, "default"));
        // Thread names carry the bus name orders. Both threads must exist while the binding is
        // open.
        String threads = Thread.getAllStackTraces().keySet().toString();
        assertTrue(threads, threads.contains("X-SMA-Solace-Sender-orders") && threads.contains("X-SMA-Solace-Dispatcher-orders"));
        host.bus.close();
    }

    @Test
    public void sendCompletionsMustComeInSendOrder() throws Exception {
        // the next key is accepted: key 2 completes the second send while the first one's notice is held
        BusHost sink = new BusHost("unused");
        CountDownLatch hold = new CountDownLatch(1);
        // The first stability notice, for send one, is held in the handler, so the completion of
        // send two arrives while the first notice is still being delivered.
        MessageBusBinding bus = holding(sink, "onMessageStability", hold, BusHost.newAddress());
        bus.open();
        MessageChannel orders = bus.getMessageChannel(new MessageChannelDescriptor("orders", G));
        orders.send(BusHost.view("k1", "one"), 0);
        BusHost.next(sink.stabilities);
        MessageView two = BusHost.view("k1", "two");
        orders.send(two, 0);
        Exception cause = new Exception("refused");
        // Sends are numbered from 1, so key 2 is the second send. Its nack must reach the
        // application as the next notice, with the same cause object.
        complete(bus, 2, cause);
        BusHost.Stability s = BusHost.next(sink.stabilities);
        assertSame(two, s.view);
        assertSame(cause, s.status);
        hold.countDown();
        bus.close();

        // out of sequence: key 3 while 2 is expected; the broker's own acks still complete 2 and 3
        sink = new BusHost("unused");
        hold = new CountDownLatch(1);
        bus = holding(sink, "onMessageStability", hold, BusHost.newAddress());
        bus.open();
        orders = bus.getMessageChannel(new MessageChannelDescriptor("orders", G));
        orders.send(BusHost.view("k1", "one"), 0);
        BusHost.next(sink.stabilities);
        orders.send(BusHost.view("k1", "two"), 0);
        orders.send(BusHost.view("k1", "three"), 0);
        // Key 3 arrives while 2 is expected. After hold opens, the notices for two and three still
        // come in order, and the failure is read after send four with both keys in its text.
        complete(bus, 3, null);
        hold.countDown();
        assertEquals("two", BusHost.text(BusHost.next(sink.stabilities).view));
        assertEquals("three", BusHost.text(BusHost.next(sink.stabilities).view));
        orders.send(BusHost.view("k1", "four"), 0);
        assertTrue(BusHost.next(sink.failures).getMessage().contains("out of sequence send completion [exp=2, actual=3]"));
        assertTrue(bus.isFailed());

        // a key above the last one sent, and a key of 0
        for (long key : new long[] {7, 0}) {
            BusHost host = BusHost.open("orders", BusHost.newAddress());
            orders = host.channel("orders", G);
            orders.send(BusHost.view("k1", "one"), 0);
            BusHost.next(host.stabilities);
            complete(host.bus, key, null);
            orders.send(BusHost.view("k1", "two"), 0);
            assertTrue(BusHost.next(host.failures).getMessage().contains("invalid stable sno [sno=" + key + ", last=1, stable=1]"));
            host.bus.close();
        }
    }

    @Test
    public void messagesBeforeStartFollowTheSempRules() throws Exception {
        // with SEMP: a best-effort message before start is dropped, a guaranteed one (handed to the
        // receive session's listener as a flow hands it; raw mode, so no metadata is needed) dispatched
        BusHost host = BusHost.open("orders", BusHost.newAddress(), "raw_mode=true",
                "enable_semp=true", "sleep_before_semp_checks=200");
        MessageChannel all = host.catchAll("all");
        all.join(new String[] {"k1"}, 0);
        // This best-effort send before start is dropped under SEMP, which the next message below
        // shows by being the guaranteed one.
        all.send(BusHost.view("k1", "early"), 0);
        byte[] text = "early guaranteed".getBytes("UTF-8");
        IOBuffer payload = IOBuffer.create(text.length);
        payload.putFrom(0, text, 0, text.length);
        ISolMessageListener listener = (ISolMessageListener) handler(host.bus, "receiveSession");
        // Calls the receive session's listener directly with the payload's native address and
        // length, topic all/k1 and a true flag, on a thread of its own. The other arguments are
        // passed as given.
        onThread(() -> listener.onMessage(Long.MAX_VALUE, payload.getNativeAddress(), text.length, 0L, 0, 0L, 0, XString.create("all/k1"), true, 0L));
        assertEquals("early guaranteed", BusHost.text(BusHost.next(host.messages)));
        host.bus.start();
        all.send(BusHost.view("k1", "late"), 0);
        // After start a best-effort send is delivered normally.
        assertEquals("late", BusHost.text(BusHost.next(host.messages)));
        host.bus.close();

        // discard_semp_prestart_messages=false keeps the best-effort one
        host = BusHost.open("orders", BusHost.newAddress(), "enable_semp=true",
                "sleep_before_semp_checks=200", "discard_semp_prestart_messages=false");
        MessageChannel news = host.channel("news", MessageChannel.Qos.BestEffort);
        news.join(new String[] {"k1"}, 0);
        news.send(BusHost.view("k1", "early"), 0);
        host.bus.start();
        // With the discard option off, the early best-effort message is delivered once the binding
        // starts.
        assertEquals("early", BusHost.text(BusHost.next(host.messages)));
        host.bus.close();
    }

    /** Sends "one" with key k1 and "two" with the given key; both arrive in order, are stable and leave the queue. */
    private static void sendTwoAndSeeBothDeliveredAcknowledgedAndUnspooled(BusHost host, MessageChannel orders, String secondKey, Router router) throws Exception {
        MessageView one = BusHost.view("k1", "one"), two = BusHost.view(secondKey, "two");
        orders.send(one, 0);
        orders.send(two, 0);
        // Delivery order matches send order, and the stability notices that follow are checked in
        // the same order.
        assertEquals("one", BusHost.text(BusHost.next(host.messages)));
        assertEquals("two", BusHost.text(BusHost.next(host.messages)));
        assertStable(host, one, null);
        assertStable(host, two, null);
        awaitSpooled(router, 0);
    }

    private static void assertStable(BusHost host, MessageView view, Exception status) throws InterruptedException {
        // Checks that the next notice is for this exact view object and carries the same status
        // object, null for an ack.
        BusHost.Stability s = BusHost.next(host.stabilities);
        assertSame(view, s.view);
        assertSame(status, s.status);
    }

    private static void awaitSpooled(Router router, int count) throws InterruptedException {
        // 500 polls of 10 ms wait about 5 s for the spool to reach the count.
        for (int i = 0; i < 500 && router.spooledCount(QUEUE) != count; i++) Thread.sleep(10);
        assertEquals(count, router.spooledCount(QUEUE));
    }

    /** The event handler that a session of the binding hands the broker (acks, messages). */
    private static Object handler(MessageBusBinding bus, String session) throws Exception {
        // Reads the private session field of SolaceMessageBusBinding (receiveSession or
        // sendSession) and then SolaceSession's private handler field. Renaming either field
        // breaks these tests.
        Field f = SolaceMessageBusBinding.class.getDeclaredField(session);
        f.setAccessible(true);
        Field h = SolaceSession.class.getDeclaredField("handler");
        h.setAccessible(true);
        return h.get(f.get(bus));
    }

    /** The broker's completion of the send with this key: an ack when cause is null, else a nack. */
    private static void complete(MessageBusBinding bus, long key, Exception cause) throws Exception {
        ISolPublishEventHandler handler = (ISolPublishEventHandler) handler(bus, "sendSession");
        // join makes complete return only after the handler call itself has returned.
        onThread(() -> {
            if (cause == null) handler.onAck(key);
            else handler.onNack(key, cause);
        });
    }

    /** Runs r on a thread of its own, as the broker calls the binding. */
    private static void onThread(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    /**
     * A binding of bus orders whose handler passes each call on to sink, then holds the first call of
     * the named method until hold opens (the application still busy in its handler).
     */
    private static MessageBusBinding holding(BusHost sink, String method, CountDownLatch hold, String address) throws Exception {
        // first flips once, so only the first call of the named method waits; later calls pass
        // straight through.
        AtomicBoolean first = new AtomicBoolean(true);
        IEventHandler handler = (IEventHandler) Proxy.newProxyInstance(IEventHandler.class.getClassLoader(), new Class<?>[] {IEventHandler.class},
            (proxy, m, args) -> {
                // The call reaches sink first, so sink's queues already hold the event while the
                // binding's thread is held.
                Object result = m.invoke(sink, args);
                if (m.getName().equals(method) && first.getAndSet(false)) hold.await();
                return result;
            });
        Properties p = new Properties();
        p.setProperty("Address", address);
        p.setProperty("usejni", "false");
        // Creates a binding of application app on bus orders with usejni=false. It is not opened
        // here.
        return SolaceProvider.create("solace", new Properties()).createBinding("app", new MessageBusDescriptor("orders", p), handler);
    }
}
