// Stand-in for Paper's org.bukkit.entity.Player: a connected player with the plugin channels its
// client listens on, and the plugin messages the server sent it.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public final class Player extends Entity {
    private final Server server;
    private final String name;
    private final Set<String> listeningChannels;
    private final List<Message> received = new ArrayList<>();
    private volatile boolean online = true;

    private record Message(String channel, byte[] data) {
    }

    public Player(Server server, String name, UUID uniqueId, Location location, Set<String> listeningChannels) {
        super(uniqueId, location);
        this.server = server;
        this.name = name;
        this.listeningChannels = Set.copyOf(listeningChannels);
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public Set<String> getListeningPluginChannels() {
        return listeningChannels;
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // The message is kept whether or not the client listens on the channel; Paper sends it
        // only on channels the client has registered.
        server.getMessenger().checkOutgoing(source, channel);
        synchronized (received) {
            received.add(new Message(channel, message.clone()));
        }
    }

    public void showEntity(Plugin plugin, Entity entity) {
        // Other entity types are ignored here; Paper shows and hides any entity.
        if (entity instanceof ArmorStand stand) {
            stand.show(getUniqueId(), true);
        }
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        if (entity instanceof ArmorStand stand) {
            stand.show(getUniqueId(), false);
        }
    }

    /** Stand-in surface: the payloads sent to this player on one channel, oldest first. */
    public List<byte[]> receivedPluginMessages(String channel) {
        synchronized (received) {
            return received.stream().filter(m -> m.channel().equals(channel)).map(Message::data).toList();
        }
    }

    public void setOnline(boolean value) {
        online = value;
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}
