// Stand-in for slib's Bukkit server adapter (Plasmo Voice's getMinecraftServer()): wraps Bukkit worlds, entities and players.
package su.plo.voice.standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import su.plo.slib.api.server.McServerLib;
import su.plo.slib.api.server.entity.McServerEntity;
import su.plo.slib.api.server.entity.player.McServerPlayer;
import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.slib.api.server.world.McServerWorld;

final class StandInMinecraft implements McServerLib {
    record WorldInstance(World world) implements McServerWorld {
        @Override
        public String getName() {
            return world.getName();
        }
    }

    record EntityInstance(Entity entity) implements McServerEntity {
        @Override
        public UUID getUuid() {
            return entity.getUniqueId();
        }
    }

    record PlayerInstance(Player player) implements McServerPlayer {
        @Override
        public UUID getUuid() {
            return player.getUniqueId();
        }

        @Override
        public String getName() {
            return player.getName();
        }
    }

    @Override
    public McServerWorld getWorld(Object instance) {
        if (instance instanceof World world) {
            return new WorldInstance(world);
        }
        throw new IllegalArgumentException("Not a Bukkit world: " + instance);
    }

    @Override
    public McServerEntity getEntityByInstance(Object instance) {
        if (instance instanceof Player player) {
            return new PlayerInstance(player);
        }
        if (instance instanceof Entity entity) {
            return new EntityInstance(entity);
        }
        throw new IllegalArgumentException("Not a Bukkit entity: " + instance);
    }

    /** The Bukkit entity behind an slib entity made by this stand-in. */
    static Entity bukkit(McServerEntity entity) {
        if (entity instanceof PlayerInstance instance) {
            return instance.player();
        }
        if (entity instanceof EntityInstance instance) {
            return instance.entity();
        }
        throw new IllegalArgumentException("Not an entity of the Plasmo Voice stand-in: " + entity);
    }

    /** Where the Bukkit entity is now. */
    static ServerPos3d position(Entity entity) {
        Location location = entity.getLocation();
        return new ServerPos3d(new WorldInstance(location.getWorld()), location.getX(), location.getY(), location.getZ());
    }
}
