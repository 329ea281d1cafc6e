// Stand-in for the host platform's MessagingProviderBase: creates a provider's bindings and hands
// each its provider, whose key normalizer the binding's channels then use.
package com.prilavia.sma.impl;

import com.prilavia.event.IEventHandler;
import com.prilavia.root.RootConfig;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaObject;

import java.util.Properties;

public abstract class MessagingProviderBase extends SmaObject implements MessagingProvider {
    /** The stand-in keeps neither the provider's {@code name} nor its settings ({@code props}). */
    protected MessagingProviderBase(RootConfig.ObjectConfig config, String name, Properties props) {
        super(config);
    }

    @Override
    public final MessageBusBinding createBinding(String userName, MessageBusDescriptor descriptor, IEventHandler handler) throws SmaException {
        MessageBusBinding binding = doCreateBinding(userName, descriptor, handler);
        if (binding instanceof MessageBusBindingBase)
            ((MessageBusBindingBase) binding).setProvider(this);
        return binding;
    }

    @Override
    public final MessageChannelKeyNormalizer getMessageChannelKeyNormalizer(MessageChannelDescriptor descriptor) {
        return createMessageChannelKeyNormalizer(descriptor);
    }

    protected abstract MessageBusBinding doCreateBinding(String userName, MessageBusDescriptor descriptor, IEventHandler handler) throws SmaException;

    protected abstract MessageChannelKeyNormalizer createMessageChannelKeyNormalizer(MessageChannelDescriptor descriptor);
}
