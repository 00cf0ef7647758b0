/*
 * Tests the proxy's UDP relay with real loopback sockets: a client socket, a backend socket, and a
 * relay bound to a free port for each adapter. A route maps a key taken from the datagram header
 * to a backend address, and matching datagrams are forwarded unchanged, header included. svc
 * builds the 17-byte header of one magic byte and a 16-byte UUID; plasmo builds the 21-byte header
 * of a 4-byte magic, one zero byte and a 16-byte UUID. Answers from the backend come back to the
 * client from the relay's own address, and tail reads the text after either header.
 */
package team.avion.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import team.avion.common.utils.BaseLogger;
import team.avion.paper.StandIns;

class VoiceProxyUdpRelayManagerTest {
    private static final String SVC = VoiceProxyUdpRelayManager.ADAPTER_SIMPLE_VOICE_CHAT;
    private static final String PLASMO = VoiceProxyUdpRelayManager.ADAPTER_PLASMO;

    private final List<String> warnings = new CopyOnWriteArrayList<>();
    /**
     * Captures warnings so tests can assert on them.
     */
    private final VoiceProxyUdpRelayManager relays = new VoiceProxyUdpRelayManager(new BaseLogger() {
        @Override
        public void warn(String msg) {
            warnings.add(msg);
        }
    });
    /**
     * Both sockets time out after 5 s, so a datagram the relay drops fails a receive instead of
     * hanging.
     */
    private final DatagramSocket client = socket();
    private final DatagramSocket backend = socket();

    @AfterEach
    void close() {
        relays.close();
        client.close();
        backend.close();
    }

    @Test
    void relaysAClientDatagramToItsBackendAndTheAnswerBack() throws Exception {
        UUID player = UUID.randomUUID();
        SocketAddress relay = relay(SVC, player);
        byte[] datagram = svc(0xff, player, "mic");

        send(client, datagram, relay);
        // The backend gets the exact bytes sent, header included.
        DatagramPacket atBackend = receive(backend);
        assertArrayEquals(datagram, data(atBackend));

        // The answer goes to the address the relayed datagram came from, not to the relay's
        // listening port.
        send(backend, "answer".getBytes(), atBackend.getSocketAddress());
        DatagramPacket atClient = receive(client);
        assertEquals("answer", new String(data(atClient)));
        // The client sees the answer coming from the relay, not the backend.
        assertEquals(relay, atClient.getSocketAddress());
    }

    @Test
    void anotherSenderWithTheSameKeyIsNotRelayedAndGetsNoAnswers() throws Exception {
        UUID player = UUID.randomUUID();
        SocketAddress relay = relay(SVC, player);
        send(client, svc(0xff, player, "player"), relay);
        SocketAddress connection = receive(backend).getSocketAddress();

        try (DatagramSocket other = socket()) {
            // If this foreign sender were relayed, the first datagram at the backend would be
            // "other", not "player again".
            send(other, svc(0xff, player, "other"), relay);
            send(client, svc(0xff, player, "player again"), relay);
            assertEquals("player again", tail(receive(backend), 17));

            send(backend, "answer".getBytes(), connection);
            // The backend's answer reaches only the client that first used the key.
            assertEquals("answer", new String(data(receive(client))));
        }
    }

    @Test
    void onlyDatagramsWithTheMagicAFullKeyAndARouteAreRelayed() throws Exception {
        UUID player = UUID.randomUUID();
        SocketAddress svcRelay = relay(SVC, player);
        // 16 bytes, one short of the SVC header.
        send(client, Arrays.copyOf(svc(0xff, player, ""), 16), svcRelay);
        send(client, svc(0xfe, player, "wrong magic"), svcRelay);
        send(client, svc(0xff, UUID.randomUUID(), "no route"), svcRelay);
        send(client, svc(0xff, player, "good"), svcRelay);
        // "good" is the first datagram the backend receives, so the three before it were dropped.
        assertEquals("good", tail(receive(backend), 17));

        UUID secret = UUID.randomUUID();
        SocketAddress plasmoRelay = relay(PLASMO, secret);
        // 20 bytes, one short of the Plasmo header.
        send(client, Arrays.copyOf(plasmo(1318061289, secret, ""), 20), plasmoRelay);
        // One less than the accepted magic value, so it is rejected.
        send(client, plasmo(1318061288, secret, "wrong magic"), plasmoRelay);
        send(client, plasmo(1318061289, secret, "good"), plasmoRelay);
        assertEquals("good", tail(receive(backend), 21));
    }

