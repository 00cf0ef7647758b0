// Stand-in for Simple Voice Chat's plugin API: registers an add-on's event handlers.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    /** Handlers of one event type run in priority order, the highest first. */
    <T> void registerEvent(Class<T> eventClass, Consumer<T> handler, int priority);
}
