// Stand-in for Plasmo Voice's EventPriority: listeners run from HIGHEST to LOWEST.
package su.plo.voice.api.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST
}
