// Stand-in for Simple Voice Chat's per-player connection state (no network behind it).
package de.maxhenkel.voicechat.standin;

import java.util.UUID;

import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;

/**
 * Its state is the player UUID and two volatile flags; each getPlayer call returns a new object
 * that answers only getUuid.
 */
final class StandInConnection implements VoicechatConnection {
    private final UUID playerId;
    private final boolean installed;
    private volatile boolean connected;
    private volatile boolean disabled;

    StandInConnection(UUID playerId, boolean installed) {
        this.playerId = playerId;
        this.installed = installed;
    }

    @Override
    public ServerPlayer getPlayer() {
        return () -> playerId;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void setConnected(boolean value) {
        connected = value;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public void setDisabled(boolean value) {
        disabled = value;
    }

    @Override
    public boolean isInstalled() {
        return installed;
    }

    @Override
    public String toString() {
        return "VoicechatConnection{" + playerId + (installed ? ", installed" : "") + (connected ? ", connected" : "")
                + (disabled ? ", disabled" : "") + "}";
    }
}
