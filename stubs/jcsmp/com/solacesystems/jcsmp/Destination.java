// Stand-in for JCSMP's Destination: members the binding calls.
package com.solacesystems.jcsmp;

public interface Destination {

    String getName();
}
