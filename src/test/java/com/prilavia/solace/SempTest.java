/*
 * Tests the checks a binding of bus B runs against the solstub Router when it starts: orphan
 * subscription handling, the max bind count, paged subscription fetch, the SEMP version retry, the
 * subscription validator and the sleep before the checks. Most tests first call orphans, which
 * leaves subscription a on the shared queue from a first binding. They then open a second binding
 * joined to b and read the queue's subscriptions from Router. Recorder is a validator loaded by
 * class name. It keeps the last context in static fields, so a test must read them before another
 * start replaces them.
 */
package com.prilavia.solace;

import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.solxf.ISolContext;
import com.prilavia.solxf.ISolValidator;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import solstub.Router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J7: the SEMP checks a binding runs at start against the broker (max bind count, orphan
 * subscriptions, subscription validator).
 */
public class SempTest {

    /**
     * The queue name the binding of bus B uses, as validatorGetsTheFilledContext asserts through
     * getQueueName; the tests read its subscriptions from Router.
     */
    private static final String QUEUE = "X-SMA-B-app";

    /** Records the context it is handed; throws {@link #failWith} when set. */
    public static final class Recorder implements ISolValidator {
        /**
         * volatile, so values written inside validate can be seen by the test thread whatever
         * thread the binding calls it on.
         */
        static volatile ISolContext context;
        static volatile Set<String> joined;
        /**
         * Static, and validate never resets it, so a test that sets it must clear it, as
         * validatorGetsTheFilledContext does in its finally.
         */
        static volatile SmaException failWith;

        @Override
        public void validate(ISolContext context) throws SmaException {
            // Both fields are recorded before the throw, so a failing validation still leaves what
            // it was handed.
            Recorder.joined = new HashSet<String>(context.getGuaranteedSubscription());
            Recorder.context = context;
            if (failWith != null) throw failWith;
        }
    }

    /** A new broker where a first binding of bus B joined guaranteed channel a (with the filters), started and closed. */
    private static String orphans(String... filters) throws Exception {
        String address = BusHost.newAddress();
        BusHost first = BusHost.open("B", address);
        // An empty varargs array becomes a null filter list for join; otherwise the filters are
        // passed through unchanged.
        first.channel("a", MessageChannel.Qos.Guaranteed).join(filters.length == 0 ? null : filters, 0);
        first.bus.start();
        // After close, the queue still holds this binding's subscription, as the tests assert, so
        // the second binding, which joins only b, meets it as an orphan.
        first.bus.close();
        return address;
    }

    /** A binding of bus B that joins guaranteed channel b, open but not started. */
    private static BusHost second(String address, String... props) throws Exception {
        // The props are copied into an array one slot longer, so enable_semp=true always comes
        // last.
        String[] all = Arrays.copyOf(props, props.length + 1);
        all[props.length] = "enable_semp=true";
        BusHost host = BusHost.open("B", address, all);
        // Left unstarted, because the checks run at start and each test drives start itself,
        // directly or through startFails or startLogged.
        host.channel("b", MessageChannel.Qos.Guaranteed).join(null, 0);
        return host;
    }

    /**
     * Returns the exception start threw and always closes the bus. AssertionError from fail is not
     * an SmaException, so it passes through, and the return null is never reached.
     */
    private static SmaException startFails(BusHost host) throws Exception {
        try {
            host.bus.start();
            fail("start should fail");
            return null;
        } catch (SmaException e) {
            return e;
        } finally {
            host.bus.close();
        }
    }

    @Test
    public void noOrphanFailsTheStartAndUnsubscribeRemovesTheOrphans() throws Exception {
        String address = orphans();
        Router router = Router.get(address, "default");
        assertEquals(Arrays.asList("a"), router.queueSubscriptions(QUEUE));

        // NoOrphan makes start throw a plain SmaException with the orphan exception as cause. By
        // then b is already on the queue, so the queue holds both a and b.
        SmaException e = startFails(second(address, "orphan_subscription_check=NoOrphan"));
        assertEquals(SmaException.class, e.getClass());
        assertTrue(e.getCause() instanceof SolaceOrphanSubscriptionFoundSmaException);
        assertTrue(e.getMessage(), e.getMessage().contains("Orphan Subscription #1 :a"));
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(router.queueSubscriptions(QUEUE)));

