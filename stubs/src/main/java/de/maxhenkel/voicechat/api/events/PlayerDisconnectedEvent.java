// Stand-in for Simple Voice Chat's plugin API: a player's voice chat client disconnected.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface PlayerDisconnectedEvent {
    UUID getPlayerUuid();
}
