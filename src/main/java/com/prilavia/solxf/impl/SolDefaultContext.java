package com.prilavia.solxf.impl;

import com.prilavia.solxf.ISolContext;

import java.util.Set;

/**
 * Default context: the connection details given at construction and the subscriptions last set
 * by a starting session. One instance is shared by a binding's sessions.
 */
public final class SolDefaultContext implements ISolContext {

    private final String address;
    private final String vpnName;
    private final String userName;
    private final String password;
    private final String queueName;

    private volatile Set<String> guaranteedSubscription;
    private volatile boolean guaranteedSubscriptionsQueriedFromAppliance;
    private volatile Set<String> guaranteedSubscriptionsOnAppliance;

    /**
     * Constructor
     *
     * @param address The address of the appliance.
     * @param vpnName The message VPN name.
     * @param userName The user name.
     * @param password The password.
     * @param queueName The queue name, or null if the binding has no queue.
     */
    public SolDefaultContext(String address, String vpnName, String userName, String password, String queueName) {
        this.address = address;
        this.vpnName = vpnName;
        this.userName = userName;
        this.password = password;
        this.queueName = queueName;
    }

    @Override
    public final String getAddress() {
        return address;
    }

    @Override
    public final String getVpnName() {
        return vpnName;
    }

    @Override
    public final String getUserName() {
        return userName;
    }

    @Override
    public final String getPassword() {
        return password;
    }

    @Override
    public final String getQueueName() {
        return queueName;
    }

    @Override
    public final void setGuaranteedSubscription(Set<String> subscriptions) {
        guaranteedSubscription = subscriptions;
    }

    @Override
    public final Set<String> getGuaranteedSubscription() {
        return guaranteedSubscription;
    }

    @Override
    public final void setGuaranteedSubscriptionsQueriedFromAppliance(boolean queried) {
        guaranteedSubscriptionsQueriedFromAppliance = queried;
    }

    @Override
    public final boolean isGuaranteedSubscriptionsQueriedFromAppliance() {
        return guaranteedSubscriptionsQueriedFromAppliance;
    }

    @Override
    public final void setGuaranteedSubscriptionsOnAppliance(Set<String> subscriptions) {
        guaranteedSubscriptionsOnAppliance = subscriptions;
    }

    @Override
    public final Set<String> getGuaranteedSubscriptionsOnAppliance() {
        return guaranteedSubscriptionsOnAppliance;
    }
}
