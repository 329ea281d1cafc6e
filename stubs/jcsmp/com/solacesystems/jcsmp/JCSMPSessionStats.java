// Stand-in for JCSMP's JCSMPSessionStats: a session's counters, read from the in-process broker in solstub.
package com.solacesystems.jcsmp;

import com.solacesystems.jcsmp.statistics.StatType;

import solstub.Router;

public class JCSMPSessionStats {

    private final Router.Client _client;

    JCSMPSessionStats(Router.Client client) {
        _client = client;
    }

    public long getStat(StatType type) {
        return _client.stat(Router.Stat.values()[type.getId()]);
    }
}
