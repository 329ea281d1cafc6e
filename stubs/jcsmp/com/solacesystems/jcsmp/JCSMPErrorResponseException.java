// Stand-in for JCSMP's JCSMPErrorResponseException: an error response from the router, with its subcode.
package com.solacesystems.jcsmp;

public class JCSMPErrorResponseException extends JCSMPException {

    private static final long serialVersionUID = 1L;

    private final int _subcode;

    JCSMPErrorResponseException(int subcode, String message) {
        super(message + " (subcode " + subcode + ")");
        _subcode = subcode;
    }

    /** The router's error subcode (e.g. 33 endpoint already exists, 30 spool over quota). */
    public int getSubcodeEx() {
        return _subcode;
    }
}
