/*
 * Holds the configuration keys of the Solace binding as static constants; most keys, named
 * *_PROPNAME, sit next to a *_DEFAULT constant with the same prefix whose type (boolean, int or
 * String) shows what kind of value the key takes. Keys with no *_DEFAULT constant have no fallback
 * value defined here. SolaceBindingConstants extends this class, so every constant here can also
 * be reached through that subclass name.
 */
package com.prilavia.solace;

import com.prilavia.lang.XString;

/**
 * Property names and default values for the Solace binding.
 */
public class SolaceBindingProperties { 
	///////////////////////////////////////////////////////////////////////////////////////
	// JNI binding properties
	///////////////////////////////////////////////////////////////////////////////////////
	public static final String USE_JNI_BINDING_PROPNAME = "usejni";
	public static final boolean USE_JNI_BINDING_DEFAULT = false;

	public static final String PREFER_JNI_PROPNAME = "preferjni";
    public static final boolean PREFER_JNI_DEFAULT = true;
	
	public static final String SINGLE_SESSION_PROPNAME = "single_session";
	public static final boolean SINGLE_SESSION_DEFAULT = false;

	public static final String QUEUE_NAME_PROPNAME = "queue_name";
	/**
	 * Format string with two %s placeholders, so String.format must get two arguments; for
	 * example, formatting with "a" and "b" yields "X-SMA-a-b".
	 */
	public static final String QUEUE_NAME_DEFAULT = "X-SMA-%s-%s";

    public static final String USE_DEFAULT_QUEUE_NAME_PROPNAME = "use_default_queue_name";
    public static final boolean USE_DEFAULT_QUEUE_NAME_DEFAULT = true;

    /**
     * The client name, VPN name, username and password keys have no defaults here, so their values
     * come only from configuration.
     */
    public static final String CLIENT_NAME_PROPNAME = "client_name";
	public static final String VPN_NAME_PROPNAME = "vpn_name";

	public static final String VPN_USERNAME_PROPNAME = "username";
	public static final String VPN_PASSWORD_PROPNAME = "password";

	/**
	 * The key text ends in client_id, not client_name, so configuration must use that spelling.
	 */
	public static final String USE_DEFAULT_QUEUE_NAME_AS_DEFAULT_CLIENT_NAME_PROPNAME = "use_default_queue_name_as_default_client_id";
	public static final boolean USE_DEFAULT_QUEUE_NAME_AS_DEFAULT_CLIENT_NAME_DEFAULT = false;

	public static final String PROVISION_QUEUE_PROPNAME = "provision_queue";
	public static final boolean PROVISION_QUEUE_DEFAULT = true;

	public static final String QUEUE_QUOTA_PROPNAME = "queue_quota";
	public static final int QUEUE_QUOTA_DEFAULT = 2048;

	public static final String ENFORCE_MAX_BIND_COUNT_PROPNAME = "enforce_max_bind_count";
	/**
	 * An int, not a boolean, despite the name; the default is 0.
	 */
	public static final int ENFORCE_MAX_BIND_COUNT_DEFAULT = 0;

	public static final String PUB_WINDOW_SIZE_PROPNAME = "publish_window_size";
	public static final int PUB_WINDOW_SIZE_DEFAULT = 255;

    public static final String RECONNECT_RETRIES_PROPNAME = "reconnect_retry_count";
    public static final int RECONNECT_RETRIES_DEFAULT = 100;
    
    public static final String CONNECT_RETRIES_PROPNAME = "connect_retry_count";
    public static final int CONNECT_RETRIES_DEFAULT = 3;

	public static final String SESSION_OPEN_RETRY_COUNT_PROPNAME = "session_open_retry_count";
	public static final int SESSION_OPEN_RETRY_COUNT_DEFAULT = 5;

	public static final String SESSION_OPEN_RETRY_INTERVAL_PROPNAME = "session_open_retry_interval";
	public static final int SESSION_OPEN_RETRY_INTERVAL_DEFAULT = 1;

	public static final String REAPPLY_SUBSCRIPTIONS_PROPNAME = "reapply_subscriptions";
	public static final boolean REAPPLY_SUBSCRIPTIONS_DEFAULT = true;

	/**
	 * The key text is ignore_subscriptions_error, with the plural on subscriptions and singular
	 * error.
	 */
	public static final String IGNORE_SUBSCRIPTION_ERRORS_PROPNAME = "ignore_subscriptions_error";
	public static final boolean IGNORE_SUBSCRIPTION_ERRORS_DEFAULT = true;
	
	/**
	 * No default is paired with this key, nor with the two detached-sends keys below.
	 */
	public static final String TCP_NODELAY_PROPNAME = "tcp_nodelay";

	public static final String DETACHED_SENDS_PROPNAME = "detached_sends";
	public static final boolean DETACHED_SENDS_DEFAULT = false;

	public static final String DETACHED_SENDS_QUEUE_DEPTH_PROPNAME = "detached_sends_queue_depth";
	public static final int DETACHED_SENDS_QUEUE_DEPTH_DEFAULT = 1024;
	
	public static final String DETACHED_SENDS_QUEUE_WAIT_STRATEGY_PROPNAME = "detached_sends_queue_wait_strategy";

	public static final String DETACHED_SENDS_CPU_AFFINITY_MASK_PROPNAME = "detached_sends_cpu_affinity_mask";

