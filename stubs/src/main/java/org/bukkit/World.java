// Stand-in for Paper's org.bukkit.World: a named world holding the entities spawned in it.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;

public final class World {
    private final String name;
    private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public NamespacedKey getKey() {
        // Always minecraft:<name>; Paper keys its default world minecraft:overworld.
        return new NamespacedKey("minecraft", name);
    }

    public Entity getEntity(UUID id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isDead() ? null : entity;
    }

    /** Spawns an entity of the given type; only armor stands can be spawned here. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> configure) {
        // Paper spawns any spawnable entity class; this stub only armor stands.
        if (type != ArmorStand.class) {
            throw new IllegalArgumentException("The stand-in can only spawn armor stands, not " + type.getName());
        }
        T entity = type.cast(new ArmorStand(UUID.randomUUID(), location.clone()));
        if (configure != null) {
            configure.accept(entity);
        }
        add(entity);
        return entity;
    }

    /** Stand-in surface: the living armor stands of this world. */
    public List<ArmorStand> armorStands() {
        return entities.values().stream()
                .filter(entity -> entity instanceof ArmorStand && !entity.isDead())
                .map(ArmorStand.class::cast)
                .toList();
    }

    public void add(Entity entity) {
        entities.put(entity.getUniqueId(), entity);
    }

    public void remove(Entity entity) {
        entities.remove(entity.getUniqueId(), entity);
    }
}
