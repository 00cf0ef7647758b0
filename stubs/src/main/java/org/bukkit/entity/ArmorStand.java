// Stand-in for Paper's org.bukkit.entity.ArmorStand: keeps the settings the plugin gives it and
// which players it was shown to.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;

public final class ArmorStand extends Entity {
    private final Set<UUID> shownTo = ConcurrentHashMap.newKeySet();
    private final Set<String> scoreboardTags = ConcurrentHashMap.newKeySet();
    private volatile Component customName;
    private volatile boolean customNameVisible;
    private volatile boolean visibleByDefault = true;
    private volatile boolean visible = true;
    private volatile boolean marker;
    private volatile boolean small;
    private volatile boolean gravity = true;
    private volatile boolean silent;
    private volatile boolean invulnerable;
    private volatile boolean collidable = true;
    private volatile boolean persistent = true;
    private volatile boolean canPickupItems;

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
        customNameVisible = value;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setVisibleByDefault(boolean value) {
        visibleByDefault = value;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public void setMarker(boolean value) {
        marker = value;
    }

    public void setSmall(boolean value) {
        small = value;
    }

    public void setGravity(boolean value) {
        gravity = value;
    }

    public void setSilent(boolean value) {
        silent = value;
    }

    public void setInvulnerable(boolean value) {
        invulnerable = value;
    }

    public void setCollidable(boolean value) {
        collidable = value;
    }

    public void setPersistent(boolean value) {
        persistent = value;
    }

    public void setCanPickupItems(boolean value) {
        canPickupItems = value;
    }

    public boolean addScoreboardTag(String tag) {
        return scoreboardTags.add(tag);
    }

    public Set<String> getScoreboardTags() {
        return Set.copyOf(scoreboardTags);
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
