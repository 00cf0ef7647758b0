/*
 * Drives the standalone Simple Voice Chat adapter end to end, with each Client acting as an SVC
 * client. A Client asks for a secret over a plugin message and gets back a 16-byte secret and a
 * UDP port. It then sends encrypted AUTH and CHECK datagrams and waits for their acks and a states
 * message before sending mic packets. A daemon reader thread decrypts every datagram the client
 * receives into a shared list. Tests inspect that list by packet type: SOUND packets carry the
 * sender's UUID and audio, and an empty audio array marks an end. Route register and unregister
 * plugin messages are decoded to check that UDP routes follow joins, quits and keep-alive
 * timeouts.
 */
package team.avion.paper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static team.avion.paper.StandIns.await;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import team.avion.adapter.simplevoicechat.net.SimpleVoiceChatBuffer;
import team.avion.adapter.simplevoicechat.net.SimpleVoiceChatSecret;
import team.avion.adapter.simplevoicechat.net.SimpleVoiceChatUdpCodec;
import team.avion.paper.messaging.PluginMessageHandler;

/** The standalone Simple Voice Chat adapter, with SVC clients played over loopback UDP. */
class SimpleVoiceChatAdapterTest {
    /**
     * Type codes, compared with the first byte of each decrypted body.
     */
    private static final int MIC = 1, SOUND = 2, AUTH = 5, AUTH_ACK = 6, KEEP_ALIVE = 8, CHECK = 9, CHECK_ACK = 10;

    @Test
    void twoClientsHearEachOthersMicThroughVoiceCraftUntilTheSpeakerStops() throws Exception {
        try (StandIns standIns = new StandIns()) {
            int port = start(standIns, 1000);
            try (Client alice = new Client(standIns, "Alice"); Client bob = new Client(standIns, "Bob")) {
                // The port named in the secret answer must be the port the adapter was configured
                // with.
                assertEquals(port, alice.requestSecret(20));
                bob.requestSecret(20);
                alice.connect();
                bob.connect();

                alice.mic(new byte[] {1, 2, 3}, 1);
                bob.mic(new byte[] {4, 5}, 1);
                await("Bob hears Alice", () -> bob.sounds(alice).size() == 1);
                await("Alice hears Bob", () -> alice.sounds(bob).size() == 1);
                assertArrayEquals(new byte[] {1, 2, 3}, bob.sounds(alice).get(0));
                // Alice never gets her own audio back.
                assertTrue(alice.sounds(alice).isEmpty());

                // An empty mic payload ends the speech; Bob gets it as a second, zero-length
                // sound.
                alice.mic(new byte[0], 2);
                await("Bob sees Alice's audio end", () -> bob.sounds(alice).size() == 2);
                assertEquals(0, bob.sounds(alice).get(1).length);
                // Set.copyOf removes duplicates, so however often it was sent, alice's only route
                // message is a register for her UUID.
                assertEquals(Set.of("udp-route-register simple-voice-chat " + alice.id), Set.copyOf(routeMessages(alice.player)));
            }
        }
    }

    @Test
    void secretRequestsWithAWrongVersionOrBeforeVoiceCraftIsConnectedAreRefused() throws Exception {
        try (StandIns standIns = new StandIns("another token")) {
            start(standIns, 1000);
            try (Client alice = new Client(standIns, "Alice")) {
                // Version 19 is refused for the version; version 20 is refused because the wrong
                // token leaves the plugin not connected.
                assertEquals(-1, alice.requestSecret(19));
                assertEquals(-1, alice.requestSecret(20));
                assertTrue(standIns.console().stream().anyMatch(line -> line.contains(
                        "Alice uses Simple Voice Chat compatibility version 19, but this server expects 20")));
                assertTrue(standIns.console().stream().anyMatch(line -> line.contains(
                        "Alice asked to join Simple Voice Chat before the plugin was connected")));
            }
        }
    }

    @Test
    void wrongSecretsAndPacketsBeforeTheHandshakeAreIgnored() throws Exception {
        try (StandIns standIns = new StandIns()) {
            start(standIns, 1000);
            try (Client alice = new Client(standIns, "Alice"); Client bob = new Client(standIns, "Bob")) {
                alice.requestSecret(20);
                bob.requestSecret(20);
                bob.connect();
                SimpleVoiceChatSecret wrong = SimpleVoiceChatSecret.random();
                // Sent in this order: CHECK before any AUTH, AUTH under a wrong key, AUTH under
                // the right key with a wrong secret inside, then a correct AUTH, mic {9} before
                // CHECK, and CHECK. Only the correct AUTH and the final CHECK are acked.
                alice.send(alice.secret, CHECK, body -> { });
                alice.send(wrong, AUTH, body -> { body.writeUuid(alice.id); body.writeBytes(wrong.value()); });
                alice.send(alice.secret, AUTH, body -> { body.writeUuid(alice.id); body.writeBytes(wrong.value()); });
                alice.send(alice.secret, AUTH, body -> { body.writeUuid(alice.id); body.writeBytes(alice.secret.value()); });
                alice.mic(new byte[] {9}, 1);
                alice.send(alice.secret, CHECK, body -> { });
                await("Alice checked", () -> alice.count(CHECK_ACK) == 1);
                alice.mic(new byte[] {1}, 2);

                await("Bob hears Alice", () -> !bob.sounds(alice).isEmpty());
                assertEquals(1, alice.count(AUTH_ACK));
                assertEquals(1, alice.count(CHECK_ACK));
                // Bob's first sound from Alice is {1}, so mic {9}, sent before the connection was
                // checked, was dropped.
                assertArrayEquals(new byte[] {1}, bob.sounds(alice).get(0));
            }
        }
    }

