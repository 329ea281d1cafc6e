/*
 * Drives a started binding against the Router for a new address, taking the broker down and back
 * up with setDown and reading the binding's events, failures and messages from BusHost's queues.
 * The first test expects one reconnecting event, nothing more while the broker is down, then a
 * reconnected event, both sessions back on the broker and a send that still reaches the joined
 * key. The second test caps retries at two. It expects the binding to fail while the broker is
 * down and to make no reconnect once the broker returns.
 */
package com.prilavia.solace;

import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.event.MessageBusBindingReconnectedEvent;
import com.prilavia.sma.event.MessageBusBindingReconnectingEvent;

import org.junit.Test;

import solstub.Router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J9: connection loss, reconnect within reconnect_retry_count, failure past it.
 */
public class ConnectionTest {

    @Test
    public void reconnectsWithItsSubscriptionsWhenTheBrokerComesBack() throws Exception {
        String address = BusHost.newAddress();
        // The 20 ms retry wait keeps each reconnect attempt short, so the events come well inside
        // the waits of BusHost.next.
        BusHost host = FaultsTest.started(address, "jcsmp.CLIENT_CHANNEL_PROPERTIES.reconnectRetryWaitInMillis=20");
        MessageChannel news = host.channel("news", MessageChannel.Qos.BestEffort);
        news.join(new String[] {"k1"}, 0);
        Router router = Router.get(address, "default");
        router.setDown(true);
        // the receive session's consumer tells of its reconnect (the send session has none)
        assertEquals(MessageBusBindingReconnectingEvent.class, BusHost.next(host.events).getClass());
        BusHost.none(host.events);
        router.setDown(false);
        assertEquals(MessageBusBindingReconnectedEvent.class, BusHost.next(host.events).getClass());
        // Two client names means both sessions are connected again, so the send below does not
        // race the reconnect.
        FaultsTest.await(() -> router.clientNames().size() == 2);
        news.send(BusHost.view("k1", "again"), 0);
        assertEquals("again", BusHost.text(BusHost.next(host.messages)));
        assertFalse(host.bus.isFailed());
        host.bus.close();
    }

    @Test
    public void failsTheBindingWhenTheBrokerStaysDown() throws Exception {
        String address = BusHost.newAddress();
        BusHost host = FaultsTest.started(address, "reconnect_retry_count=2", "jcsmp.CLIENT_CHANNEL_PROPERTIES.reconnectRetryWaitInMillis=20");
        host.channel("news", MessageChannel.Qos.BestEffort).join(new String[] {"k1"}, 0);
        Router router = Router.get(address, "default");
        router.setDown(true);
        assertEquals(MessageBusBindingReconnectingEvent.class, BusHost.next(host.events).getClass());
        BusHost.next(host.failures);
        assertTrue(host.bus.isFailed());
        router.setDown(false);
        BusHost.none(host.events);
        // No client is left on the broker, because the failed binding made no further attempt
        // after setDown(false).
        assertTrue(router.clientNames().isEmpty());
    }
}
