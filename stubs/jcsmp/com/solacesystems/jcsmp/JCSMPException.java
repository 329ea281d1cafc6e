// Stand-in for JCSMP's JCSMPException.
package com.solacesystems.jcsmp;

public class JCSMPException extends Exception {

    private static final long serialVersionUID = 1L;

    public JCSMPException(String message) {
        super(message);
    }

    public JCSMPException(String message, Throwable cause) {
        super(message, cause);
    }
}
