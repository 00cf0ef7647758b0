/*
 * Holds one player's voice-chat connection state: identity values fixed at construction (player
 * id, name, entity id, secret) and volatile fields that later calls update, so a write on one
 * thread is seen by readers on others. touch records where and when the player was last heard
 * from, and the two mark methods move the session through its authenticated and connected flags.
 */
package team.avion.adapter.simplevoicechat.session;

import java.net.SocketAddress;
import java.util.UUID;

import team.avion.adapter.simplevoicechat.net.SimpleVoiceChatSecret;

public final class SimpleVoiceChatClientSession {
    private final UUID playerId;
    private final String playerName;
    private final int voiceCraftEntityId;
    private final SimpleVoiceChatSecret secret;
    /**
     * Stays null until the first touch call records the sender's address.
     */
    private volatile SocketAddress remoteAddress;
    private volatile long lastSeenMillis;
    /**
     * Zero until markKeepAliveSent is first called.
     */
    private volatile long lastKeepAliveSentMillis;
    private volatile boolean authenticated;
    private volatile boolean connected;

    public SimpleVoiceChatClientSession(UUID playerId, String playerName, int voiceCraftEntityId, SimpleVoiceChatSecret secret) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.voiceCraftEntityId = voiceCraftEntityId;
        this.secret = secret;
        // Starts at construction time, so a session that never receives a packet still has a
        // last-seen time to age from.
        this.lastSeenMillis = System.currentTimeMillis();
    }

    public UUID playerId() {
        return this.playerId;
    }

    public String playerName() {
        return this.playerName;
    }

    public int voiceCraftEntityId() {
        return this.voiceCraftEntityId;
    }

    public SimpleVoiceChatSecret secret() {
        return this.secret;
    }

    public SocketAddress remoteAddress() {
        return this.remoteAddress;
    }

    public long lastSeenMillis() {
        return this.lastSeenMillis;
    }

    public long lastKeepAliveSentMillis() {
        return this.lastKeepAliveSentMillis;
    }

    public boolean connected() {
        return this.connected;
    }

    public boolean authenticated() {
        return this.authenticated;
    }

    /**
     * Clears connected, so after any re-authentication markConnected must be called again before
     * the session counts as connected.
     */
    public void markAuthenticated() {
        this.authenticated = true;
        this.connected = false;
    }

    public void markConnected() {
        this.connected = true;
    }

    public void markKeepAliveSent() {
        this.lastKeepAliveSentMillis = System.currentTimeMillis();
    }

    public void touch(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
        this.lastSeenMillis = System.currentTimeMillis();
    }
}
