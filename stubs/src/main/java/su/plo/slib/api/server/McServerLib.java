// Stand-in for slib's McServerLib (Plasmo Voice's getMinecraftServer()): maps platform objects to slib ones.
package su.plo.slib.api.server;

import su.plo.slib.api.server.entity.McServerEntity;
import su.plo.slib.api.server.world.McServerWorld;

public interface McServerLib {
    /** The slib world of a platform world (an org.bukkit.World here). */
    McServerWorld getWorld(Object instance);

    /** The slib entity of a platform entity (an org.bukkit.entity.Entity or Player here). */
    McServerEntity getEntityByInstance(Object instance);
}
