// Stand-in for the host platform's UtlDataTypes.
package com.prilavia.util;

public final class UtlDataTypes {
    private UtlDataTypes() {
    }

    /** The names of an enum's constants, in order. */
    public static String[] getEnumNames(Class<? extends Enum<?>> c) {
        Enum<?>[] values = c.getEnumConstants();
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++)
            names[i] = values[i].name();
        return names;
    }
}
