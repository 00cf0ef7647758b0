/*
 * Gives loggers a localized variant of each level: a key and its replacements are resolved through
 * Language with the language() hook, then passed to the plain level method.
 */
package team.avion.common.utils;

import net.kyori.adventure.text.Component;

import team.avion.common.localization.Language;

public abstract class BaseLogger {
    /**
     * Returns null unless a subclass overrides it; the result is passed unchanged to
     * Language.getMessage.
     */
    protected String language() {
        return null;
    }

    public String localized(String key, String... replacements) {
        return Language.getMessage(language(), key, replacements);
    }

    public void infoLocalized(String key, String... replacements) {
        info(localized(key, replacements));
    }

    public void warnLocalized(String key, String... replacements) {
        warn(localized(key, replacements));
    }

    public void errorLocalized(String key, String... replacements) {
        error(localized(key, replacements));
    }

    public void debugLocalized(String key, String... replacements) {
        debug(localized(key, replacements));
    }

    /**
     * These level methods have empty bodies, so nothing is emitted unless a subclass overrides
     * them.
     */
    public void log(final Component msg) { }
    public void info(final String msg) { }
    public void warn(final String msg) { }
    public void error(final String msg) { }
    public void debug(final String msg) { }
}
