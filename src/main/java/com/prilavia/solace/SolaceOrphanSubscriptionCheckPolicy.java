package com.prilavia.solace;

/**
 * What a consumer session does, when it starts, about subscriptions found on its queue on the
 * appliance that the binding does not manage (orphans).
 */
public enum SolaceOrphanSubscriptionCheckPolicy {
    /** No check: the queue's subscriptions are not fetched. */
    None,

    /** Orphans are logged. */
    Ignore,

    /** Orphans are logged as an exception, and the session starts. */
    LogExceptionAndContinue,

    /** Orphans fail the start of the session. */
    NoOrphan,

    /** Orphans are removed from the queue. */
    Unsubscribe
}
