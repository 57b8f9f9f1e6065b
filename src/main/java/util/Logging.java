package util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Debug logging for the simulators. */
public class Logging {

    private static final Logger LOGGER = Logger.getLogger("util");

    /** Logs a message, formatted as by {@link String#format}, at a debug level. */
    public static void log(String format, Object... args) {
        // The level is checked first, so disabled logging skips the formatting.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(String.format(format, args));
        }
    }
}
