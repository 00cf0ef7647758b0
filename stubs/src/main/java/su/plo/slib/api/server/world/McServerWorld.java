// Stand-in for slib's McServerWorld (used by Plasmo Voice): a server world.
package su.plo.slib.api.server.world;

public interface McServerWorld {
    /** The platform's world name (the Bukkit world name in this stand-in). */
    String getName();
}
