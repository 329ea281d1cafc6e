// Stand-in for JCSMP's JCSMPVersion: reports the stand-in's own version.
package com.solacesystems.jcsmp;

public class JCSMPVersion {

    public JCSMPVersion() {
    }

    public String getSwVersion() {
        return "solstub-1.0";
    }
}