    /**
     * Deprecated key; its default is the String "0", the same as the consumer and producer mask
     * defaults, not a number.
     */
    @Deprecated
    public static final String SENDER_CPU_AFFINITY_MASK_PROPNAME = "sender_cpu_affinity_mask";
    @Deprecated
    public static final String SENDER_CPU_AFFINITY_MASK_DEFAULT = "0";

	public static final String DETACHED_DISPATCH_PROPNAME = "detached_dispatch";
	public static final boolean DETACHED_DISPATCH_DEFAULT = false;

	public static final String DETACHED_DISPATCH_QUEUE_DEPTH_PROPNAME = "detached_dispatch_queue_depth";
	public static final int DETACHED_DISPATCH_QUEUE_DEPTH_DEFAULT = 128;

	public static final String DETACHED_DISPATCH_QUEUE_WAIT_STRATEGY_PROPNAME = "detached_dispatch_queue_wait_strategy";
	
	/**
	 * The key text is dispatcher_cpu_affinity_mask, without the detached_dispatch_ prefix the
	 * constant name suggests.
	 */
	public static final String DETACHED_DISPATCH_CPU_AFFINITY_MASK_PROPNAME = "dispatcher_cpu_affinity_mask";

    public static final String CONSUMER_CPU_AFFINITY_MASK_PROPNAME = "consumer_cpu_affinity_mask";
    public static final String CONSUMER_CPU_AFFINITY_MASK_DEFAULT = "0";

    public static final String PRODUCER_CPU_AFFINITY_MASK_PROPNAME = "producer_cpu_affinity_mask";
    public static final String PRODUCER_CPU_AFFINITY_MASK_DEFAULT = "0";

    public static final String SUBSCRIPTION_VALIDATOR_CLASSNAME_PROPNAME = "subscription_validator";

    public static final String FAIL_ON_INBOUND_MESSAGE_HANDLING_FAULT_PROPNAME = "fail_on_inbound_message_handling_fault";
    public static final boolean FAIL_ON_INBOUND_MESSAGE_HANDLING_FAULT_DEFAULT = false;
	
	public static final String ENABLE_SEMP_PROPNAME = "enable_semp";
	public static final boolean ENABLE_SEMP_DEFAULT = false;
	
	public static final String SEMP_VERSION_PROPNAME = "semp_version";
    /**
     * Kept as a String, so the slash and underscores are part of the value and are not parsed
     * here.
     */
    public static final String SEMP_VERSION_DEFAULT = "soltr/7_1_1";

    public static final String SEMP_REQUEST_TIMEOUT_PROPNAME = "semp_request_timeout";
	public static final int SEMP_REQUEST_TIMEOUT_DEFAULT = 10000;
	
	public static final String SEMP_VPN_INDEX_PROPNAME = "semp_vpn_index";
	public static final int SEMP_VPN_INDEX_DEFAULT = 0;

	public static final String ORPHAN_SUBSCRIPTION_CHECK_PROPNAME = "orphan_subscription_check";
	/**
	 * A String, not a boolean, so the setting is chosen by name; the default is the text "None".
	 */
	public static final String ORPHAN_SUBSCRIPTION_CHECK_DEFAULT = "None";
	
	public static final String ORPHAN_SUBSCRIPTION_CHECK_BATCH_SIZE_PROPNAME = "orphan_subscription_check_batch_size";
	public static final int ORPHAN_SUBSCRIPTION_CHECK_BATCH_SIZE_DEFAULT = 200;

    /**
     * This key constant lacks the _PROPNAME suffix its neighbours use, but it is the key itself,
     * paired with the _DEFAULT below.
     */
    public static final String DISCARD_SEMP_PRESTART_MESSAGES = "discard_semp_prestart_messages";
    public static final boolean DISCARD_SEMP_PRESTART_MESSAGES_DEFAULT = true;
		
    /**
     * Package-private, so these two keys are visible only within com.prilavia.solace.
     */
    final static String FAIL_ON_SEND_AFTER_PROPNAME = "fail_on_send_after";
    final static String SLEEP_BEFORE_SEMP_CHECKS_PROPNAME = "sleep_before_semp_checks";

    ///////////////////////////////////////////////////////////////////////////////////////
    // XML Payload properties
    ///////////////////////////////////////////////////////////////////////////////////////
    @Deprecated
	static final String WRITE_PAYLOAD_IN_XML_CONTENT_PROPNAME = "write_payload_in_xml_content";
	/**
	 * Package-private like its key above, while the read-side key and default below are public.
	 */
	static final boolean WRITE_PAYLOAD_IN_XML_CONTENT_DEFAULT = false;
    @Deprecated
	public static final String READ_PAYLOAD_FROM_XML_CONTENT_PROPNAME = "read_payload_from_xml_content";
	public static final boolean READ_PAYLOAD_FROM_XML_CONTENT_DEFAULT = false;

	/**
	 * The key text is treat_non_x_inbound_as_fault, with non_x spelled out rather than nonx.
	 */
	public static final String TREAT_NONX_INBOUND_MESSAGES_AS_FAULT_PROPNAME = "treat_non_x_inbound_as_fault";
	public static final boolean TREAT_NONX_INBOUND_MESSAGES_AS_FAULT_DEFAULT = true;
	
	/**
	 * Created through XString.create rather than held as a plain String, unlike the keys above.
	 */
	public static final XString TRANSPORT_PROPNAME_USERDATA = XString.create("$UserData$");
}
