// Stand-in for JCSMP's XMLMessageConsumer: the session's consumer of direct messages.
package com.solacesystems.jcsmp;

public interface XMLMessageConsumer extends Consumer {
}
