// Stand-in for Plasmo Voice's event bus: calls listeners of an event's type, HIGHEST priority first.
package su.plo.voice.standin;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import su.plo.voice.api.event.EventBus;
import su.plo.voice.api.event.EventPriority;

final class StandInEventBus implements EventBus {
    private record Listener(Object addon, Class<?> type, EventPriority priority, Consumer<Object> handler) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <E> void register(Object addon, Class<E> eventType, EventPriority priority, Consumer<E> listener) {
        Objects.requireNonNull(addon, "addon");
        Objects.requireNonNull(listener, "listener");
        listeners.add(new Listener(addon, eventType, Objects.requireNonNull(priority, "priority"),
                event -> listener.accept(eventType.cast(event))));
    }

    @Override
    public void unregister(Object addon) {
        listeners.removeIf(listener -> listener.addon() == addon);
    }

    /** Calls the listeners on this thread, HIGHEST priority first, then in registration order; returns the event. */
    <E> E fire(E event) {
        List<Listener> matching = listeners.stream()
                .filter(listener -> listener.type().isInstance(event))
                .sorted(Comparator.comparing(Listener::priority).reversed())
                .toList();
        for (Listener listener : matching) {
            try {
                listener.handler().accept(event);
            } catch (RuntimeException exception) {
                System.err.println("[PlasmoVoice] Listener of " + listener.addon().getClass().getName()
                        + " failed on " + event.getClass().getSimpleName());
                exception.printStackTrace();
            }
        }
        return event;
    }
}
