// Stand-in for JCSMP's SDTMap: members the binding calls.
package com.solacesystems.jcsmp;

public interface SDTMap {

    /** The bytes under the key, or null when absent. */
    byte[] getBytes(String key) throws SDTException;

    void putBytes(String key, byte[] value, int offset, int length) throws SDTException;
}
