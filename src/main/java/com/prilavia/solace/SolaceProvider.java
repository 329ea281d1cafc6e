package com.prilavia.solace;

import com.prilavia.config.Config;
import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.DefaultMessageChannelKeyNormalizer;
import com.prilavia.sma.impl.MessageChannelKeyNormalizer;
import com.prilavia.sma.impl.MessagingProviderBase;

import java.util.Properties;

/**
 * The {@link MessagingProvider} implementation for Solace.
 */
public class SolaceProvider extends MessagingProviderBase {

    /**
     * Read once, at class initialization; later config changes are not seen. The default is 250.
     */
    final static int MAX_SOLACE_KEY_LENGTH = Config.getValue("nv.sma.solacemaxkeylength", 250);

    /**
     * Internal normalizer
     */
    private static class SolaceKeyNormalizer extends DefaultMessageChannelKeyNormalizer {
        @Override
        public final int getMaxKeyLength() {
            return SolaceProvider.MAX_SOLACE_KEY_LENGTH;
        }

        @Override
        public final String cleanFilterLevel(final String filterLevel) {
            // A lone ">" is kept whole as a wildcard level.
            if (filterLevel.equals(">")) {
                return filterLevel;
            }
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < filterLevel.length(); j++) {
                char c = filterLevel.charAt(j);
                // Only a trailing '*' survives. A '*' elsewhere and every char that is not a
                // letter or digit become '_', so "a-b*" gives "a_b*" and "*x" gives "_x".
                if ((j + 1) == filterLevel.length() && c == '*') {
                    sb.append(c);
                } else {
                    sb.append(Character.isLetterOrDigit(c) ? c : "_");
                }
            }
            return sb.toString();
        }
    }

    /**
     * The singleton normalizer instance to be used by all bindings
     */
    final static MessageChannelKeyNormalizer KEY_NORMALIZER = new SolaceKeyNormalizer();

    /**
     * Private constructor
     * 
     * @param name  The name of the provider
     * @param props The properties to use to initialize the provider
     */
    private SolaceProvider(String name, Properties props) {
        super(null, name, props);
    }

    @Override
    public final MessageBusBinding doCreateBinding(final String userName, final MessageBusDescriptor descriptor, final IEventHandler eventHandler) throws SmaException {
        return new SolaceMessageBusBinding(userName, descriptor, eventHandler);
    }

    @Override
    public final MessageChannelKeyNormalizer createMessageChannelKeyNormalizer(MessageChannelDescriptor channelDescriptor) {
        // The same stateless instance serves every channel, whatever the descriptor.
        return KEY_NORMALIZER;
    }

    /**
     * Creates a new provider.
     *
     * @param name  The name of the provider
     * @param props The properties to use to initialize the provider
     * @return The newly created provider
     * @throws SmaException If an error occurs creating the provider.
     */
    public final static MessagingProvider create(String name, Properties props) throws SmaException {
        return new SolaceProvider(name, props);
    }
}
