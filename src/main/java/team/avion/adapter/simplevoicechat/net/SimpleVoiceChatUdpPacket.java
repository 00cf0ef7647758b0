/*
 * Common type of UDP packets; type() supplies the id written first.
 */
package team.avion.adapter.simplevoicechat.net;

public interface SimpleVoiceChatUdpPacket {
    SimpleVoiceChatPacketType type();
}
