package com.prilavia.solxf;

/**
 * A Solace queue, known by name, that a session can provision, subscribe and bind flows to.
 */
public interface ISolQueue {

    /**
     * Retrieves the name of the queue.
     *
     * @return The queue name.
     */
    String getName();
}
