/*
 * Parses the arguments into bus properties and example settings, then opens one binding through
 * SolaceProvider with this object as its event handler. It takes the three channels from the
 * binding and reads commands from standard input, one per line, until close or end of input. The
 * fields bus, channels, address, vpnName and encoding are all set in run before the first command,
 * and every command depends on them. Every callback from the binding is printed as one line. Send
 * goes through the binding with a view built from the typed text, while publish uses a separate
 * JCSMP session.
 */
package com.prilavia.solace.example;

import com.prilavia.event.IEventHandler;
import com.prilavia.io.IIOBufferBackedEntity;
import com.prilavia.io.IOBuffer;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.event.MessageBusBindingEvent;
import com.prilavia.solace.SolaceMessageBusBinding;
import com.prilavia.solace.SolaceProvider;
import com.solacesystems.jcsmp.BytesMessage;
import com.solacesystems.jcsmp.Context;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.JCSMPStreamingPublishEventHandler;
import com.solacesystems.jcsmp.XMLMessageProducer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A minimal host: does the host platform's part for one Solace bus, driven by typed commands.
 * <p>
 * Arguments are bus properties as key=value (e.g. Address=localhost detached_dispatch=true), plus
 * bus=NAME, user=NAME and encoding=1|4|6 for the example itself. Channels: news (best effort), orders
 * (guaranteed) and all (best effort, the catch-all channel, id 32767).
 */
public final class ExampleHost implements IEventHandler {

    /**
     * Printed once at startup and again for any unknown command, unknown channel or wrong word
     * count.
     */
    private static final String USAGE = "usage: join CHANNEL [FILTER...] | leave CHANNEL | start | send CHANNEL KEY|- TEXT | publish TOPIC TEXT | stats | close";

    /**
     * Keyed by the channel name typed in commands and filled once in run. An unknown name gives a
     * null channel, so the command falls through to the usage text.
     */
    private final Map<String, MessageChannel> channels = new HashMap<String, MessageChannel>();
    private MessageBusBinding bus;
    /**
     * Both are kept only for publish, which connects on its own rather than through the binding.
     */
    private String address, vpnName;
    /**
     * Set by the encoding= argument. view() attaches a serialized buffer whenever this is not 1.
     */
    private int encoding = 1;

    public static void main(String[] args) throws Exception {
        new ExampleHost().run(args);
    }

