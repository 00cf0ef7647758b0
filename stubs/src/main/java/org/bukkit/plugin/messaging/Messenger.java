// Stand-in for Paper's org.bukkit.plugin.messaging.Messenger: incoming channel listeners and
// outgoing channel registrations per plugin.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    private record Outgoing(Plugin plugin, String channel) {
    }

    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();
    private final Set<Outgoing> outgoing = ConcurrentHashMap.newKeySet();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Channel names go unchecked here; Bukkit throws IllegalArgumentException on an invalid or
        // reserved channel.
        incoming.add(new Incoming(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(new Incoming(plugin, channel, listener));
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(new Outgoing(plugin, channel));
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(new Outgoing(plugin, channel));
    }

    public void unregisterAll(Plugin plugin) {
        incoming.removeIf(registration -> registration.plugin() == plugin);
        outgoing.removeIf(registration -> registration.plugin() == plugin);
    }

    /** As Paper does, a plugin may only send on a channel it registered as outgoing. */
    public void checkOutgoing(Plugin plugin, String channel) {
        if (!outgoing.contains(new Outgoing(plugin, channel))) {
            throw new IllegalArgumentException("Plugin " + plugin.getName() + " sent on unregistered channel " + channel);
        }
    }

    /** Delivers a message a client sent on a channel to every listener registered for it. */
    public void dispatchIncoming(Player player, String channel, byte[] message) {
        for (Incoming registration : incoming) {
            if (registration.channel().equals(channel)) {
                registration.listener().onPluginMessageReceived(channel, player, message.clone());
            }
        }
    }
}
