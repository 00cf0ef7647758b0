// Stand-in for Simple Voice Chat's plugin API: a player turned voice chat off or on.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface PlayerStateChangedEvent {
    UUID getPlayerUuid();

    boolean isDisabled();
}
