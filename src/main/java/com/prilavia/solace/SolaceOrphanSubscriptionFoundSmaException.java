package com.prilavia.solace;

import com.prilavia.sma.SmaException;

/**
 * Thrown when a queue holds subscriptions that the binding does not manage.
 */
public class SolaceOrphanSubscriptionFoundSmaException extends SmaException {

    /**
     * Constructor
     *
     * @param message A description of the orphan subscriptions found.
     */
    public SolaceOrphanSubscriptionFoundSmaException(String message) {
        super(message);
    }
}
