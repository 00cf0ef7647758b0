// Stand-in for slib's McServerPlayer (used by Plasmo Voice): a player on the server.
package su.plo.slib.api.server.entity.player;

import su.plo.slib.api.server.entity.McServerEntity;

public interface McServerPlayer extends McServerEntity {
    String getName();
}
