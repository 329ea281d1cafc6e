// Stand-in broker's error (no real broker runs here): a refused operation, with Solace's subcode.
package solstub;

/**
 * A refused router operation. A subcode above 0 is an error response from the router, with
 * Solace's subcode numbering; 0 is a connection failure (router down, client closed, timeout).
 */
public final class RouterException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int CLIENT_NAME_ALREADY_IN_USE = 6;
    public static final int INVALID_TOPIC_SYNTAX = 12;
    public static final int UNKNOWN_QUEUE_NAME = 20;
    public static final int MAX_CLIENTS_FOR_QUEUE = 22;
    public static final int SPOOL_OVER_QUOTA = 30;
    public static final int ENDPOINT_ALREADY_EXISTS = 33;

    private final int _subcode;

    public RouterException(int subcode, String message) {
        super(message);
        _subcode = subcode;
    }

    /** Solace subcode of an error response, or 0 for a connection failure. */
    public int subcode() {
        return _subcode;
    }
}