        // Unsubscribe removes orphan a during start and leaves only the joined b.
        BusHost host = second(address, "orphan_subscription_check=Unsubscribe");
        host.bus.start();
        assertEquals(Arrays.asList("b"), router.queueSubscriptions(QUEUE));
        host.bus.close();
    }

    @Test
    public void ignoreAndLogExceptionAndContinueKeepTheOrphans() throws Exception {
        String address = orphans();
        // Ignore only traces the orphan; LogExceptionAndContinue also logs the exception class and
        // then goes on; neither one removes a.
        String log = startLogged(address, "orphan_subscription_check=Ignore");
        assertTrue(log, log.contains("Orphan Subscription #1 :a"));
        assertFalse(log, log.contains("SolaceOrphanSubscriptionFoundSmaException"));
        log = startLogged(address, "orphan_subscription_check=LogExceptionAndContinue");
        assertTrue(log, log.contains("SolaceOrphanSubscriptionFoundSmaException"));
        assertTrue(log, log.contains("logged exception and continuing"));
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(Router.get(address, "default").queueSubscriptions(QUEUE)));
    }

    /** Opens, starts and closes {@link #second}; returns what the binding traced meanwhile. */
    private static String startLogged(String address, String... props) throws Exception {
        // System.err is redirected only for open and start and is restored in finally before
        // close, so close output is not captured and a failing start cannot leave the stream
        // redirected.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        BusHost host = null;
        try {
            host = second(address, props);
            host.bus.start();
        } finally {
            System.setErr(err);
            // host stays null when second throws, and then there is nothing to close.
            if (host != null) host.bus.close();
        }
        return out.toString();
    }

    @Test
    public void enforcesTheMaxBindCount() throws Exception {
        String address = BusHost.newAddress();
        // A limit equal to Router.MAX_BIND_COUNT lets start succeed. A limit of 5 fails with
        // SmaPermanentException, and its message names the router's count and ends with 5.
        BusHost host = second(address, "enforce_max_bind_count=" + Router.MAX_BIND_COUNT);
        host.bus.start();
        host.bus.close();

        SmaException e = startFails(second(address, "enforce_max_bind_count=5"));
        assertEquals(SmaPermanentException.class, e.getClass());
        assertTrue(e.getMessage(), e.getMessage().contains("of " + Router.MAX_BIND_COUNT + " ") && e.getMessage().endsWith(" 5"));

        // Without enable_semp the limit is still checked at start and still refused with the same
        // class.
        BusHost noSemp = BusHost.open("B", address, "enforce_max_bind_count=5");
        assertEquals(SmaPermanentException.class, startFails(noSemp).getClass());
    }

    @Test(timeout = 20000)
    public void pagedFetchHalvesThePageAfterLimitErrors() throws Exception {
        // The appliance ends up holding five subscriptions, as asserted below. With a batch size
        // of 8 and a reply limit of 2, halving the page gives 4 and then 2, the first size the
        // limit accepts.
        String address = orphans("k1", "k2", "k3", "k4");
        Router router = Router.get(address, "default");
        router.setSempReplyLimit(2);
        BusHost host = second(address, "orphan_subscription_check=Unsubscribe", "orphan_subscription_check_batch_size=8",
                "subscription_validator=" + Recorder.class.getName());
        host.bus.start();
        assertEquals(5, Recorder.context.getGuaranteedSubscriptionsOnAppliance().size());
        assertEquals(Arrays.asList("b"), router.queueSubscriptions(QUEUE));
        host.bus.close();

        // A reply limit of 0 rejects every page, and the start fails with a message naming a page
        // size of 1.
        router.setSempReplyLimit(0);
        SmaException e = startFails(second(address, "orphan_subscription_check=Ignore"));
        assertTrue(e.getMessage(), e.getMessage().contains("page size of 1"));
    }

    @Test
    public void retriesOnceWithTheBrokersSempVersion() throws Exception {
        String address = orphans();
        // The broker reports a SEMP version other than the binding's. The start still succeeds and
        // removes the orphan, so the checks went through with the broker's version.
        Router.get(address, "default").setSempVersion("soltr/9_9");
        BusHost host = second(address, "enforce_max_bind_count=" + Router.MAX_BIND_COUNT, "orphan_subscription_check=Unsubscribe");
        host.bus.start();
        assertEquals(Arrays.asList("b"), Router.get(address, "default").queueSubscriptions(QUEUE));
        host.bus.close();
    }

    @Test
    public void validatorGetsTheFilledContext() throws Exception {
        String address = orphans();
        // Ignore keeps orphan a, so the context lists a and b from the appliance, while joined
        // holds only b, the channel this binding joined.
        BusHost host = second(address, "username=u1", "orphan_subscription_check=Ignore",
                "subscription_validator=" + Recorder.class.getName());
        host.bus.start();
        host.bus.close();
        ISolContext c = Recorder.context;
        assertEquals(address, c.getAddress());
        assertEquals("default", c.getVpnName());
        assertEquals("u1", c.getUserName());
        assertEquals(QUEUE, c.getQueueName());
        assertEquals(new HashSet<String>(Arrays.asList("b")), Recorder.joined);
        assertTrue(c.isGuaranteedSubscriptionsQueriedFromAppliance());
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), c.getGuaranteedSubscriptionsOnAppliance());

        // With no orphan_subscription_check, the appliance is not queried and the context's
        // appliance set is null.
        host = second(address, "subscription_validator=" + Recorder.class.getName());
        host.bus.start();
        host.bus.close();
        assertFalse(Recorder.context.isGuaranteedSubscriptionsQueriedFromAppliance());
        assertNull(Recorder.context.getGuaranteedSubscriptionsOnAppliance());

        // The validator's exception comes out of start with its message. failWith is cleared in
        // finally because, being static, it would make later starts with Recorder throw.
        Recorder.failWith = new SmaException("refused");
        try {
            assertEquals("refused", startFails(second(address, "subscription_validator=" + Recorder.class.getName())).getMessage());
        } finally {
            Recorder.failWith = null;
        }
    }

    @Test
    public void unusableValidatorFallsBackToNoop() throws Exception {
        String address = BusHost.newAddress();
        // Both a class that does not implement ISolValidator and a class that cannot be found are
        // only traced, and start still completes.
        String log = startLogged(address, "subscription_validator=java.lang.String");
        assertTrue(log, log.contains("'java.lang.String' does not implement validate() method. Will default to noop validator"));
        log = startLogged(address, "subscription_validator=no.such.Validator");
        assertTrue(log, log.contains("Fail to load subscription validation class 'no.such.Validator'"));
    }

    @Test
    public void sleepsBeforeTheChecks() throws Exception {
        BusHost host = second(BusHost.newAddress(), "sleep_before_semp_checks=300ms");
        // The nanoTime difference divided by 1000000 gives milliseconds, which must cover the
        // configured 300ms.
        long ts = System.nanoTime();
        host.bus.start();
        assertTrue((System.nanoTime() - ts) / 1000000 >= 300);
        host.bus.close();
    }
}
