// Stand-in for the host platform's DefaultMessageChannelKeyNormalizer: no length limit, levels kept
// as they are; providers override what their bus needs.
package com.prilavia.sma.impl;

public class DefaultMessageChannelKeyNormalizer implements MessageChannelKeyNormalizer {
    @Override
    public int getMaxKeyLength() {
        return Integer.MAX_VALUE;
    }

    @Override
    public String cleanFilterLevel(String filterLevel) {
        return filterLevel;
    }

    /** Splits on '/', cleans each level, joins with '/'. */
    @Override
    public String normalize(String keyOrFilter) {
        if (keyOrFilter == null)
            return null;
        String[] levels = keyOrFilter.split("/", -1);
        for (int i = 0; i < levels.length; i++)
            levels[i] = cleanFilterLevel(levels[i]);
        return String.join("/", levels);
    }
}
