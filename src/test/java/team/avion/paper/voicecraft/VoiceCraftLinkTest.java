/*
 * Exercises VoiceCraftSessionManager against the harness VoiceCraft server and against scripted
 * HTTP servers. Audio frames go out through sendAudioFrame and sendEntityAudioEnd and come back
 * asynchronously to every registered sink, so tests poll with await before asserting.
 * RecordingSink turns each frame and each end into a string, which lets the tests check order
 * within one entity's stream. Other tests cover app users bound to players, reconnecting after the
 * server goes away, and how returned audio with a missing sequence or an unknown route id is
 * handled.
 */
package team.avion.paper.voicecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static team.avion.paper.StandIns.await;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import team.avion.adapter.VoiceAudioAudience;
import team.avion.adapter.VoiceAudioFrame;
import team.avion.adapter.VoiceAudioSource;
import team.avion.adapter.VoiceCraftAudioSink;
import team.avion.adapter.VoiceCraftEntityIdentity;
import team.avion.paper.StandIns;
import team.avion.paper.VoiceCraftJava;
import voicecraft.server.VoiceCraftServer;

class VoiceCraftLinkTest {

    /** Records what reaches a sink as "entity:sequence" and "end:entity". */
    private static final class RecordingSink implements VoiceCraftAudioSink {
        /**
         * Copy-on-write because frames arrive on the link's threads while the test thread reads.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Kept whole so tests can check a frame's source player and origin adapter.
         */
        final List<VoiceAudioFrame> frames = new CopyOnWriteArrayList<>();

        @Override
        public void receiveAudioFrame(VoiceAudioFrame frame) {
            frames.add(frame);
            events.add(frame.source().voiceCraftEntityId() + ":" + frame.sequenceNumber());
        }

        @Override
        public void receiveEntityAudio(int entityId, int timestamp, float loudness, byte[] opusFrame) {
        }

        @Override
        public void receiveEntityAudioEnd(int entityId, long sequenceNumber) {
            // The sequence number of the end is not recorded, only which entity ended.
            events.add("end:" + entityId);
        }
    }

    private static VoiceAudioFrame frame(int entityId, UUID playerId, long sequence) {
        // The sequence is also passed cast to int and used as the first payload byte, so every
        // frame differs.
        return new VoiceAudioFrame(UUID.randomUUID(), "test", VoiceAudioSource.player(entityId, playerId, 30f),
                VoiceAudioAudience.PROXIMITY, sequence, (int) sequence, 1f, new byte[] {(byte) sequence, 1, 2});
    }

    @Test
    void framesComeBackToSinksInStreamOrderWithTheEndAfterThem() throws Exception {
        try (StandIns standIns = new StandIns()) {
            VoiceCraftSessionManager link = standIns.enablePlugin(Map.of()).getSessionManager();
            RecordingSink sink = new RecordingSink();
            link.registerAudioSink(sink);
            Player alice = standIns.join("Alice", 0);
            Player bob = standIns.join("Bob", 5);
            // getAsInt throws if creation failed, failing the test at once.
            int a = link.createEntityForPlayer(alice).getAsInt();
            int b = link.createEntityForPlayer(bob).getAsInt();
            // The entity is bound to the player's name as well as returned.
            assertEquals(a, link.getBoundEntityId("Alice").getAsInt());
            assertTrue(standIns.voiceCraft.entityIds().containsAll(List.of(a, b)));

            // Frames for the two entities are interleaved; the checks below only demand order
            // within each entity.
            for (long sequence = 0; sequence < 5; sequence++) {
                link.sendAudioFrame(frame(a, alice.getUniqueId(), sequence));
                link.sendAudioFrame(frame(b, bob.getUniqueId(), sequence));
            }
            // Sequence 5 follows the last frame, 4.
            link.sendEntityAudioEnd(a, 5);
            // 11 events are five frames per entity plus one end.
            await("both streams and the end came back", () -> sink.events.size() == 11);

            assertEquals(List.of(a + ":0", a + ":1", a + ":2", a + ":3", a + ":4", "end:" + a),
                    sink.events.stream().filter(event -> event.equals("end:" + a) || event.startsWith(a + ":")).toList());
            assertEquals(List.of(b + ":0", b + ":1", b + ":2", b + ":3", b + ":4"),
                    sink.events.stream().filter(event -> event.startsWith(b + ":")).toList());

            link.destroyManagedEntityForPlayer("Alice");
            // The binding is gone as soon as the call returns, while removal on the server is
            // awaited.
            assertTrue(link.getBoundEntityId("Alice").isEmpty());
            await("the entity is destroyed on the server", () -> !standIns.voiceCraft.entityIds().contains(a));
        }
    }

