/*
 * Body-less packet for keep-alive, connection-check and acknowledgement types, identified by type
 * alone.
 */
package team.avion.adapter.simplevoicechat.net;

public record SimplePacket(SimpleVoiceChatPacketType type) implements SimpleVoiceChatUdpPacket {
}
