// Stand-in for the host platform's MessageBusDescriptor: a bus's name and its provider settings.
package com.prilavia.sma;

import java.util.Properties;

public final class MessageBusDescriptor {
    private final String name;
    private final Properties providerConfig;

    public MessageBusDescriptor(String name, Properties providerConfig) {
        this.name = name;
        this.providerConfig = providerConfig != null ? providerConfig : new Properties();
    }

    public String getName() {
        return name;
    }

    /** The bus's settings, as given (not copied). */
    public Properties getProviderConfig() {
        return providerConfig;
    }

    @Override
    public String toString() {
        return "MessageBusDescriptor[" + name + "]";
    }
}
