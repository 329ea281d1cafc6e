// Stand-in for JCSMP's JCSMPErrorResponseSubcodeEx: the router error subcodes the binding names.
package com.solacesystems.jcsmp;

public final class JCSMPErrorResponseSubcodeEx {

    /** provision of an endpoint that is already there. */
    public static final int ENDPOINT_ALREADY_EXISTS = 33;

    private JCSMPErrorResponseSubcodeEx() {
    }
}
