// Stand-in for JCSMP's Topic: a topic name, made by JCSMPFactory.createTopic.
package com.solacesystems.jcsmp;

public abstract class Topic implements Destination, Subscription {

    private final String _name;

    Topic(String name) {
        _name = name;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
