package com.prilavia.solxf;

import java.util.Set;

/**
 * The connection details of a binding and the guaranteed subscriptions of its queue, as handed
 * to an {@link ISolValidator}.
 */
public interface ISolContext {

    /**
     * @return The address of the appliance.
     */
    String getAddress();

    /**
     * @return The message VPN name, or null if none was given.
     */
    String getVpnName();

    /**
     * @return The user name the binding connects with.
     */
    String getUserName();

    /**
     * @return The password the binding connects with.
     */
    String getPassword();

    /**
     * @return The name of the binding's queue, or null if it has none.
     */
    String getQueueName();

    /**
     * Sets the guaranteed subscriptions managed by the binding.
     */
    void setGuaranteedSubscription(Set<String> subscriptions);

    /**
     * @return The guaranteed subscriptions managed by the binding.
     */
    Set<String> getGuaranteedSubscription();

    /**
     * Sets whether the queue's subscriptions were fetched from the appliance.
     */
    void setGuaranteedSubscriptionsQueriedFromAppliance(boolean queried);

    /**
     * @return true if the queue's subscriptions were fetched from the appliance.
     */
    boolean isGuaranteedSubscriptionsQueriedFromAppliance();

    /**
     * Sets the queue's subscriptions as fetched from the appliance, null if not fetched.
     */
    void setGuaranteedSubscriptionsOnAppliance(Set<String> subscriptions);

    /**
     * @return The queue's subscriptions as fetched from the appliance, or null if not fetched.
     */
    Set<String> getGuaranteedSubscriptionsOnAppliance();
}
