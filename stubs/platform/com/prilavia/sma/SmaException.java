// Stand-in for the host platform's SmaException: a messaging layer failure.
package com.prilavia.sma;

public class SmaException extends Exception {
    private static final long serialVersionUID = 1L;

    public SmaException(String message) {
        super(message);
    }

    public SmaException(String message, Throwable cause) {
        super(message, cause);
    }

    public SmaException(Throwable cause) {
        super(cause);
    }
}
