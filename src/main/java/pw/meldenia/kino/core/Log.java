/*
 * Sends the mod's info, warning, error and debug messages to one slf4j logger named "VoidKino".
 * Each static method passes its message, and any throwable, straight through to that logger.
 */
package pw.meldenia.kino.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Лог мода: тонкая обёртка над slf4j, который приносит игра. */
public final class Log {
    private static final Logger LOG = LoggerFactory.getLogger("VoidKino");

    private Log() {}

    public static void info(String msg) { LOG.info(msg); }

    public static void warn(String msg) { LOG.warn(msg); }

    public static void warn(String msg, Throwable t) { LOG.warn(msg, t); }

    public static void error(String msg, Throwable t) { LOG.error(msg, t); }

    public static void debug(String msg) { LOG.debug(msg); }
}
