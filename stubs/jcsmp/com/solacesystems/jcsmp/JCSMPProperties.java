// Stand-in for JCSMP's JCSMPProperties: members the binding calls, read by the stand-in session.
package com.solacesystems.jcsmp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Session properties. Keys are matched case-insensitively; the stand-in session reads host,
 * vpn_name, client_name, message_ack_mode, reapply_subscriptions,
 * ignore_duplicate_subscription_error, ignore_subscription_not_found_error and
 * client_channel_properties.{connectRetries, reconnectRetries, reconnectRetryWaitInMillis}.
 */
public class JCSMPProperties {

    public static final String MESSAGE_ACK_MODE = "message_ack_mode";
    public static final String SUPPORTED_MESSAGE_ACK_CLIENT = "client_ack";

    private final Map<String, String> _values = new HashMap<>();

    private JCSMPProperties() {
    }

    /** Takes every key starting with "jcsmp." (in any case), without that prefix. */
    public static JCSMPProperties fromProperties(Properties properties) {
        JCSMPProperties p = new JCSMPProperties();
        for (String key : properties.stringPropertyNames()) {
            if (key.regionMatches(true, 0, "jcsmp.", 0, 6)) {
                p._values.put(key.substring(6).toLowerCase(Locale.ROOT), properties.getProperty(key));
            }
        }
        return p;
    }

    final String get(String key) {
        String v = _values.get(key.toLowerCase(Locale.ROOT));
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    final int getInt(String key, int defaultValue) throws InvalidPropertiesException {
        String v = get(key);
        try {
            return v == null ? defaultValue : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new InvalidPropertiesException("Property '" + key + "' is not a number: '" + v + "'");
        }
    }

    final boolean getBoolean(String key, boolean defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : v.equalsIgnoreCase("true") || v.equals("1");
    }
}
