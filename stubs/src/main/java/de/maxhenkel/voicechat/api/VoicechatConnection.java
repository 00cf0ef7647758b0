// Stand-in for Simple Voice Chat's plugin API: one player's voice chat connection.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();

    boolean isConnected();

    void setConnected(boolean connected);

    boolean isDisabled();

    void setDisabled(boolean disabled);

    /** Whether the player's client has the voice chat mod (false for a connection the server made). */
    boolean isInstalled();
}
