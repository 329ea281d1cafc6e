// Stand-in for the host platform's SmaPermanentException: a failure that retrying cannot cure.
package com.prilavia.sma;

public class SmaPermanentException extends SmaException {
    private static final long serialVersionUID = 1L;

    public SmaPermanentException(String message) {
        super(message);
    }

    public SmaPermanentException(String message, Throwable cause) {
        super(message, cause);
    }

    public SmaPermanentException(Throwable cause) {
        super(cause);
    }
}
