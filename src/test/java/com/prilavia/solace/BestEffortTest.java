/*
 * Exercises best-effort channels end to end through BusHost, which opens a binding on bus "news"
 * against a per-test stub router and queues every callback. Each test opens its hosts, gets
 * channels and joins filters before calling start, then sends and reads the host queues with next
 * (waits up to 5 s) and none (asserts silence for 300 ms). Two hosts on one address share a
 * router, so one binding's send reaches the other's joined channels. Every test closes each
 * binding it opened.
 */
package com.prilavia.solace;

import com.prilavia.io.IOBuffer;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessageChannelKeyNormalizer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import solstub.Router;

import static com.prilavia.solace.BusHost.next;
import static com.prilavia.solace.BusHost.none;
import static com.prilavia.solace.BusHost.text;
import static com.prilavia.solace.BusHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J2 start, J3 join/leave, J5 receive, J10 stats, J11 close on best-effort channels, and the topic
 * and key rules they rest on (the send grid is in MetadataEncodingTest).
 */
public class BestEffortTest {

    static final MessageChannel.Qos BE = MessageChannel.Qos.BestEffort;

    /**
     * Every host here binds bus "news"; props are passed through as bus properties, with
     * "user=NAME" choosing the client name.
     */
    static BusHost open(String address, String... props) throws SmaException {
        return BusHost.open("news", address, props);
    }

