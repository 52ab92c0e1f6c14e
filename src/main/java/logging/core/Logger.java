package logging.core;

import timber.log.Timber;

/** The app's log, written through Timber. */
public final class Logger {
    private Logger() {
    }

    public static void debug(String message) {
        Timber.d(message);
    }

    public static void log(String format, Object... args) {
        Timber.d(format, args);
    }

    public static void info(String message) {
        Timber.i(message);
    }

    /** Plants the debug tree once per process. */
    public static void init() {
        if (Timber.treeCount() == 0) Timber.plant(new Timber.DebugTree());
    }
}
