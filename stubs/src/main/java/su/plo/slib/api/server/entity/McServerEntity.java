// Stand-in for slib's McServerEntity (used by Plasmo Voice): a server entity.
package su.plo.slib.api.server.entity;

import java.util.UUID;

public interface McServerEntity {
    UUID getUuid();
}
