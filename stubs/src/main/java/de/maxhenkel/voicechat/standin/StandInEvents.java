// Stand-in for Simple Voice Chat's event handling: the add-ons' handlers by priority, and the events fired to them.
package de.maxhenkel.voicechat.standin;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerStateChangedEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

/**
 * fire walks the priority-sorted handler list and runs only the handlers whose registered class is
 * identical to the type passed, so a handler registered for a supertype or interface of that type
 * is not called. Cancelling only sets a volatile flag on the event, which the caller reads once
 * fire returns.
 */
final class StandInEvents implements EventRegistration {
    private record Handler(Class<?> type, Consumer<Object> consumer, int priority) {
    }

    /** Kept sorted: the highest priority first, equal priorities in registration order. */
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public synchronized <T> void registerEvent(Class<T> eventClass, Consumer<T> handler, int priority) {
        int index = 0;
        // Skipping entries whose priority is at least the new one puts the new handler after its
        // equals: with priorities 5, 5, 1, a new 5 lands at index 2.
        while (index < handlers.size() && handlers.get(index).priority() >= priority) {
            index++;
        }
        handlers.add(index, new Handler(eventClass, event -> handler.accept(eventClass.cast(event)), priority));
    }

    /**
     * Runs the handlers registered for exactly that event type on the calling thread. A handler
     * that throws is reported and the rest still run.
     */
    <E> E fire(Class<?> type, E event) {
        for (Handler handler : handlers) {
            if (handler.type() != type) {
                continue;
            }
            try {
                handler.consumer().accept(event);
            } catch (RuntimeException exception) {
                System.err.println("[voicechat] Error in " + type.getSimpleName() + " handler: " + exception);
                exception.printStackTrace();
            }
        }
        return event;
    }

    record Connected(VoicechatConnection getConnection) implements PlayerConnectedEvent {
    }

    record Disconnected(UUID getPlayerUuid) implements PlayerDisconnectedEvent {
    }

    record StateChanged(UUID getPlayerUuid, boolean isDisabled) implements PlayerStateChangedEvent {
    }

    abstract static class Cancellable {
        private volatile boolean cancelled;

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    static final class Microphone extends Cancellable implements MicrophonePacketEvent {
        private final VoicechatConnection sender;
        private final MicrophonePacket packet;

        Microphone(VoicechatConnection sender, MicrophonePacket packet) {
            this.sender = sender;
            this.packet = packet;
        }

        @Override
        public VoicechatConnection getSenderConnection() {
            return sender;
        }

        @Override
        public MicrophonePacket getPacket() {
            return packet;
        }
    }

    /** A sound packet on its way to one receiver. */
    abstract static class Sound<P extends SoundPacket> extends Cancellable {
        private final P packet;
        private final VoicechatConnection receiver;

        Sound(P packet, VoicechatConnection receiver) {
            this.packet = packet;
            this.receiver = receiver;
        }

        public P getPacket() {
            return packet;
        }

        public VoicechatConnection getReceiverConnection() {
            return receiver;
        }
    }

    static final class EntitySound extends Sound<EntitySoundPacket> implements EntitySoundPacketEvent {
        EntitySound(EntitySoundPacket packet, VoicechatConnection receiver) {
            super(packet, receiver);
        }
    }

    static final class LocationalSound extends Sound<LocationalSoundPacket> implements LocationalSoundPacketEvent {
        LocationalSound(LocationalSoundPacket packet, VoicechatConnection receiver) {
            super(packet, receiver);
        }
    }

    static final class StaticSound extends Sound<StaticSoundPacket> implements StaticSoundPacketEvent {
        StaticSound(StaticSoundPacket packet, VoicechatConnection receiver) {
            super(packet, receiver);
        }
    }
}