    @Test
    void anAppUserBoundToAPlayerIsHeardAndItsStateShared() throws Exception {
        try (StandIns standIns = new StandIns()) {
            VoiceCraftJava plugin = standIns.enablePlugin(Map.of());
            VoiceCraftSessionManager link = plugin.getSessionManager();
            RecordingSink sink = new RecordingSink();
            link.registerAudioSink(sink);
            Player alice = standIns.join("Alice", 0);

            // The server reports the entity id it created for the bound app user.
            int entityId = standIns.voiceCraft.bindAppUser("Alice");
            await("the bind arrived", () -> plugin.getPlayerBinds().getOrDefault("Alice", false));
            // The app user's entity is identified with Alice's UUID and name and the "voicecraft"
            // origin.
            assertEquals(new VoiceCraftEntityIdentity(entityId, alice.getUniqueId(), "Alice", "voicecraft"),
                    link.entityIdentity(entityId).orElseThrow());

            standIns.voiceCraft.speak("Alice", new byte[] {1}, new byte[] {2});
            standIns.voiceCraft.endSpeech("Alice");
            // Waiting for the end is enough, because the end is delivered after the frames that
            // precede it.
            await("the app user's speech arrived", () -> sink.events.contains("end:" + entityId));
            assertEquals(2, sink.frames.size());
            assertEquals(alice.getUniqueId(), sink.frames.get(0).source().playerId());
            assertEquals("voicecraft", sink.frames.get(0).originAdapter());

            standIns.voiceCraft.setMuted("Alice", true);
            standIns.voiceCraft.setDeafened("Alice", true);
            // Mute and deafen map to microphoneMuted and voiceDisabled on the player's shared
            // state.
            await("mute and deafen are shared", () -> link.playerVoiceState(alice.getUniqueId())
                    .filter(state -> state.microphoneMuted() && state.voiceDisabled()).isPresent());

            standIns.voiceCraft.unbindAppUser("Alice");
            // The bind entry stays in the map and flips to false.
            await("the unbind arrived", () -> !plugin.getPlayerBinds().get("Alice"));
            assertTrue(link.entityIdentity(entityId).isEmpty());
        }
    }

    @Test
    void aDroppedServerDisconnectsAndTheLinkLogsInAgainWhenItIsBack() throws Exception {
        try (StandIns standIns = new StandIns()) {
            VoiceCraftJava plugin = standIns.enablePlugin(Map.of());
            // Shutting the harness server down is what the link has to notice.
            standIns.voiceCraft.close();
            await("the link noticed", () -> !plugin.isConnected());
            // With no connection, creation returns empty and the reason is kept for
            // getLastCreateEntityFailure.
            assertTrue(plugin.getSessionManager().createEntityForPlayer(standIns.join("Alice", 0)).isEmpty());
            assertEquals("not connected to VoiceCraft", plugin.getSessionManager().getLastCreateEntityFailure());

            // A new server on the same port; the link must find it without being told.
            try (VoiceCraftServer restarted = new VoiceCraftServer(standIns.voiceCraft.port(), "secret")) {
                restarted.start();
                await("logged in again", plugin::isConnected);
                // One session means the link logged in once, not once per retry.
                assertEquals(1, restarted.sessionCount());
            }
        }
    }

    /** A VoiceCraft server of the test's own that answers each audio packet as the test says. */
    private static HttpServer scriptedServer(UnaryOperator<JsonObject> audioAnswer) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            JsonArray answer = new JsonArray();
            for (JsonElement element : JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("packets")) {
                JsonObject packet = element.getAsJsonObject();
                // Login is always accepted, audio packets go through the test's callback and are
                // dropped when it returns null, and any other packet is echoed back as is.
                switch (packet.get("type").getAsString()) {
                    case "login" -> answer.add(JsonParser.parseString("{\"type\":\"accept\",\"token\":\"t\"}"));
                    case "audio" -> {
                        JsonObject routed = audioAnswer.apply(packet);
                        if (routed != null) {
                            answer.add(routed);
                        }
                    }
                    default -> answer.add(packet);
                }
            }
            JsonObject body = new JsonObject();
            body.add("packets", answer);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void returnedAudioRulesMissingAndUnknownRoutes() throws Exception {
        // The frame with sequence 1 never comes back; the one after it is held until the end.
        HttpServer dropping = scriptedServer(packet -> packet.get("sequence").getAsLong() == 1 ? null : packet);
        try (StandIns standIns = new StandIns()) {
            // Points the link at the scripted server instead of the harness server.
            VoiceCraftSessionManager link = standIns.enablePlugin(Map.of(
                    "config.voicecraft.url", "http://127.0.0.1:" + dropping.getAddress().getPort())).getSessionManager();
            RecordingSink sink = new RecordingSink();
            link.registerAudioSink(sink);
            UUID player = UUID.randomUUID();
            for (long sequence = 0; sequence < 3; sequence++) {
                link.sendAudioFrame(frame(7, player, sequence));
            }
            await("the first frame came back", () -> sink.events.contains("7:0"));
            // Gives frame 2 time to come back; it must stay held behind the missing frame 1.
            Thread.sleep(100L);
            assertEquals(List.of("7:0"), sink.events);
            // The end, at sequence 3, releases the held frame 2 and then arrives itself.
            link.sendEntityAudioEnd(7, 3);
            await("the end came back", () -> sink.events.contains("end:7"));
            assertEquals(List.of("7:0", "7:2", "end:7"), sink.events);
        } finally {
            dropping.stop(0);
        }

        // A route id the plugin never sent is dropped and counted as unmatched.
        HttpServer rerouting = scriptedServer(packet -> {
            // A fresh random route id on each returned packet, so none matches a route the link
            // sent.
            packet.addProperty("routeId", UUID.randomUUID().toString());
            return packet;
        });
        try (StandIns standIns = new StandIns()) {
            // Debug logging is on so the correlation counters appear on the console.
            VoiceCraftSessionManager link = standIns.enablePlugin(Map.of("config.debug", true,
                    "config.voicecraft.url", "http://127.0.0.1:" + rerouting.getAddress().getPort())).getSessionManager();
            RecordingSink sink = new RecordingSink();
            link.registerAudioSink(sink);
            link.sendAudioFrame(frame(7, UUID.randomUUID(), 0));
            await("the unmatched return was counted", () -> standIns.console().stream()
                    .anyMatch(line -> line.contains("correlation(matched/unmatched)=0/1")));
            assertFalse(sink.events.contains("7:0"));
        } finally {
            rerouting.stop(0);
        }
    }
}