    private void run(String[] args) throws Exception {
        String busName = "demo", userName = "app";
        Properties props = new Properties();
        // Maven hands all the arguments on as one, so they are split on spaces here.
        for (String arg : String.join(" ", args).trim().split("\\s+")) {
            int eq = arg.indexOf('=');
            // With no arguments the joined string is empty, and split yields one empty word, which
            // is skipped here.
            if (arg.isEmpty()) continue;
            // Rejects both a missing '=' (-1) and a leading '=' (0), for example "=x".
            if (eq <= 0) {
                System.out.println("ignoring argument '" + arg + "' (expected key=value)");
                continue;
            }
            // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c".
            String key = arg.substring(0, eq), value = arg.substring(eq + 1);
            // The bus, user and encoding arguments are used by the example and are not passed on;
            // every other pair goes into the bus properties.
            if (key.equals("bus")) busName = value;
            else if (key.equals("user")) userName = value;
            else if (key.equals("encoding")) encoding = Integer.parseInt(value);
            else props.setProperty(key, value);
        }
        address = props.getProperty("Address");
        // The "default" fallback is used only by publish; props itself is not changed.
        vpnName = props.getProperty("vpn_name", "default");
        bus = SolaceProvider.create("solace", new Properties()).createBinding(userName, new MessageBusDescriptor(busName, props), this);
        // The binding is opened before the channels are requested from it.
        bus.open();
        channels.put("news", bus.getMessageChannel(new MessageChannelDescriptor("news", MessageChannel.Qos.BestEffort)));
        channels.put("orders", bus.getMessageChannel(new MessageChannelDescriptor("orders", MessageChannel.Qos.Guaranteed)));
        // The catch-all channel is given its id 32767 explicitly as a short.
        channels.put("all", bus.getMessageChannel(new MessageChannelDescriptor("all", MessageChannel.Qos.BestEffort, (short) 32767)));
        System.out.println("bus '" + busName + "' open as '" + userName + "'; channels " + channels.keySet() + "; " + USAGE);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // End of input ends the loop in the same way as the close command.
        while ((line = in.readLine()) != null) {
            // The limit of 4 keeps the rest of the line in the last word: "send news k hello
            // world" gives [send, news, k, "hello world"].
            String[] words = line.trim().split("\\s+", 4);
            // A blank line trims to "" and splits into one empty word, so it is skipped.
            if (words[0].isEmpty()) continue;
            // An exception from a command is printed, and the loop goes on to the next line.
            try {
                if (!command(words)) break;
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        // A failed binding is not closed; onFail has already reported the failure.
        if (!bus.isFailed()) bus.close();
        System.out.println("closed");
    }

    /**
     * Runs one command; returns false on close.
     */
    private boolean command(String[] words) throws Exception {
        String cmd = words[0];
        // Looked up for every command from its second word. It is null when there is no second
        // word or the name is unknown.
        MessageChannel channel = words.length > 1 ? channels.get(words[1]) : null;
        if (cmd.equals("start") && words.length == 1) {
            bus.start();
            System.out.println("started");
        } else if (cmd.equals("join") && channel != null) {
            // Because of the split limit, the last word can hold several filters. Rejoining and
            // splitting again separates them: "join news a b c" gives [a, b, c]. With no filters
            // this gives null.
            String[] filters = words.length > 2 ? String.join(" ", Arrays.copyOfRange(words, 2, words.length)).split("\\s+") : null;
            channel.join(filters, 0);
            System.out.println("joined " + words[1] + (filters != null ? " " + Arrays.toString(filters) : ""));
        } else if (cmd.equals("leave") && channel != null && words.length == 2) {
            channel.leave(0);
            System.out.println("left " + words[1]);
        } else if (cmd.equals("send") && channel != null && words.length == 4) {
            // A key of "-" sends the message without a key.
            channel.send(view(words[2].equals("-") ? null : words[2], words[3]), 0);
            System.out.println("sent on " + words[1]);
        } else if (cmd.equals("publish") && words.length >= 3) {
            // The text is every word from the third on: "publish t/x hello big world" gives "hello
            // big world".
            publish(words[1], String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            System.out.println("published on " + words[1]);
        } else if (cmd.equals("stats") && words.length == 1) {
            StringBuilder sb = new StringBuilder();
            ((SolaceMessageBusBinding) bus).getStats(sb);
            // The trailing comma is dropped and each remaining comma starts a new indented line:
            // "a=1,b=2," prints "a=1" and "b=2" on two lines.
            System.out.println("stats\n  " + sb.toString().replaceAll(",$", "").replace(",", "\n  "));
        } else if (cmd.equals("close") && words.length == 1) {
            // Returning false makes run leave its loop and close the bus.
            return false;
        } else {
            System.out.println(USAGE);
        }
        return true;
    }

    /**
     * Publishes the text on the topic from a plain JCSMP session of its own, as another
     * application would: without the binding's metadata.
     */
    private void publish(String topic, String text) throws JCSMPException {
        Properties p = new Properties();
        p.setProperty("jcsmp.host", address);
        p.setProperty("jcsmp.vpn_name", vpnName);
        // The finally block destroys this context whether connect or send succeeds or throws.
        Context context = JCSMPFactory.onlyInstance().createContext(null);
        try {
            JCSMPSession session = JCSMPFactory.onlyInstance().createSession(JCSMPProperties.fromProperties(p), context);
            session.connect();
            // The handlers are empty, so the outcome of the send is not reported.
            XMLMessageProducer producer = session.getMessageProducer(new JCSMPStreamingPublishEventHandler() {
                public void handleError(String messageId, JCSMPException cause, long timestamp) { }
                public void responseReceived(String messageId) { }
            });
            BytesMessage message = producer.createBytesMessage();
            message.setData(text.getBytes(StandardCharsets.UTF_8));
            producer.send(message, JCSMPFactory.onlyInstance().createTopic(topic));
        } finally {
            context.destroy();
        }
    }

    private MessageView view(String key, String text) {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        MessageView view = new MessageView();
        view.setMessageKey(key);
        // The view carries the configured encoding type, and its message type is fixed at 1.
        view.setMessageEncodingType(encoding);
        view.setMessageType((short) 1);
        view.setPayload(bytes);
        // For an encoding other than 1, the same bytes are also copied into an IOBuffer that
        // serves as the serialized message. For encoding 1, only the payload is set.
        if (encoding != 1) {
            // The buffer is sized to exactly the payload, and its length is reported as
            // bytes.length.
            final IOBuffer buffer = IOBuffer.create(bytes.length);
            buffer.putFrom(0, bytes, 0, bytes.length);
            view.setMessage(new IIOBufferBackedEntity() {
                public IOBuffer getSerializedBuffer() { return buffer; }
                public int getSerializedBufferLength() { return bytes.length; }
            });
        }
        return view;
    }

    /** The bytes as UTF-8 text, control characters shown as \xNN. */
    private static String text(byte[] bytes) {
        // A missing payload or header value prints as "null".
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (char c : new String(bytes, StandardCharsets.UTF_8).toCharArray()) {
            // Each control character is shown as its code: "a\nb" prints as a\x0ab.
            if (Character.isISOControl(c)) sb.append(String.format("\\x%02x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public void onMessage(MessageChannel channel, MessageView view) {
        StringBuilder sb = new StringBuilder("message on ").append(channel.getName());
        // The key is shown only when the message has one.
        if (view.getMessageKey() != null) sb.append(" key=").append(view.getMessageKey());
        sb.append(" sender=").append(view.getMessageSender()).append(" flow=").append(view.getMessageFlow())
          .append(" sno=").append(view.getMessageSequenceNumber()).append(" payload=").append(text(view.getPayload()));
        MessageTransportHeaders headers = view.getMessageTransportHeaders();
        if (headers != null) {
            for (MessageTransportHeaders.Header h : headers) {
                // A header is shown by its bytes value when it has one; otherwise its long value
                // is shown.
                sb.append(" header ").append(h.getName()).append('=').append(h.getBytesValue() != null ? text(h.getBytesValue()) : String.valueOf(h.getLongValue()));
            }
        }
        System.out.println(sb);
    }

    @Override
    public void onMessageStability(MessageChannel channel, MessageView view, Exception status) {
        // A null status prints as "none".
        System.out.println("stability on " + channel.getName() + " payload=" + text(view.getPayload()) + " status=" + (status == null ? "none" : status.toString()));
    }

    @Override
    public void onEvent(MessageBusBindingEvent event) {
        // Only the event's class name is printed.
        System.out.println("event " + event.getClass().getSimpleName());
    }

    @Override
    public void onNonXMessage(MessageBusBinding binding, long messageId, String topic, byte[] message) {
        System.out.println("non-X message id=" + messageId + " topic=" + topic + " payload=" + text(message));
    }

    @Override
    public void onInboundMessageHandlingFault(MessageBusBinding binding, long messageId, String topic, byte[] serializedMetadata, byte[] serializedMessage, Exception cause) {
        // Only the cause's message is printed, not the metadata or message bytes.
        System.out.println("inbound fault id=" + messageId + " topic=" + topic + " cause=" + cause.getMessage());
    }

    @Override
    public void onFail(MessageBusBinding binding, Exception cause) {
        System.out.println("binding failed: " + cause);
    }
}
