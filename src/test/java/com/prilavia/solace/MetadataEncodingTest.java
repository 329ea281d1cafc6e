/*
 * Sends messages through a binding opened with each metadata_version setting and checks what the
 * same host receives back, then checks which sends the binding rejects and with which exception
 * class. Each round opens a host with BestEffortTest.open, makes a best-effort channel, joins it
 * and starts the bus. It then sends, takes each delivery from host.messages with next, and calls
 * none before closing. The helpers filled, concat and expect set the header fields, build the
 * expected V1 payload and check a refusal.
 */
package com.prilavia.solace;

import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static com.prilavia.solace.BusHost.next;
import static com.prilavia.solace.BusHost.none;
import static com.prilavia.solace.BusHost.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * J4 send: each metadata version with each encoding it allows goes out and comes back whole; the
 * sends the binding refuses.
 */
public class MetadataEncodingTest {

    @Test
    public void everyVersionAndEncodingRoundTrips() throws Exception {
        // Each version gets its own address from BusHost.newAddress, so the three rounds never
        // share one host.
        for (int version = 1; version <= 3; version++) {
            BusHost host = BestEffortTest.open(BusHost.newAddress(), "metadata_version=" + version);
            MessageChannel news = host.channel("news", BestEffortTest.BE);
            news.join(new String[] {"k"}, 0);
            host.bus.start();
            // V1 is sent only with encoding 4, since refusesSendsItCannotEncode shows it rejects 1
            // and 6; V2 and V3 try 1, 4 and 6.
            for (int encoding : version == 1 ? new int[] {4} : new int[] {1, 4, 6}) {
                String at = "V" + version + " encoding " + encoding;
                // The label serves as payload and as assertion message, so a failure names the
                // version and encoding.
                MessageView out = filled(view("k", at, encoding));
                news.send(out, 0);
                MessageView in = next(host.messages);
                // For V1 the two bytes ahead of the label carry the message type 5 that is also
                // checked through getMessageType below.
                byte[] sent = at.getBytes(StandardCharsets.UTF_8);
                // V1 has no message type field, so it is prepended to the protobuf payload
                assertArrayEquals(at, version == 1 ? concat(new byte[] {8, 5}, sent) : sent, in.getPayload());
                assertEquals(at, encoding, in.getMessageEncodingType());
                assertEquals(at, 5, in.getMessageType());
                assertEquals(at, 9, in.getVfid());
                assertEquals(at, 11, in.getMessageSender());
                assertEquals(at, 12, in.getMessageFlow());
                assertEquals(at, 13L, in.getMessageSequenceNumber());
                // Request id 14 and requestor id req, both set by filled, come back only under V3;
                // V1 and V2 return 0 and null.
                assertEquals(at, version == 3 ? 14L : 0L, in.getRequestId());
                assertEquals(at, version == 3 ? "req" : null, in.getRequestorId());
            }
            if (version == 1) {
                // a payload that starts with the type field goes as it is, and its type is read back
                byte[] typed = {8, 7, 'x'};
                // ISO_8859_1 maps each of the three bytes to one char of the same value.
                news.send(view("k", new String(typed, StandardCharsets.ISO_8859_1), 4), 0);
                MessageView in = next(host.messages);
                assertArrayEquals(typed, in.getPayload());
                assertEquals(7, in.getMessageType());
            }
            none(host.messages);
            host.bus.close();
        }
    }

    @Test
    public void refusesSendsItCannotEncode() throws Exception {
        BusHost v1 = BestEffortTest.open(BusHost.newAddress(), "metadata_version=1");
        MessageChannel news = v1.channel("news", BestEffortTest.BE);
        news.join(null, 0);
        v1.bus.start();
        // expect compares exact classes, so a subclass of UnsupportedOperationException would fail
        // here.
        for (int encoding : new int[] {1, 6})
            expect(UnsupportedOperationException.class, news, view(null, "x", encoding));
        v1.bus.close();

        // Opened with no metadata_version, this host rejects encoding 3 and also a key one char
        // longer than MAX_SOLACE_KEY_LENGTH.
        BusHost v2 = BestEffortTest.open(BusHost.newAddress());
        news = v2.channel("news", BestEffortTest.BE);
        news.join(null, 0);
        v2.bus.start();
        expect(SmaException.class, news, view(null, "x", 3));
        char[] key = new char[SolaceProvider.MAX_SOLACE_KEY_LENGTH + 1];
        Arrays.fill(key, 'k');
        expect(SmaException.class, news, view(new String(key), "x"));
        none(v2.messages);
        v2.bus.close();

        // metadata_version=4 is rejected on the first send, on a channel that was never joined on
        // a bus that was never started.
        BusHost v4 = BestEffortTest.open(BusHost.newAddress(), "metadata_version=4");
        expect(IllegalArgumentException.class, v4.channel("news", BestEffortTest.BE), view(null, "x"));
        v4.bus.close();
    }

    /**
     * Each header field gets a distinct value (9, 11, 12, 13, 14, req), so a field that comes back
     * in the wrong place shows up.
     */
    static MessageView filled(MessageView view) {
        view.setVfid((short) 9);
        view.setMessageSender(11);
        view.setMessageFlow(12);
        view.setMessageSequenceNumber(13L);
        view.setRequestId(14L);
        view.setRequestorId("req");
        return view;
    }

    /**
     * For example, concat({8, 5}, {'a'}) copies a into a three-byte array and writes b after it,
     * giving {8, 5, 'a'}.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] ab = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, ab, a.length, b.length);
        return ab;
    }

    /**
     * fail throws AssertionError, an Error, which the Exception catch does not take, so a send
     * that succeeds still fails the test.
     */
    static void expect(Class<? extends Exception> refusal, MessageChannel channel, MessageView view) {
        try {
            channel.send(view, 0);
            fail("send of " + view + " should be refused with " + refusal.getSimpleName());
        } catch (Exception e) {
            assertEquals(view.toString(), refusal, e.getClass());
        }
    }
}
