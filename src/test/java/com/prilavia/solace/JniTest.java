/*
 * Runs the binding with different usejni and preferjni settings to check when it uses the JNI
 * implementation rather than JCSMP, and which Router clients and log lines each choice produces.
 * Other tests check three more cases. write_payload_in_xml_content is refused before any session
 * reaches the broker. A guaranteed message stays spooled until the handler returns. A tracer level
 * change reaches the library's log. stderrOf swaps System.err for a buffer around a step to
 * capture what the tracers write.
 */
package com.prilavia.solace;

import com.prilavia.event.IEventHandler;
import com.prilavia.root.RootConfig;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.solxf.SolConfig;
import com.prilavia.trace.Tracer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import solstub.Router;

import static com.prilavia.solace.BusHost.next;
import static com.prilavia.solace.BusHost.text;
import static com.prilavia.solace.BusHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * J12: the binding on the native library nvsoljni (its stand-in): round trip, the choice of JNI or
 * JCSMP, the XML refusal, the flow's acknowledgement and the library's log level.
 */
public class JniTest {

    private static final String QUEUE = "X-SMA-orders-app";
    private static final MessageChannel.Qos BE = MessageChannel.Qos.BestEffort, G = MessageChannel.Qos.Guaranteed;

    @Test
    public void bestEffortAndGuaranteedRoundTripOnJni() throws Exception {
        String address = BusHost.newAddress();
        // vpn_name=jni puts the sessions on the Router that Router.get reaches with "jni" as its
        // second argument.
        BusHost host = new BusHost("orders", "Address=" + address, "usejni=true", "vpn_name=jni");
        host.bus.open();
        Router router = Router.get(address, "jni");
        // Opening connects two sessions named after the application, with IN and OUT suffixes,
        // compared here in sorted order.
        assertEquals(Arrays.asList("app-IN", "app-OUT"), OpenTest.sorted(router.clientNames()));
        MessageChannel news = host.channel("news", BE), orders = host.channel("orders", G);
        news.join(new String[] {"k1"}, 0);
        orders.join(new String[] {"k1"}, 0);
        host.bus.start();
        news.send(view("k1", "hello"), 0);
        MessageView in = next(host.messages);
        assertEquals("hello", text(in));
        // The received view names the same channel object that the message was sent on.
        assertSame(news, in.getMessageChannel());
        MessageView order = view("k1", "order");
        orders.send(order, 0);
        in = next(host.messages);
        assertEquals("order", text(in));
        assertSame(orders, in.getMessageChannel());
        BusHost.Stability s = next(host.stabilities);
        assertSame(order, s.view);
        // A null status means the guaranteed send was acknowledged.
        assertNull(s.status);
        host.bus.close();
        // Closing removes both clients from the broker.
        assertTrue(router.clientNames().isEmpty());
    }

    @Test
    public void usejniAndPreferjniChooseTheImplementation() throws Exception {
        // The first two cases use JNI: no options at all, and usejni=true, which preferjni=false
        // does not override. The last two use JCSMP, which is why jni is i < 2.
        String[][] cases = { {}, {"usejni=true", "preferjni=false"}, {"usejni=false"}, {"preferjni=false"} };
        for (int i = 0; i < cases.length; i++) {
            boolean jni = i < 2;
            // Copied into an array one longer so that the Address entry can be appended without
            // changing the case itself.
            String[] props = Arrays.copyOf(cases[i], cases[i].length + 1);
            props[props.length - 1] = "Address=" + BusHost.newAddress();
            BusHost host = new BusHost("news", props);
            host.bus.open();
            // start writes the version line to stderr, which names the library version and ends in
            // JNI or JCSMP.
            String log = stderrOf(host.bus::start);
            String what = Arrays.toString(cases[i]) + ": " + log;
            assertEquals(what, jni, ((SolaceMessageBusBinding) host.bus).isUseJNIBinding());
            assertTrue(what, log.contains(jni ? "Solace version : solstub-jni-1.0 / " : "Solace version : solstub-1.0 / "));
            assertTrue(what, log.contains(jni ? " / JNI]" : " / JCSMP]"));
            host.bus.close();
        }
    }

