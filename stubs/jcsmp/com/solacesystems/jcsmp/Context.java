// Stand-in for JCSMP's Context: members the binding calls, over the in-process broker in solstub.
package com.solacesystems.jcsmp;

/** Holds sessions; destroying it closes them. */
public interface Context {

    void destroy();
}
