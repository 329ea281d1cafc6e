/*
 * Wraps one JCSMP session created in its own context and builds producers, consumers and queue
 * flows on it. Each factory method passes the same session and solxf properties, wrapping
 * listeners for guaranteed delivery on flows and best-effort delivery on consumers. Queue
 * operations cast ISolQueue to SolJcsmpQueue to reach the JCSMP queue. Broker error responses are
 * mostly mapped to ESolException with their subcode and other failures to SmaException. close
 * destroys the context.
 */
package com.prilavia.solxf.impl.jcsmp;

import com.prilavia.lang.XString;
import com.prilavia.sma.SmaException;
import com.prilavia.solxf.ESolException;
import com.prilavia.solxf.ISolFlowReceiver;
import com.prilavia.solxf.ISolMessageConsumer;
import com.prilavia.solxf.ISolMessageListener;
import com.prilavia.solxf.ISolMessageProducer;
import com.prilavia.solxf.ISolPublishEventHandler;
import com.prilavia.solxf.ISolQueue;
import com.prilavia.solxf.ISolSession;
import com.solacesystems.jcsmp.Context;
import com.solacesystems.jcsmp.JCSMPErrorResponseException;
import com.solacesystems.jcsmp.JCSMPErrorResponseSubcodeEx;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.JCSMPSessionStats;
import com.solacesystems.jcsmp.JCSMPVersion;
import com.solacesystems.jcsmp.statistics.StatType;

import java.util.Enumeration;
import java.util.Properties;

public final class SolJcsmpSession implements ISolSession {

	private final JCSMPSession _session;
	private final Context _context;
	private final Properties _solxfProperties;

	/**
	 * The context is created before the try so that, if session creation fails, close can destroy
	 * it; an SmaException is rethrown unchanged and anything else is wrapped.
	 */
	SolJcsmpSession(String host, String userName, java.util.Properties props, Properties solxfProperties) throws SmaException {		
		_solxfProperties = solxfProperties;
		_context = JCSMPFactory.onlyInstance().createContext(null);
		try {
			_session = JCSMPFactory.onlyInstance().createSession(JCSMPProperties.fromProperties(props), _context);
		} catch (Exception e) {
			close();
			if (e instanceof SmaException) {
				throw (SmaException)e;
			} else {					
				throw new SmaException(e);
			}
		}
	}

	/**
	 * Package-private so classes in this package can reach the raw JCSMP session.
	 */
	final JCSMPSession getSession() {
		return _session;
	}
	
	@Override
	public final void connect() throws SmaException {
		try {
			_session.connect();
		} catch (JCSMPErrorResponseException ex) {
			throw new ESolException(ex.getSubcodeEx(), ex.getMessage());
		} catch (JCSMPException e) {
			throw new SmaException(e);
		}
	}

	@Override
	public String getRouterName() throws SmaException {
	       try {
	            // The capability value is cast to String; a failed lookup is wrapped with the
	            // JCSMP message appended.
	            return (String) _session.getCapability(com.solacesystems.jcsmp.CapabilityType.PEER_ROUTER_NAME);
	       } catch (JCSMPException e) {
	           throw new SmaException("Unabled to get peer router name: " + e, e);
	       }
	}