    @Test
    public void writePayloadInXmlContentIsRefusedBeforeAnySessionIsCreated() throws Exception {
        String address = BusHost.newAddress();
        // With default options the binding takes JNI, which refuses the XML write option at open
        // with a permanent exception.
        OpenTest.assertOpenFails(SmaPermanentException.class, "Address=" + address, "write_payload_in_xml_content=true");
        // No client reached the broker, so the refusal came before any session was created.
        assertTrue(Router.get(address, "default").clientNames().isEmpty());
    }

    @Test
    public void theFlowAcksTheMessageToTheBrokerOnceTheHandlerHasReturned() throws Exception {
        String address = BusHost.newAddress();
        Router router = Router.get(address, "default");
        // received tells the test that the handler is inside onMessage; release lets the handler
        // return.
        CountDownLatch received = new CountDownLatch(1), release = new CountDownLatch(1);
        IEventHandler handler = (IEventHandler) Proxy.newProxyInstance(IEventHandler.class.getClassLoader(), new Class<?>[] {IEventHandler.class},
            (proxy, m, args) -> {
                if (m.getName().equals("onMessage")) {
                    received.countDown();
                    release.await();
                }
                // Every other call returns null at once.
                return null;
            });
        // No usejni property is set, so the binding takes its default, JNI.
        Properties p = new Properties();
        p.setProperty("Address", address);
        MessageBusBinding bus = SolaceProvider.create("solace", new Properties()).createBinding("app", new MessageBusDescriptor("orders", p), handler);
        bus.open();
        MessageChannel orders = bus.getMessageChannel(new MessageChannelDescriptor("orders", G));
        orders.join(new String[] {"k1"}, 0);
        bus.start();
        orders.send(view("k1", "held"), 0);
        assertTrue(received.await(5, TimeUnit.SECONDS));
        // While the handler is blocked, the message is still spooled.
        assertEquals(1, router.spooledCount(QUEUE));
        release.countDown();
        // Polls for up to about 5 s for the acknowledgement that follows the handler's return.
        for (int i = 0; i < 500 && router.spooledCount(QUEUE) != 0; i++) Thread.sleep(10);
        assertEquals(0, router.spooledCount(QUEUE));
        bus.close();
    }

    @Test
    public void aTracerLevelChangeReachesTheLibrary() throws Exception {
        Tracer tracer = RootConfig.ObjectConfig.createTracer(SolConfig.getConfig());
        Tracer.Level level = tracer.getLevel();
        try {
            tracer.setLevel(Tracer.Level.INFO);
            BusHost host = new BusHost("news", "Address=" + BusHost.newAddress());
            // At INFO, opening the binding writes the library's NOTICE line for session app-IN.
            assertTrue(stderrOf(host.bus::open).contains("[CCSMP] [SDK, NOTICE] Session 'app-IN' connected to "));
            MessageChannel news = host.channel("news", BE);
            // The level is raised after open. The DEBUG line for the subscription then shows that
            // the change reached the library without reopening the binding.
            tracer.setLevel(Tracer.Level.DEBUG);
            String log = stderrOf(() -> news.join(new String[] {"k1"}, 0));
            assertTrue(log, log.contains("[CCSMP] [SDK, DEBUG] Session 'app-IN' added subscription 'news/k1'"));
            host.bus.close();
        } finally {
            tracer.setLevel(level);
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    /** What the step writes to stderr (where the tracers write). */
    private static String stderrOf(Step step) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes every write land in the buffer as it happens.
        System.setErr(new PrintStream(log, true));
        try {
            step.run();
        } finally {
            // Restored in finally, so the original stream comes back even when the step throws.
            System.setErr(err);
        }
        // Decoded with the platform's default charset.
        return log.toString();
    }
}
