package com.prilavia.solxf.impl.jcsmp;

import com.prilavia.root.RootConfig;
import com.prilavia.sma.SmaException;
import com.prilavia.solxf.ISolQueue;
import com.prilavia.solxf.ISolSession;
import com.prilavia.solxf.SolConfig;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @nv.exclude
 *
 * Factory for creating SolJCSMP specific management structures.
 */
public final class SolJcsmpFactory {

    static {
        // Set logging for jcsmp.
        Level logLevel = Level.INFO;
        // Runs once, on first use of this class. It maps the nv.sol tracer level onto
        // java.util.logging for JCSMP. VERBOSE, DIAGNOSE and FINEST all map to FINEST; ALL and
        // DEBUG map to ALL. Any other level keeps INFO.
        switch (RootConfig.ObjectConfig.createTracer(SolConfig.getConfig()).getLevel()) {
        case SEVERE:
            logLevel = Level.SEVERE;
            break;
        case WARNING:
            logLevel = Level.WARNING;
            break;
        case INFO:
            logLevel = Level.INFO;
            break;
        case CONFIG:
            logLevel = Level.CONFIG;
            break;
        case FINE:
            logLevel = Level.FINE;
            break;
        case FINER:
            logLevel = Level.FINER;
            break;
        case VERBOSE:
        case DIAGNOSE:
        case FINEST:
            logLevel = Level.FINEST;
            break;
        case ALL:
        case DEBUG:
            logLevel = Level.ALL;
            break;
        case OFF:
            logLevel = Level.OFF;
            break;
        }
        // Set on the JCSMP package logger so that loggers below it inherit the level.
        final Logger jcsmpLogger = Logger.getLogger("com.solacesystems.jcsmp");
        jcsmpLogger.setLevel(logLevel);
    }

    /**
     * Singleton instance
     */
    private final static SolJcsmpFactory _instance = new SolJcsmpFactory();

    /**
     * Private constructor
     */
    private SolJcsmpFactory() {
    }

    /**
     * Only instance accessor
     * @return
     *      The instance
     */
   public final static SolJcsmpFactory onlyInstance() {
      return _instance;
   }

   /**
    * Creates a session.
    *
    * @param host
    * @param userName
    * @param props
    * @param solxfProperties
    *
    * @return The created session
    * @throws SmaException If an error occurs creating the session.
    */
   public final ISolSession createSession(String host, String userName, Properties props,
           Properties solxfProperties)
           throws SmaException {
       return new SolJcsmpSession(host, userName, props, solxfProperties);
   }

    /**
     * Creates a queue.
     *
     * @param session
     * @param queueName
     *
     * @return The created queue
     */
    public final ISolQueue createQueue(SolJcsmpSession session, String queueName) {
        // The queue is tied to the given session.
        return new SolJcsmpQueue(session, queueName);
    }


}
