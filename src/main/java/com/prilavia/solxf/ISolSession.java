package com.prilavia.solxf;

import com.prilavia.lang.XString;
import com.prilavia.sma.SmaException;

import java.util.Properties;

/**
 * Interface to SolJCSMP
 * 
 */
public interface ISolSession {
    /**
     * The various SolXF specific capabilities required from session
     */
    public enum CapabilityType {
        /** Used to checked whether or not Solace version supports endpoint management */
        ENDPOINT_MANAGEMENT, 
        
        /** Used to checked whether or not Solace version supports adding subscriptions to endpoints */
        QUEUE_SUBSCRIPTIONS
    }

    /**
     * Class containing a subset of Solace endpoint properties that Solxf uses.
     */
    public class EndpointProperties {
        /**
         * Access-type values passed to setAccessType; nonexclusive is the default.
         */
        public static int ACCESSTYPE_NONEXCLUSIVE = 0;
        public static int ACCESSTYPE_EXCLUSIVE = 1;

        /**
         * Each permission value occupies a distinct bit; PERMISSION_NONE is the default.
         */
        public static int PERMISSION_NONE = 0;
        public static int PERMISSION_CONSUME = 1;
        public static int PERMISSION_DELETE = 2;
        public static int PERMISSION_READ_ONLY = 4;
        public static int PERMISSION_MODIFY_TOPIC = 8;

        private int _permission = PERMISSION_NONE;
        private int _accessType = ACCESSTYPE_NONEXCLUSIVE;
        /**
         * Stays -1 unless setQuota is called.
         */
        private int _quota = -1;
        boolean _respectsMsgTTL = false;

        /**
         * The setters take boxed arguments and unbox them, so passing null throws
         * NullPointerException and leaves the field unchanged.
         */
        public void setPermission(Integer permission) {
            _permission = permission.intValue();
        }

        public int getPermission() {
            return _permission;
        }

        public void setAccessType(Integer accessType) {
            _accessType = accessType.intValue();
        }

        public int getAccessType() {
            return _accessType;
        }

        public void setQuota(Integer quota) {
            _quota = quota.intValue();
        }

        public int getQuota() {
            return _quota;
        }

        /**
         * Defaults to false until set.
         */
        public void setRespectsMsgTTL(Boolean respectsTTL) {
            _respectsMsgTTL = respectsTTL.booleanValue();
        }

        public boolean getRespectsMsgTTL() {
            return _respectsMsgTTL;
        }
    }

    /**
     * connect to the session.
     *
     * @throws SmaException
     */
    void connect() throws SmaException;

    /**
     * Retrieves the name of the appliance running on the endpoint to which is connected.
     * 
     * @return The appliance name.
     * @throws SmaException If an error occurred getting the appliance name.
     */
    public String getRouterName() throws SmaException;

    /**
     * Returns true if session has the requested capability.
     */
    public boolean isCapable(CapabilityType capability);

    /**
     * Provision an endpoint
     */
    public void provision(final ISolQueue queue, EndpointProperties endpointProperties) throws SmaException;

    /**
     * Creates a flow to receive messages on a given queue.
     *
     * @param queue
     * @param listener The listener to invoke on message received.
     * @param props general properties of the underlying solace session flow.
     *
     * @return The queue flow created.
     *
     * @throws SmaException If an error occurs subscribing.
     */
    ISolFlowReceiver createFlow(final ISolQueue queue, final ISolMessageListener listener, Properties props) throws SmaException;

    /**
     * Creates a message producer for publishing messages.
     *
     * @return The created producer.
     *
     * @throws SmaException If an error occurs creating the producer.
     */
    ISolMessageProducer createMessageProducer(final ISolPublishEventHandler eventHandler) throws SmaException;

    /**
     * Creates a message consumer.
     * @param listener The listener to invoke on message receipts.
     *
     * @return The created consumer.
     *
     * @throws SmaException If an error occurs creating the consumer.
     */
    ISolMessageConsumer createMessageConsumer(final ISolMessageListener listener) throws SmaException;

    /**
     * @param xTopic The topic to subscribe to.
     * @throws SmaException
     */
    void addSubscription(XString xTopic) throws SmaException;

    /**
     * @param xTopic The topic to subscribe to.
     * @throws SmaException
     */
    void addSubscription(ISolQueue queue, XString xTopic) throws SmaException;

    /**
     * @param xTopic The topic to unsubscribe from.
     * @throws SmaException
     */
    void removeSubscription(XString xTopic) throws SmaException;

    /**
     * @param xTopic The topic to unsubscribe from.
     * @throws SmaException
     */
    void removeSubscription(ISolQueue queue, XString xTopic) throws SmaException;

    /**
     * Appends the current session statistics to the builder, each entry headed by the user name
     * and P or C.
     */
    void getStats(String userName, boolean isProducer, StringBuilder builder);

    /**
     * closes the ISolSession
     */
    void close();

    /**
     * Retrieves the Solace version as a string.
     *
     * @return The version.
     */
    public String getVersion();
}
