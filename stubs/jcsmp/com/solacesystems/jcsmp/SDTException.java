// Stand-in for JCSMP's SDTException.
package com.solacesystems.jcsmp;

public class SDTException extends JCSMPException {

    private static final long serialVersionUID = 1L;

    public SDTException(String message) {
        super(message);
    }
}
