package com.prilavia.solxf;

import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.solxf.impl.jcsmp.SolJcsmpFactory;
import com.prilavia.solxf.impl.jcsmp.SolJcsmpSession;
import com.prilavia.solxf.impl.jni.SolJniFactory;

import java.util.Properties;

/**
 * @nv.exclude
 *
 * Factory for creating management structures.
 */
public final class SolFactory {

    /**
     * Singleton instance
     */
    private final static SolFactory _instance = new SolFactory();

    /**
     * Probed once, when the singleton is built during class initialization, and never re-checked.
     */
    final private boolean isJNIAvailable;

    final Throwable jniLoadError;

    /**
     * Static, so setIsJNI changes the choice for every caller and applies to all later
     * createSession and createQueue calls. It does not check isJNIAvailable.
     */
    private static boolean isJNI = false;

    /**
     * Private constructor
     */
    private SolFactory() {
        boolean result = false;
        Throwable error = null;

        // Throwable is caught so that a failure in the JNI side never fails SolFactory's own
        // initialization. The cause is kept for assertJNIAvailable.
        try {
            SolJniFactory.onlyInstance();
            result = true;
        } catch (Throwable thrown) {
            error = thrown;
        }

        jniLoadError = error;
        isJNIAvailable = result;
    }

    /**
     * Only instance accessor
     * @return
     *      The instance
     */
   public final static SolFactory onlyInstance() {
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
        return isJNI ? SolJniFactory.onlyInstance().createSession(host, userName, props, solxfProperties)
                : SolJcsmpFactory.onlyInstance().createSession(host, userName, props, solxfProperties);
    }

    /**
     * Creates a queue.
     *
     * @param session
     * @param queueName
     *
     * @return The created queue
     */
    public final ISolQueue createQueue(ISolSession session, String queueName) {
        // The JNI path ignores session. The JCSMP path casts it, so a session from the other
        // implementation throws ClassCastException.
        return isJNI ? SolJniFactory.onlyInstance().createQueue(queueName)
                : SolJcsmpFactory.onlyInstance().createQueue((SolJcsmpSession)session, queueName);
    }

    /**
     * set JNI. true or false.
     *
     * @param isJNI
     *
     */
    public final void setIsJNI(boolean isJNI) {
        this.isJNI = isJNI;
    }

    /**
     * is JNI. true or false.
     *
     */
    public final boolean isJNI() {
        return isJNI;
    }

    /**
     * Indicates whether or not the JNI implementation is available
     * @return True if the JNI implementation is available. False otherwise.
     */
    public final boolean isJNIAvailable() {
        return isJNIAvailable;
    }

    /**
     * Asserts that the JNI implementation is available.
     *
     * @throws Throwable If the JNI implementation is not available. The throwable will describe the reason JNI is not available.
     */
    public final void assertJNIAvailable() throws Throwable {
        if (!isJNIAvailable) {
            // Prefer the original load failure so the caller sees why JNI is missing.
            if (jniLoadError != null) {
                throw jniLoadError;
            }
            throw new SmaPermanentException("JNI implementation not available");
        }
    }
}
