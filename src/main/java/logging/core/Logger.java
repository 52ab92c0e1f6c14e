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
}
