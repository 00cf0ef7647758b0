// Stand-in for Paper's org.bukkit.entity.Entity: an entity with an id and a location in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uniqueId;
    private volatile Location location;
    private volatile boolean dead;

    protected Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location target) {
        if (target.getWorld() != location.getWorld()) {
            location.getWorld().remove(this);
            target.getWorld().add(this);
        }
        location = target.clone();
        // Always succeeds, even after remove(); Paper's teleport returns false for a removed
        // entity.
        return true;
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
        location.getWorld().remove(this);
    }
}
