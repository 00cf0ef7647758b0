// Stand-in for Simple Voice Chat's plugin API: the player a connection belongs to.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();
}
