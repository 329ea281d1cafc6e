package com.prilavia.solxf;

import com.prilavia.sma.SmaException;

/**
 * An error reported by Solace, carrying the Solace error subcode.
 */
public class ESolException extends SmaException {

    /**
     * The Solace error subcode.
     */
    private final int subcode;

    /**
     * Constructor
     *
     * @param subcode The Solace error subcode.
     * @param message A description of the error.
     */
    public ESolException(int subcode, String message) {
        super(message);
        this.subcode = subcode;
    }

    /**
     * Retrieves the Solace error subcode.
     *
     * @return The subcode.
     */
    public int errorCode() {
        return subcode;
    }
}
