/*
 * Loads the native messaging library when the class initializes, keeps its log level in step with
 * a Java tracer, and hands out native-backed sessions and queues through one shared instance. The
 * static block registers a level-change callback, converts the current tracer level to a native
 * level name, initializes NativeKernel, loads "nvsoljni" and passes that level name to the native
 * initialize. Later level changes reach the native side through updateLogLevel. The package-level
 * helpers turn native log category and level ids into text and tracer levels, which
 * SolJniListener.onLog uses for native log lines.
 */
package com.prilavia.solxf.impl.jni;

import com.prilavia.NativeKernel;
import com.prilavia.root.RootConfig;
import com.prilavia.sma.SmaException;
import com.prilavia.solxf.ISolQueue;
import com.prilavia.solxf.ISolSession;
import com.prilavia.solxf.SolConfig;
import com.prilavia.trace.Tracer;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.trace.Tracer.LevelChangeCallback;

import java.util.Properties;

public final class SolJniFactory {
	/**
	 * Forwards each tracer level change, converted to a native level name, to updateLogLevel so
	 * the native threshold follows the tracer after start-up.
	 */
	private final static class TraceLevelChangeListener implements LevelChangeCallback {
		@Override
		public final void onLevelChange(Level newLevel) {
			updateLogLevel(xTraceLevelToCcsmpLogLevel(newLevel));
		}
	}

	private static final Tracer _ccsmpTracer = RootConfig.ObjectConfig.createTracer(SolConfig.getConfig());
	static {
		_ccsmpTracer.setLevelChangeCallback(new TraceLevelChangeListener());
		// The starting level is read once here; any later change arrives only through the
		// callback.
		String ccsmpLogLevel = xTraceLevelToCcsmpLogLevel(_ccsmpTracer.getLevel());
		try {
			// Native methods of this class are bound only after System.loadLibrary succeeds, so
			// the library must be loaded before initialize is called.
			NativeKernel.initialize();
			System.loadLibrary("nvsoljni");
			initialize(ccsmpLogLevel);
		} catch (Throwable t) {
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new RuntimeException(t);
		}
	}

	private static final native void initialize(String ccsmpLogLevel);

	private static final native void updateLogLevel(String ccsmpLogLevel);

	/**
	 * Collapses tracer levels onto five native names. For example, FINER gives "info" and OFF
	 * gives "error"; an unlisted enum value raises InternalError.
	 */
	private static final String xTraceLevelToCcsmpLogLevel(Level traceLevel) {
		switch (traceLevel) {
		case OFF:
		case SEVERE:
			return "error";
		case WARNING:
			return "warn";
		case INFO:
		case CONFIG:
			return "notice";
		case FINE:
		case DIAGNOSE:
		case FINER:
		case VERBOSE:
			return "info";
		case FINEST:
		case DEBUG:
		case ALL:
			return "debug";
		default:
			throw new InternalError("unknown X trace level '" + traceLevel + "'");
		}
	}

	final static String toCcsmpTraceCategoryStr(int ccsmpTraceCategoryId) {
		switch (ccsmpTraceCategoryId) {
		case 0:
			return "UNK";
		case 1:
			return "SDK";
		case 2:
			return "APP";
		default:
			return "UNK";
		}
	}

	final static String toCcsmpTraceLevelStr(int ccsmpTraceLevelId) {
		switch (ccsmpTraceLevelId) {
		case 0:
			return "UNKNOWN";
		case 2:
			return "CRITICAL";
		case 3:
			return "ERROR";
		case 4:
			return "WARNING";
		case 5:
			return "NOTICE";
		case 6:
			return "INFO";
		case 7:
			return "DEBUG";
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Ids 1 to 3 and any unlisted id give SEVERE, so a native line whose level is not recognised
	 * is still logged at the highest severity.
	 */
	final static Level ccsmpToXTraceLevel(int ccsmpLevelId) {
		switch (ccsmpLevelId) {
		case 1:
			return Level.SEVERE;
		case 2:
		case 3:
			return Level.SEVERE;
		case 4:
			return Level.WARNING;
		case 5:
			return Level.INFO;
		case 6:
			return Level.FINE;
		case 7:
			return Level.FINEST;
		default:
			return Level.SEVERE;
		}
	}

	final static Tracer ccsmpTracer() {
		return _ccsmpTracer;
	}

	/**
	 * Static initializers run in source order, so this instance is created after the static block
	 * above has loaded the library.
	 */
	private static final SolJniFactory _instance = new SolJniFactory();

	/** Get the only instance of this factory */
	public static final SolJniFactory onlyInstance() {
		return _instance;
	}

	/** Prevent instantiation of this class */
	private SolJniFactory() {
	}

	/** Create a SolSession */
	public final ISolSession createSession(String host, String userName, Properties props, Properties solxfProperties) throws SmaException {
		return new SolJniSession(host, userName, props, solxfProperties);
	}

	/** Create a SolQueue */
	public final ISolQueue createQueue(String queueName) {
		return new SolJniQueue(queueName);
	}
}