	@Override
	public final boolean isCapable(ISolSession.CapabilityType capability) { 
		try {
			// Only two capabilities are mapped; any other value throws IllegalArgumentException.
			// JCSMP failures are rethrown unchecked because the method declares no checked
			// exception, and each result is unboxed from Boolean.
			switch (capability) {
				case QUEUE_SUBSCRIPTIONS:
					return (Boolean) _session.getCapability(com.solacesystems.jcsmp.CapabilityType.QUEUE_SUBSCRIPTIONS);
				case ENDPOINT_MANAGEMENT:
					return (Boolean) _session.getCapability(com.solacesystems.jcsmp.CapabilityType.ENDPOINT_MANAGEMENT);
				default:
					throw new IllegalArgumentException("unknown capability '" + capability + "'");									
			}
		} catch (JCSMPException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public final void provision(ISolQueue queue, ISolSession.EndpointProperties properties) throws SmaException {
		com.solacesystems.jcsmp.EndpointProperties ep = new com.solacesystems.jcsmp.EndpointProperties();
		ep.setPermission(ISolSession.EndpointProperties.PERMISSION_CONSUME); 
		ep.setPermission(ISolSession.EndpointProperties.PERMISSION_DELETE); 
		ep.setAccessType(properties.getAccessType());
		ep.setQuota(properties.getQuota());
		ep.setRespectsMsgTTL(properties.getRespectsMsgTTL());
		try {
			// FLAG_IGNORE_ALREADY_EXISTS together with the subcode check below makes provisioning
			// idempotent, so an existing queue is not an error. Other error responses become a
			// plain SmaException rather than ESolException.
			_session.provision(((SolJcsmpQueue)queue).getQueue(), ep, JCSMPSession.FLAG_IGNORE_ALREADY_EXISTS);
		} catch (JCSMPErrorResponseException e) {
			if(e.getSubcodeEx() != JCSMPErrorResponseSubcodeEx.ENDPOINT_ALREADY_EXISTS) {
				throw new SmaException(e);				
			}
		} catch (Exception e) {
			throw new SmaException(e);
		}
	}
	
	@Override
	public final ISolFlowReceiver createFlow(ISolQueue queue, ISolMessageListener listener, Properties props) throws SmaException {
		// The listener is wrapped for guaranteed delivery here, whereas createMessageConsumer
		// wraps it for best-effort delivery.
		return new SolJcsmpFlowReceiver(_session, queue, new SolJcsmpGuaranteedMessageListener(_session, listener, _solxfProperties), props);		
	}
	
	@Override
	public final ISolMessageProducer createMessageProducer(ISolPublishEventHandler handler) throws SmaException {
		return new SolJcsmpMessageProducer(_session, handler, _solxfProperties);
	}
  
	@Override
	public final ISolMessageConsumer createMessageConsumer(ISolMessageListener listener) throws SmaException {
		return new SolJcsmpMessageConsumer(_session, new SolJcsmpBestEffortMessageListener(_session, listener, _solxfProperties));
	}

	@Override
	public final void addSubscription(XString topic) throws SmaException {
		try {
			// A session-level topic subscription, added with the library's default flags.
			_session.addSubscription(JCSMPFactory.onlyInstance().createTopic(topic.getValue()));
		} catch (JCSMPErrorResponseException ex) {
			throw new ESolException(ex.getSubcodeEx(), ex.getMessage());
		} catch (JCSMPException e) {
			throw new SmaException(e);
		}
	}
	
	@Override
	public final void addSubscription(ISolQueue queue, XString topic) throws SmaException {
		try {
			// WAIT_FOR_CONFIRM blocks until the broker confirms the queue subscription, so a
			// failure surfaces here rather than later.
			_session.addSubscription(((SolJcsmpQueue)queue).getQueue(), JCSMPFactory.onlyInstance().createTopic(topic.getValue()), JCSMPSession.WAIT_FOR_CONFIRM);
		} catch (JCSMPErrorResponseException ex) {
			throw new ESolException(ex.getSubcodeEx(), ex.getMessage());
		} catch (JCSMPException e) {
			throw new SmaException(e);
		}
	}
	
	@Override
	public final void removeSubscription(XString topic) throws SmaException {
		try {
			_session.removeSubscription(JCSMPFactory.onlyInstance().createTopic(topic.getValue()));
		} catch (JCSMPErrorResponseException ex) {
			throw new ESolException(ex.getSubcodeEx(), ex.getMessage());
		} catch (JCSMPException e) {
			throw new SmaException(e);
		}
	}
	
	@Override
	public final void removeSubscription(ISolQueue queue, XString topic) throws SmaException {
		try {
			// Also waits for confirmation, matching the queue form of addSubscription.
			_session.removeSubscription(((SolJcsmpQueue)queue).getQueue(), JCSMPFactory.onlyInstance().createTopic(topic.getValue()), JCSMPSession.WAIT_FOR_CONFIRM);
		} catch (JCSMPErrorResponseException ex) {
			throw new ESolException(ex.getSubcodeEx(), ex.getMessage());
		} catch (JCSMPException e) {
			throw new SmaException(e);
		}
	}
	
	@Override
	public final void close() {
		if (_context != null) {
			// Destroying the context tears down the session created in it, which also ends
			// producers and flows built on that session.
			_context.destroy();
		}
	}

	@Override
	public final void getStats(String userName, boolean isProducer, StringBuilder builder) {
		// Appends one entry per StatType in the form user[P|C]label=value, each followed by a
		// comma, including the last.
		final JCSMPSessionStats s = _session.getSessionStats();
		final Enumeration<StatType> elements = StatType.elements();
		for (;elements.hasMoreElements();) {
			final StatType t = elements.nextElement();
			builder.append(userName);
			builder.append("[");
			builder.append(isProducer ? "P" : "C");							
			builder.append("]");
			builder.append(t.getLabel());
			builder.append("=");
			builder.append(s.getStat(t));
			builder.append(",");
		}
	}

	@Override
	public final String getVersion() {
		// Reports the version of the JCSMP library in use, not the version of this wrapper.
		return new JCSMPVersion().getSwVersion();
	}

}
