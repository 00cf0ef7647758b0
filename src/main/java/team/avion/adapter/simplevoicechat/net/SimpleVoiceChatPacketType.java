/*
 * Maps each UDP packet type to its one-byte wire id; byId searches the values linearly and throws
 * IllegalArgumentException for unlisted ids such as 3 or 7.
 */
package team.avion.adapter.simplevoicechat.net;

public enum SimpleVoiceChatPacketType {
    MIC(1),
    PLAYER_SOUND(2),
    AUTHENTICATE(5),
    AUTHENTICATE_ACK(6),
    KEEP_ALIVE(8),
    CONNECTION_CHECK(9),
    CONNECTION_CHECK_ACK(10);

    private final int id;

    SimpleVoiceChatPacketType(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public static SimpleVoiceChatPacketType byId(int id) {
        for (SimpleVoiceChatPacketType value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown Simple Voice Chat UDP packet id " + id);
    }
}
