// Stand-in for slib's ServerPos3d (used by Plasmo Voice): a position in a server world.
package su.plo.slib.api.server.position;

import su.plo.slib.api.server.world.McServerWorld;

public final class ServerPos3d {
    private final McServerWorld world;
    private final double x;
    private final double y;
    private final double z;

    public ServerPos3d(McServerWorld world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public McServerWorld getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public String toString() {
        return "ServerPos3d{" + (world == null ? null : world.getName()) + ", " + x + ", " + y + ", " + z + "}";
    }
}
