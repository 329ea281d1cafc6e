// Stand-in for JCSMP's JCSMPErrorResponseSubcodeEx: the router error subcodes the binding names.
package com.solacesystems.jcsmp;

import solstub.RouterException;

public final class JCSMPErrorResponseSubcodeEx {

    /** provision of an endpoint that is already there: the subcode the stand-in router refuses with. */
    public static final int ENDPOINT_ALREADY_EXISTS = RouterException.ENDPOINT_ALREADY_EXISTS;

    private JCSMPErrorResponseSubcodeEx() {
    }
}