    @Test
    void unregisteringARouteStopsItBothWays() throws Exception {
        UUID player = UUID.randomUUID();
        SocketAddress relay = relay(SVC, player);
        send(client, svc(0xff, player, "first"), relay);
        SocketAddress connection = receive(backend).getSocketAddress();

        // Routes are keyed by the UUID's string form.
        relays.unregisterRoute(SVC, player.toString());
        send(backend, "late answer".getBytes(), connection);
        send(client, svc(0xff, player, "after"), relay);
        UUID other = UUID.randomUUID();
        relays.registerRoute(SVC, other.toString(), "127.0.0.1", backend.getLocalPort());
        send(client, svc(0xff, other, "other"), relay);
        DatagramPacket atBackend = receive(backend);
        // Arriving first proves "after" was dropped once its route was gone.
        assertEquals("other", tail(atBackend, 17));

        send(backend, "answer".getBytes(), atBackend.getSocketAddress());
        // Arriving first proves the late answer on the old connection was not relayed either.
        assertEquals("answer", new String(data(receive(client))));
    }

    @Test
    void aNonPositivePortOrAnUnknownAdapterIsRefused() throws Exception {
        // Port 0 is rejected with a warning rather than an exception.
        relays.configure(SVC, true, "127.0.0.1", 0);
        assertTrue(warnings.contains("The simple-voice-chat UDP relay has an invalid bind port 0"), warnings.toString());
        // An unknown adapter name throws instead.
        assertThrows(IllegalArgumentException.class, () -> relays.configure("other", true, "127.0.0.1", 1));
    }

    private SocketAddress relay(String adapter, UUID key) throws Exception {
        // A free port from the harness, so parallel runs do not collide.
        int port = StandIns.freeUdpPort();
        relays.configure(adapter, true, "127.0.0.1", port);
        relays.registerRoute(adapter, key.toString(), "127.0.0.1", backend.getLocalPort());
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    private static byte[] svc(int magic, UUID player, String rest) {
        // Sized with rest.length(), which equals the byte count only for ASCII text, as every
        // caller passes.
        return ByteBuffer.allocate(17 + rest.length()).put((byte) magic)
                .putLong(player.getMostSignificantBits()).putLong(player.getLeastSignificantBits()).put(rest.getBytes()).array();
    }

    private static byte[] plasmo(int magic, UUID secret, String rest) {
        return ByteBuffer.allocate(21 + rest.length()).putInt(magic).put((byte) 0)
                .putLong(secret.getMostSignificantBits()).putLong(secret.getLeastSignificantBits()).put(rest.getBytes()).array();
    }

    private static DatagramSocket socket() {
        try {
            DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            socket.setSoTimeout(5_000);
            return socket;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void send(DatagramSocket from, byte[] data, SocketAddress to) throws Exception {
        from.send(new DatagramPacket(data, data.length, to));
    }

    private static DatagramPacket receive(DatagramSocket socket) throws Exception {
        // 4096 bytes holds every datagram these tests send.
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        socket.receive(packet);
        return packet;
    }

    private static byte[] data(DatagramPacket packet) {
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private static String tail(DatagramPacket packet, int from) {
        // Skips the header length given by the caller: 17 for SVC, 21 for Plasmo.
        return new String(data(packet), from, packet.getLength() - from);
    }
}
