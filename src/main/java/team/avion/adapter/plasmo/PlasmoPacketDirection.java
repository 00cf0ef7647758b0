/*
 * Names the two directions a packet can travel: toward the client or toward the server.
 */
package team.avion.adapter.plasmo;

public enum PlasmoPacketDirection {
    CLIENTBOUND,
    SERVERBOUND
}
