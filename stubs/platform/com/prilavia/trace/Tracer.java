// Stand-in for the host platform's Tracer: a leveled logger writing one line per call to System.err.
package com.prilavia.trace;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class Tracer {
    /** Levels; a lower {@code val} is more verbose. */
    public enum Level {
        OFF(Integer.MAX_VALUE), SEVERE(1000), WARNING(900), INFO(800), CONFIG(700), FINE(500), FINER(400),
        DIAGNOSE(375), VERBOSE(350), FINEST(300), DEBUG(250), ALL(Integer.MIN_VALUE);

        public final int val;

        Level(int val) {
            this.val = val;
        }
    }

    /** Told of every level change. */
    public interface LevelChangeCallback {
        void onLevelChange(Level newLevel);
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /** True while the level lets DEBUG, FINE or VERBOSE messages through. */
    public volatile boolean debug, fine, verbose;
    private volatile Level level;
    private volatile LevelChangeCallback callback;

    public Tracer(Level level) {
        setLevel(level);
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
        debug = enabled(Level.DEBUG);
        fine = enabled(Level.FINE);
        verbose = enabled(Level.VERBOSE);
        LevelChangeCallback cb = callback;
        if (cb != null)
            cb.onLevelChange(level);
    }

    public void setLevelChangeCallback(LevelChangeCallback cb) {
        callback = cb;
    }

    /** Writes {@code <time> <LEVEL> <msg>} when {@code lvl} is enabled. */
    public void log(String msg, Level lvl) {
        if (enabled(lvl))
            System.err.println(LocalDateTime.now().format(TIME) + " " + lvl + " " + msg);
    }

    private boolean enabled(Level lvl) {
        return lvl != Level.OFF && level != Level.OFF && lvl.val >= level.val;
    }
}