    @Test
    void freshAudioCancelsAPendingEndAndTheEndComesAfterTheLastFrame() throws Exception {
        try (StandIns standIns = new StandIns()) {
            start(standIns, 1000);
            try (Client alice = new Client(standIns, "Alice"); Client bob = new Client(standIns, "Bob")) {
                alice.requestSecret(20);
                bob.requestSecret(20);
                alice.connect();
                bob.connect();
                // Sequences 1 to 25 at 20 ms apart, with sequence 3 empty: that end is followed by
                // fresh audio at 4, so it must be cancelled.
                for (int sequence = 1; sequence <= 25; sequence++) {
                    alice.mic(sequence == 3 ? new byte[0] : new byte[] {(byte) sequence}, sequence);
                    Thread.sleep(20);
                }
                alice.mic(new byte[0], 26);

                await("Bob sees Alice's audio end", () -> bob.sounds(alice).stream().anyMatch(data -> data.length == 0));
                List<byte[]> sounds = bob.sounds(alice);
                // 24 non-empty frames (1, 2, 4 to 25) plus the final end at 26 make 25, and the
                // end is last; the cancelled end never reached Bob.
                assertEquals(25, sounds.size());
                assertEquals(0, sounds.get(24).length);
            }
        }
    }

    @Test
    void stateUpdatesQuitsAndTimeoutsReachTheOthersAndCleanUp() throws Exception {
        try (StandIns standIns = new StandIns()) {
            // A 200 ms keep-alive lets alice's timeout happen well within await's 10 s limit.
            start(standIns, 200);
            try (Client alice = new Client(standIns, "Alice"); Client bob = new Client(standIns, "Bob")) {
                alice.requestSecret(20);
                bob.requestSecret(20);
                alice.connect();
                // Bob only requested a secret and never connected over UDP, yet his disabled state
                // still reaches Alice.
                standIns.server.sendPluginMessage(bob.player, "voicechat:update_state", new byte[] {1});
                // The state's first byte must be the 1 Bob sent, and bytes 2 to 17 are read as his
                // UUID.
                await("Alice gets Bob's disabled state", () -> alice.player.receivedPluginMessages("voicechat:state").stream()
                        .anyMatch(state -> state[0] == 1 && new SimpleVoiceChatBuffer(Arrays.copyOfRange(state, 2, 18)).readUuid().equals(bob.id)));

                standIns.server.removePlayer(bob.player);
                await("Alice gets Bob's removal", () -> alice.player.receivedPluginMessages("voicechat:remove_state").size() == 1);
                assertEquals(bob.id, new SimpleVoiceChatBuffer(alice.player.receivedPluginMessages("voicechat:remove_state").get(0)).readUuid());
                // The last route message for Bob after his removal unregisters his route.
                assertEquals("udp-route-unregister simple-voice-chat " + bob.id, last(routeMessages(bob.player)));

                // Alice's client never answers keep-alives, so the adapter times her out; at least
                // two keep-alives arrive first.
                await("Alice times out", () -> last(routeMessages(alice.player)).startsWith("udp-route-unregister simple-voice-chat " + alice.id));
                assertTrue(alice.count(KEEP_ALIVE) >= 2);
                await("both entities destroyed", () -> standIns.voiceCraft.entityIds().isEmpty());
            }
        }
    }

