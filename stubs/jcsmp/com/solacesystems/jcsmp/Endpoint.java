// Stand-in for JCSMP's Endpoint: members the binding calls.
package com.solacesystems.jcsmp;

public interface Endpoint {

    String getName();
}
