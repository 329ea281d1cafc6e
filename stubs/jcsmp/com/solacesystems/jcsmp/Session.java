// Stand-in for JCSMP's Session: members the binding calls, over the in-process broker in solstub.
package com.solacesystems.jcsmp;

public interface Session {

    /** Counters of this session's traffic. */
    JCSMPSessionStats getSessionStats();
}