    /** Starts the plugin with the standalone adapter on a free port; returns the port. */
    private static int start(StandIns standIns, int keepAliveMillis) throws Exception {
        int port = StandIns.freeUdpPort();
        standIns.enablePlugin(Map.of(
                "config.adapters.simple-voice-chat.enabled", true,
                "config.adapters.simple-voice-chat.bind-host", "127.0.0.1",
                "config.adapters.simple-voice-chat.port", port,
                "config.adapters.simple-voice-chat.keep-alive-ms", keepAliveMillis));
        return port;
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Each message holds three UTF strings, joined here as for example "udp-route-register
     * simple-voice-chat <uuid>".
     */
    private static List<String> routeMessages(Player player) {
        return player.receivedPluginMessages(PluginMessageHandler.CHANNEL).stream().map(bytes -> {
            try {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
                return input.readUTF() + " " + input.readUTF() + " " + input.readUTF();
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }).toList();
    }

    /** An SVC client: a player listening on the secret channel and a UDP socket on loopback. */
    private static final class Client implements AutoCloseable {
        final StandIns standIns;
        final Player player;
        final UUID id;
        /**
         * Bound to an ephemeral loopback port; the adapter answers to this address.
         */
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        /**
         * Decrypted bodies; copy-on-write because the reader thread adds while test threads read.
         */
        final List<byte[]> received = new CopyOnWriteArrayList<>();
        /**
         * Set on the test thread by requestSecret and read by the reader thread, hence volatile.
         */
        volatile SimpleVoiceChatSecret secret;
        /**
         * Zero until requestSecret sets it from the answer; send targets it.
         */
        int port;

        Client(StandIns standIns, String name) throws Exception {
            this.standIns = standIns;
            player = standIns.join(name, 0, "voicechat:request_secret");
            id = player.getUniqueId();
            // A daemon thread, so a blocked receive never keeps the JVM alive.
            Thread reader = new Thread(this::read);
            reader.setDaemon(true);
            reader.start();
        }

        /** Asks for a secret; returns the port it names, or -1 when none came. */
        int requestSecret(int version) {
            // The version goes as a 4-byte big-endian int.
            standIns.server.sendPluginMessage(player, "voicechat:request_secret", ByteBuffer.allocate(4).putInt(version).array());
            // The answer is read right after sending with no wait; the newest answer wins when
            // requests repeat.
            List<byte[]> answers = player.receivedPluginMessages("voicechat:secret");
            if (answers.isEmpty()) return -1;
            SimpleVoiceChatBuffer input = new SimpleVoiceChatBuffer(answers.get(answers.size() - 1));
            // The answer holds 16 secret bytes, then the port as an int.
            secret = SimpleVoiceChatSecret.of(input.readBytes(16));
            return port = input.readInt();
        }

        void connect() throws Exception {
            send(secret, AUTH, body -> { body.writeUuid(id); body.writeBytes(secret.value()); });
            await("authenticated", () -> count(AUTH_ACK) == 1);
            send(secret, CHECK, body -> { });
            // Connected only once CHECK is acked and the states message has arrived.
            await("connection checked", () -> count(CHECK_ACK) == 1
                    && !player.receivedPluginMessages("voicechat:states").isEmpty());
        }

        void mic(byte[] data, long sequence) throws Exception {
            // A mic body holds the length-prefixed audio, the sequence, then false.
            send(secret, MIC, body -> { body.writeByteArray(data); body.writeLong(sequence); body.writeBoolean(false); });
        }

        /**
         * The outer frame holds MAGIC, the sender UUID in clear, then the encrypted body as a byte
         * array; the body starts with the type byte.
         */
        void send(SimpleVoiceChatSecret key, int type, Consumer<SimpleVoiceChatBuffer> writer) throws Exception {
            SimpleVoiceChatBuffer body = new SimpleVoiceChatBuffer();
            body.writeByte(type);
            writer.accept(body);
            SimpleVoiceChatBuffer frame = new SimpleVoiceChatBuffer();
            frame.writeByte(SimpleVoiceChatUdpCodec.MAGIC);
            frame.writeUuid(id);
            frame.writeByteArray(key.encrypt(body.toByteArray()));
            byte[] bytes = frame.toByteArray();
            socket.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        }

        long count(int type) {
            return received.stream().filter(packet -> packet[0] == type).count();
        }

        /** The audio of PLAYER_SOUND packets from that client's player, oldest first. */
        List<byte[]> sounds(Client from) {
            // The filter advances each buffer past 17 bytes and the sender UUID, so map then reads
            // the audio from the same position; each packet gets its own buffer.
            return received.stream().filter(packet -> packet[0] == SOUND).map(SimpleVoiceChatBuffer::new)
                    // type byte and channel id, then the sender
                    .filter(input -> input.readBytes(17) != null && input.readUuid().equals(from.id))
                    .map(input -> input.readByteArray(4096)).toList();
        }

        private void read() {
            // The buffer is reused for every datagram, so each one is copied to its real length
            // before parsing.
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                    socket.receive(datagram);
                    SimpleVoiceChatBuffer input = new SimpleVoiceChatBuffer(Arrays.copyOf(buffer, datagram.getLength()));
                    // Skips the magic byte; frames coming back carry no UUID before the encrypted
                    // body.
                    input.readByte();
                    // Datagrams that fail, including any that arrive before secret is set, are
                    // dropped by the empty catch; once close() runs, receive throws and the loop
                    // ends.
                    received.add(secret.decrypt(input.readByteArray(4096)));
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
