// Stand-in for Plasmo Voice's EventBus: add-ons register listeners for event types.
package su.plo.voice.api.event;

import java.util.function.Consumer;

public interface EventBus {
    /** Registers a listener for events of that type (and its subtypes), owned by the add-on. */
    <E> void register(Object addon, Class<E> eventType, EventPriority priority, Consumer<E> listener);

    /** Removes every listener the add-on registered. */
    void unregister(Object addon);
}
