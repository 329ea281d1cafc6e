// Stand-in for the host platform's MessageChannelKeyNormalizer: makes keys and filters fit a bus.
package com.prilavia.sma.impl;

public interface MessageChannelKeyNormalizer {
    int getMaxKeyLength();

    /** One '/'-separated level of a key or filter, made fit for the bus. */
    String cleanFilterLevel(String filterLevel);

    /** The key or filter with each level cleaned. */
    String normalize(String keyOrFilter);
}
