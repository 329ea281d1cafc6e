// Stand-in for JCSMP's InvalidPropertiesException.
package com.solacesystems.jcsmp;

public class InvalidPropertiesException extends JCSMPException {

    private static final long serialVersionUID = 1L;

    public InvalidPropertiesException(String message) {
        super(message);
    }
}
