package team.avion.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import team.avion.adapter.VoiceEndpointListener;
import team.avion.adapter.VoiceEndpointState;
import team.avion.paper.voicecraft.PaperVoiceEndpointRegistry;
import voicecraft.server.VoiceCraftServer;

/**
 * Tests the endpoint registry, which joins the transports a player uses into one VoiceCraft
 * entity. The first test connects alice through transports "a" and "b" and checks that both share
 * one entity and that the priority list picks the primary. It then checks that removing the last
 * transport fires endpointRemoved and destroys the entity. The second test connects while
 * VoiceCraft is down and checks that the registry connects by itself once a server is listening on
 * that port. callSync and runSync run the registry calls through the server.
 */
class VoiceEndpointRegistryTest {

    @Test
    void twoTransportsShareOneEntityPriorityPicksThePrimaryAndTheLastOneRemovesIt() throws Exception {
        try (StandIns standIns = new StandIns()) {
            PaperVoiceEndpointRegistry registry = standIns.enablePlugin(
                    Map.of("config.adapters.client-priority", List.of("b", "a"))).getVoiceEndpointRegistry();
            Player alice = standIns.join("alice", 0);
            UUID id = alice.getUniqueId();
            List<String> removed = new CopyOnWriteArrayList<>();
            registry.registerListener(new VoiceEndpointListener() {
                public void endpointUpdated(VoiceEndpointState state) {
                }

                public void endpointRemoved(UUID playerId, String playerName) {
                    removed.add(playerName);
                }
            });

            // connect returns the entity id; connecting a second transport returns the same id and
            // creates no new entity.
            int entity = standIns.server.callSync(() -> registry.connect("a", alice)).getAsInt();
            assertEquals(OptionalInt.of(entity), standIns.server.callSync(() -> registry.connect("b", alice)));
            assertEquals(Set.of(entity), standIns.voiceCraft.entityIds());
            assertTrue(registry.isPrimary(id, "b"));
            assertFalse(registry.isPrimary(id, "a"));

            // After "b" leaves, "a" is primary again, and endpointRemoved is not called while a
            // transport remains.
            standIns.server.runSync(() -> registry.disconnect("b", id, "alice"));
            assertTrue(registry.isPrimary(id, "a"));
            assertEquals(List.of(), removed);
            // Removing the last transport fires endpointRemoved once with the name; the entity is
            // destroyed later, hence the await.
            standIns.server.runSync(() -> registry.disconnect("a", id, "alice"));
            assertFalse(registry.isConnected(id));
            assertEquals(List.of("alice"), removed);
            StandIns.await("the entity is destroyed", () -> standIns.voiceCraft.entityIds().isEmpty());
        }
    }

    @Test
    void transportLeftPendingIsConnectedOnceVoiceCraftIsReachable() throws Exception {
        try (StandIns standIns = new StandIns()) {
            int port = standIns.voiceCraft.port();
            // VoiceCraft is closed before the plugin starts, so the connect below gets an empty
            // result and the transport is left pending.
            standIns.voiceCraft.close();
            PaperVoiceEndpointRegistry registry = standIns.enablePlugin(Map.of()).getVoiceEndpointRegistry();
            Player alice = standIns.join("alice", 0);
            assertTrue(standIns.server.callSync(() -> registry.connect("a", alice)).isEmpty());

            // A new server on the same port and token; with no further connect call, the registry
            // connects alice and one entity appears.
            try (VoiceCraftServer voiceCraft = new VoiceCraftServer(port, "secret")) {
                voiceCraft.start();
                StandIns.await("the pending transport connects", () -> registry.isConnected(alice.getUniqueId(), "a"));
                assertEquals(1, voiceCraft.entityIds().size());
            }
        }
    }
}
