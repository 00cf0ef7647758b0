// Stand-in for Simple Voice Chat's plugin API: a player's voice chat client connected.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface PlayerConnectedEvent {
    VoicechatConnection getConnection();
}
