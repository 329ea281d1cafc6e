// Stand-in for the host platform's UtlThrowable.
package com.prilavia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class UtlThrowable {
    private UtlThrowable() {
    }

    /** The throwable's stack trace, with causes, as text. */
    public static String prepareStackTrace(Throwable t) {
        if (t == null)
            return "null";
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
