// Stand-in for Paper's org.bukkit.entity.ArmorStand: keeps its name and which players it was shown
// to; nothing is drawn, so its other settings are taken and not kept.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;

public final class ArmorStand extends Entity {
    private final Set<UUID> shownTo = ConcurrentHashMap.newKeySet();
    private volatile Component customName;

    public ArmorStand(UUID uniqueId, Location location) {
        super(uniqueId, location);
    }

    public void customName(Component name) {
        customName = name;
    }

    public Component customName() {
        return customName;
    }

    public void setCustomNameVisible(boolean value) {
    }

    public void setVisibleByDefault(boolean value) {
    }

    public void setVisible(boolean value) {
    }

    public void setMarker(boolean value) {
    }

    public void setSmall(boolean value) {
    }

    public void setGravity(boolean value) {
    }

    public void setSilent(boolean value) {
    }

    public void setInvulnerable(boolean value) {
    }

    public void setCollidable(boolean value) {
    }

    public void setPersistent(boolean value) {
    }

    public void setCanPickupItems(boolean value) {
    }

    public boolean addScoreboardTag(String tag) {
        // Always true and the tag is not kept; Bukkit returns false for a tag already present.
        return true;
    }

    /** Stand-in surface: the players this stand is currently shown to. */
    public Set<UUID> shownTo() {
        return Set.copyOf(shownTo);
    }

    void show(UUID viewer, boolean shown) {
        if (shown) {
            shownTo.add(viewer);
        } else {
            shownTo.remove(viewer);
        }
    }
}
