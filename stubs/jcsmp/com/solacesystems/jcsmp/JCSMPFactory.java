// Stand-in for JCSMP's JCSMPFactory: members the binding calls, over the in-process broker in solstub.
package com.solacesystems.jcsmp;

import java.util.ArrayList;
import java.util.List;

public class JCSMPFactory {

    private static final JCSMPFactory INSTANCE = new JCSMPFactory();

    private JCSMPFactory() {
    }

    public static JCSMPFactory onlyInstance() {
        return INSTANCE;
    }

    public Context createContext(ContextProperties properties) {
        return new StubContext();
    }

    /** A session to the router named by the properties' host and vpn_name; fails without a host. */
    public JCSMPSession createSession(JCSMPProperties properties, Context context) throws InvalidPropertiesException {
        StubSession session = new StubSession(properties);
        if (context instanceof StubContext) {
            ((StubContext) context).add(session);
        }
        return session;
    }

    public Topic createTopic(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Topic name is null");
        }
        return new Topic(name) { };
    }

    public Queue createQueue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Queue name is null");
        }
        return new Queue(name) { };
    }

    /** Closes its sessions when destroyed. */
    private static final class StubContext implements Context {
        private final List<StubSession> _sessions = new ArrayList<>();

        synchronized void add(StubSession session) {
            _sessions.add(session);
        }

        @Override
        public void destroy() {
            List<StubSession> sessions;
            synchronized (this) {
                sessions = new ArrayList<>(_sessions);
                _sessions.clear();
            }
            for (StubSession s : sessions) {
                s.close();
            }
        }
    }
}