    @Test
    public void startLogsTheVersionAndStartsDeliveryOnTheDispatcherThread() throws Exception {
        BusHost host = open(BusHost.newAddress(), "detached_dispatch=true");
        MessageChannel news = host.channel("news", BE);
        // Joining with null filters subscribes to the channel's bare topic.
        news.join(null, 0);
        // Sent before start: the queue stays empty until start, then "early" is the first
        // delivery.
        news.send(view(null, "early"), 0);
        none(host.messages);
        // Standard error is swapped only around start so the version banner can be captured, and
        // is restored in finally even if start throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            host.bus.start();
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().contains("Solace version : solstub-1.0 / X Solace Binding : [unknown / JCSMP]"));
        assertEquals("early", text(next(host.messages)));
        assertEquals("X-SMA-Solace-Dispatcher-news", host.messageThread.getName());
        host.bus.close();
    }

    @Test
    public void joinedFiltersDeliverUntilLeave() throws Exception {
        BusHost host = open(BusHost.newAddress());
        MessageChannel news = host.channel("news", BE);
        // Key "c" matches neither filter, so of the three sends only "a" and "b" arrive, in send
        // order.
        news.join(new String[] {"a", "b"}, 0);
        host.bus.start();
        for (String key : new String[] {"a", "c", "b"})
            news.send(view(key, key), 0);
        assertEquals("a", text(next(host.messages)));
        assertEquals("b", text(next(host.messages)));
        none(host.messages);
        news.leave(0);
        news.send(view("a", "a"), 0);
        none(host.messages);
        host.bus.close();
    }

    @Test
    public void receiptFindsTheChannelFromMetadataWithKeyAndHeadersWhenAsked() throws Exception {
        String address = BusHost.newAddress();
        BusHost sender = open(address);
        // With topic_starts_with_channel=false the receiver's filters are full topics, so "news/>"
        // matches the sender's "news/k1".
        BusHost receiver = open(address, "user=peer", "set_key_on_receipt=true", "enable_inbound_transport_headers=true", "topic_starts_with_channel=false");
        MessageChannel news = sender.channel("news", BE);
        MessageChannel sports = sender.channel("sports", BE);
        MessageChannel peerNews = receiver.channel("news", BE);
        // The receiver's own "sports" channel is never joined, so a "sports/k2" message can only
        // reach the catch-all channel.
        receiver.channel("sports", BE);
        MessageChannel all = receiver.catchAll("all");
        news.join(new String[] {"k1"}, 0);
        peerNews.join(new String[] {"news/>"}, 0);
        all.join(new String[] {"sports/>"}, 0);
        sender.bus.start();
        receiver.bus.start();

        MessageView out = view("k1", "n1");
        out.setMessageTransportHeaders(userData("tag"));
        news.send(out, 0);
        // The sender also receives its own message, but without set_key_on_receipt or inbound
        // headers the key and headers stay null.
        MessageView own = next(sender.messages);
        assertEquals("n1", text(own));
        assertNull(own.getMessageKey());
        assertNull(own.getMessageTransportHeaders());
        MessageView in = next(receiver.messages);
        assertSame(peerNews, in.getMessageChannel());
        assertEquals("news/k1", in.getMessageKey());
        Map<String, MessageTransportHeaders.Header> headers = headers(in);
        assertEquals("tag", new String(headers.get("$UserData$").getBytesValue(), StandardCharsets.UTF_8));
        assertTrue(headers.containsKey("msgid"));
        // receivedchannel is absent here because the message matched a named channel, not the
        // catch-all.
        assertFalse(headers.containsKey("receivedchannel"));

        sports.send(view("k2", "s1"), 0);
        in = next(receiver.messages);
        assertSame(all, in.getMessageChannel());
        assertEquals("sports/k2", in.getMessageKey());
        assertEquals("sports", new String(headers(in).get("receivedchannel").getBytesValue(), StandardCharsets.UTF_8));
        // The sender never joined "sports", so its own "s1" is not looped back.
        none(sender.messages);
        sender.bus.close();
        receiver.bus.close();
    }

    @Test
    public void statsCountMessagesAsTheyGo() throws Exception {
        BusHost host = open(BusHost.newAddress());
        MessageChannel news = host.channel("news", BE);
        news.join(null, 0);
        host.bus.start();
        // Before any send the counter reads "0"; after two sends and two receipts the sent and
        // received counters are each "2", while the other sent counter stays "0".
        assertEquals("0", stat(host, "app[P]TOTAL_MSGS_SENT"));
        news.send(view(null, "one"), 0);
        news.send(view(null, "two"), 0);
        // Both messages are drained first so the receive counter has been updated before it is
        // read.
        next(host.messages);
        next(host.messages);
        assertEquals("2", stat(host, "app[P]TOTAL_MSGS_SENT"));
        assertEquals("2", stat(host, "app[C]TOTAL_MSGS_RECVED"));
        assertEquals("0", stat(host, "app[C]TOTAL_MSGS_SENT"));
        host.bus.close();
    }

    @Test
    public void closeLeavesTheChannelStopsTheDispatcherAndDisconnects() throws Exception {
        String address = BusHost.newAddress();
        BusHost host = open(address, "detached_dispatch=true");
        MessageChannel news = host.channel("news", BE);
        news.join(null, 0);
        host.bus.start();
        news.send(view(null, "one"), 0);
        next(host.messages);
        Thread dispatcher = host.messageThread;
        news.close();
        // A fresh channel handle for "news" can still send, but close has already left the
        // subscription, so nothing arrives and no fault is raised.
        host.channel("news", BE).send(view(null, "two"), 0);
        none(host.messages);
        none(host.faults);
        host.bus.close();
        // Closing the bus disconnects the client from the router and ends the dispatcher thread
        // seen during delivery.
        assertTrue(Router.get(address, "default").clientNames().isEmpty());
        assertFalse(dispatcher.isAlive());
    }

    @Test
    public void topicsStartWithTheChannelUnlessTurnedOff() throws Exception {
        String address = BusHost.newAddress();
        BusHost prefixed = open(address, "set_key_on_receipt=true");
        MessageChannel news = prefixed.channel("news", BE);
        news.join(null, 0);
        prefixed.bus.start();
        news.send(view(null, "bare"), 0);
        // With the default prefixing, a null key maps to the topic "news" itself.
        assertEquals("news", next(prefixed.messages).getMessageKey());
        // "k1" goes to "news/k1", which the null-filter join does not match, so the next arrival
        // is "bare again".
        news.send(view("k1", "keyed"), 0);
        news.send(view(null, "bare again"), 0);
        assertEquals("bare again", text(next(prefixed.messages)));

        BusHost plain = open(address, "user=plain", "set_key_on_receipt=true", "topic_starts_with_channel=false");
        MessageChannel raw = plain.channel("news", BE);
        // With prefixing off there is no channel topic, so a null filter list and a null key are
        // both refused.
        expectRefused(() -> raw.join(null, 0));
        expectRefused(() -> raw.send(view(null, "x"), 0));
        raw.join(new String[] {"a/b"}, 0);
        plain.bus.start();
        raw.send(view("a/b", "ab"), 0);
        assertEquals("a/b", next(plain.messages).getMessageKey());
        // "a/b" is outside the prefixed host's "news" subscription.
        none(prefixed.messages);
        // With prefixing off the key is the whole topic, so key "news" lands on the prefixed
        // host's bare channel topic.
        raw.send(view("news", "to prefixed"), 0);
        assertEquals("news", next(prefixed.messages).getMessageKey());
        prefixed.bus.close();
        plain.bus.close();
    }

    @Test
    public void keysAndFiltersAreNormalisedWithSolaceWildcards() throws Exception {
        MessageChannelKeyNormalizer n = SolaceProvider.KEY_NORMALIZER;
        assertEquals(">", n.cleanFilterLevel(">"));
        assertEquals("k*", n.cleanFilterLevel("k*"));
        // A "*" that is not at the end of a level is replaced, as are "." and a trailing ">" after
        // other text ("a.b>" becomes "a_b_").
        assertEquals("_x", n.cleanFilterLevel("*x"));
        assertEquals("a_b_", n.cleanFilterLevel("a.b>"));
        assertEquals(250, n.getMaxKeyLength());
        BusHost host = open(BusHost.newAddress(), "set_key_on_receipt=true");
        MessageChannel news = host.channel("news", BE);
        news.join(new String[] {"k*", "x/>"}, 0);
        host.bus.start();
        // "k-1" is sent as "news/k_1" and matches "k*"; "j1" matches nothing; "x/y/z" matches
        // "x/>"; bare "x" does not, because ">" needs at least one further level.
        for (String key : new String[] {"k-1", "j1", "x/y/z", "x"})
            news.send(view(key, key), 0);
        assertEquals("news/k_1", next(host.messages).getMessageKey());
        assertEquals("news/x/y/z", next(host.messages).getMessageKey());
        none(host.messages);
        host.bus.close();
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only on SmaException; the AssertionError from fail and any other exception propagate
     * and fail the test.
     */
    static void expectRefused(Call call) throws Exception {
        try {
            call.run();
            fail("expected a refusal");
        } catch (SmaException expected) {
        }
    }

    /**
     * Builds a transport header holding the UTF-8 value by copying it into an IOBuffer and passing
     * the buffer's native address, offset 0 and byte length.
     */
    static MessageTransportHeaders userData(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        IOBuffer buffer = IOBuffer.create(bytes.length);
        buffer.putFrom(0, bytes, 0, bytes.length);
        return MessageTransportHeaders.create().addHeader(SolaceBindingProperties.TRANSPORT_PROPNAME_USERDATA, buffer.getNativeAddress(), 0, bytes.length);
    }

    /**
     * Indexes received headers by name; if a name repeats, the last one wins.
     */
    static Map<String, MessageTransportHeaders.Header> headers(MessageView view) {
        Map<String, MessageTransportHeaders.Header> map = new HashMap<String, MessageTransportHeaders.Header>();
        for (MessageTransportHeaders.Header h : view.getMessageTransportHeaders())
            map.put(h.getName(), h);
        return map;
    }

    /**
     * Reads one counter from the comma-separated name=value stats text, e.g. entry
     * "app[P]TOTAL_MSGS_SENT=2" yields "2".
     */
    static String stat(BusHost host, String name) {
        StringBuilder sb = new StringBuilder();
        ((SolaceMessageBusBinding) host.bus).getStats(sb);
        // Requires the name to occur at most once; when it is absent both indexes are -1 and the
        // AssertionError below reports it instead.
        assertEquals(sb.toString(), sb.indexOf(name + "="), sb.lastIndexOf(name + "="));
        for (String entry : sb.toString().split(","))
            if (entry.startsWith(name + "="))
                return entry.substring(name.length() + 1);
        throw new AssertionError(name + " not in " + sb);
    }
}
