// Stand-in for JCSMP's Queue: a durable queue's name, made by JCSMPFactory.createQueue.
package com.solacesystems.jcsmp;

public abstract class Queue implements Endpoint, Destination {

    private final String _name;

    Queue(String name) {
        _name = name;
    }

    @Override
    public String getName() {
        return _name;
    }
}
