package team.avion.adapter.plasmo.udp;

import java.util.UUID;

import team.avion.adapter.plasmo.PlasmoPacket;

/**
 * PlasmoVoice UDP packet envelope carrying the sender's secret, a timestamp and the packet.
 */
public record PlasmoUdpEnvelope(
        UUID secret,
        long timestamp,
        PlasmoUdpPacketType type,
        PlasmoPacket packet
) {
}
