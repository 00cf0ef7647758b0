/*
 * Drives the Simple Voice Chat adapter through a VoicechatStandIn plugin registered as "voicechat"
 * before VoiceCraft.Java is enabled with the adapter switched on. Players connect on that side,
 * each test waits until the endpoint registry marks them connected, then pushes microphone data
 * and reads back what the VoicechatStandIn recorded as sent to each player. The harness VoiceCraft
 * server's entity and audio counters show that audio crosses the VoiceCraft core rather than going
 * straight from one player to another. The last two tests cover packets sent by other add-ons and
 * app users bound to players without the mod.
 */
package team.avion.paper.adapters.simplevoicechat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static team.avion.paper.StandIns.await;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;
import de.maxhenkel.voicechat.standin.VoicechatStandIn;
import su.plo.voice.standin.PlasmoVoiceStandIn;
import team.avion.paper.StandIns;
import team.avion.paper.VoiceCraftJava;

class PaperSimpleVoiceChatBridgeTest {
    /**
     * Three arbitrary bytes, compared byte for byte when they come back.
     */
    private static final byte[] OPUS = {1, 2, 3};

    /**
     * The voicechat plugin is added and enabled first, and the adapter flag is put into a copy of
     * the caller's map because Map.of maps are immutable.
     */
    private static VoicechatStandIn startWithVoicechat(StandIns standIns, Map<String, Object> config) throws Exception {
        VoicechatStandIn voicechat = new VoicechatStandIn();
        standIns.server.getPluginManager().addPlugin(voicechat, "voicechat");
        standIns.server.getPluginManager().enablePlugin(voicechat);
        Map<String, Object> all = new HashMap<>(config);
        all.put("config.adapters.simple-voice-chat.enabled", true);
        standIns.enablePlugin(all);
        return voicechat;
    }

    /**
     * The packets the voicechat plugin recorded as sent to that player, in order.
     */
    private static List<SoundPacket> heard(VoicechatStandIn voicechat, Player player) {
        return voicechat.sentTo(player.getUniqueId());
    }

    @Test
    void twoSvcPlayersHearEachOtherThroughTheCore() throws Exception {
        try (StandIns standIns = new StandIns()) {
            VoicechatStandIn voicechat = startWithVoicechat(standIns, Map.of());
            VoiceCraftJava plugin = standIns.plugin;
            Player alice = standIns.join("Alice", 0);
            Player bob = standIns.join("Bob", 5);
            voicechat.connect(alice);
            voicechat.connect(bob);
            await("both are registered", () -> plugin.getVoiceEndpointRegistry().isConnected(alice.getUniqueId())
                    && plugin.getVoiceEndpointRegistry().isConnected(bob.getUniqueId()));
            // One VoiceCraft entity per connected player.
            assertEquals(2, standIns.voiceCraft.entityIds().size());

            assertTrue(voicechat.microphone(alice, OPUS));
            await("Bob hears Alice", () -> heard(voicechat, bob).size() == 1);
            // Bob gets Alice's audio as an entity sound placed at Alice's UUID, with the Opus
            // bytes unchanged.
            EntitySoundPacket sound = (EntitySoundPacket) heard(voicechat, bob).get(0);
            assertArrayEquals(OPUS, sound.getOpusEncodedData());
            assertEquals(alice.getUniqueId(), sound.getEntityUuid());

            // An empty frame ends the spurt; Bob's second packet carries zero bytes.
            assertTrue(voicechat.microphone(alice, new byte[0]));
            await("the spurt ends for Bob", () -> heard(voicechat, bob).size() == 2);
            assertEquals(0, heard(voicechat, bob).get(1).getOpusEncodedData().length);
            // The speaker is never sent her own audio.
            assertTrue(heard(voicechat, alice).isEmpty());

            voicechat.setDisabled(bob, true);
            // Checked without waiting, so the disabled flag has to reach the session manager
            // before setDisabled returns.
            assertTrue(plugin.getSessionManager().playerVoiceState(bob.getUniqueId()).orElseThrow().voiceDisabled());

            // Disconnecting removes Alice's registry entry and her entity, leaving Bob's alone.
            voicechat.disconnect(alice);
            await("Alice's entity is destroyed", () -> standIns.voiceCraft.entityIds().size() == 1
                    && !plugin.getVoiceEndpointRegistry().isConnected(alice.getUniqueId()));
        }
    }

    /**
     * Bob is connected through both mods and Plasmo comes first in client-priority, so SVC is not
     * his primary transport.
     */
    @Test
    void onlyThePrimaryTransportSpeaksAndHearsThroughSvc() throws Exception {
        try (StandIns standIns = new StandIns()) {
            PlasmoVoiceStandIn plasmo = new PlasmoVoiceStandIn();
            standIns.server.getPluginManager().addPlugin(plasmo, "PlasmoVoice");
            standIns.server.getPluginManager().enablePlugin(plasmo);
            VoicechatStandIn voicechat = startWithVoicechat(standIns, Map.of("config.adapters.plasmo.enabled", true,
                    "config.adapters.client-priority", List.of("plasmo", "simple-voice-chat")));
            Player alice = standIns.join("Alice", 0);
            Player bob = standIns.join("Bob", 5);
            Player carol = standIns.join("Carol", 10);
            List.of(alice, bob, carol).forEach(voicechat::connect);
            plasmo.connect(bob);
            // Bob is awaited on "plasmo" specifically and Carol as the last SVC connection.
            await("all are registered", () -> standIns.plugin.getVoiceEndpointRegistry().isConnected(bob.getUniqueId(), "plasmo")
                    && standIns.plugin.getVoiceEndpointRegistry().isConnected(carol.getUniqueId()));

            // Accepted by the SVC side but not forwarded, since SVC is not Bob's primary
            // transport.
            assertTrue(voicechat.microphone(bob, OPUS));
            assertTrue(voicechat.microphone(alice, OPUS));
            await("Carol hears Alice", () -> !heard(voicechat, carol).isEmpty());
            // Only one packet reached the VoiceCraft server: Alice's, not Bob's.
            assertEquals(1, standIns.voiceCraft.receivedAudioPackets());
            assertEquals(alice.getUniqueId(), ((EntitySoundPacket) heard(voicechat, carol).get(0)).getEntityUuid());
            // Bob hears Alice through Plasmo, so nothing is sent to him over SVC.
            assertTrue(heard(voicechat, bob).isEmpty());
        }
    }

    @Test
    void addOnSoundPacketsReachTheirOneReceiverAsTheSamePacketType() throws Exception {
        try (StandIns standIns = new StandIns()) {
            VoicechatStandIn voicechat = startWithVoicechat(standIns, Map.of());
            Player alice = standIns.join("Alice", 0);
            Player bob = standIns.join("Bob", 5);
            voicechat.connect(alice);
            voicechat.connect(bob);
            await("both are registered", () -> standIns.voiceCraft.entityIds().size() == 2
                    && standIns.plugin.getVoiceEndpointRegistry().isPrimary(bob.getUniqueId(), "simple-voice-chat"));

            VoicechatServerApi api = voicechat.api();
            VoicechatConnection toBob = api.getConnectionOf(bob.getUniqueId());
            UUID addOn = UUID.randomUUID();
            // The three add-on packets share one sender but each has its own random channel id.
            api.sendEntitySoundPacketTo(toBob, api.createPacket().entitySoundPacketBuilder().channelId(UUID.randomUUID())
                    .sender(addOn).entityUuid(UUID.randomUUID()).opusEncodedData(OPUS).build());
            api.sendLocationalSoundPacketTo(toBob, api.createPacket().locationalSoundPacketBuilder()
                    .channelId(UUID.randomUUID()).sender(addOn).position(api.createPosition(1, 2, 3)).opusEncodedData(OPUS).build());
            api.sendStaticSoundPacketTo(toBob, api.createPacket().staticSoundPacketBuilder().channelId(UUID.randomUUID())
                    .sender(addOn).opusEncodedData(OPUS).build());

            await("Bob gets all three back", () -> heard(voicechat, bob).size() == 3);
            assertEquals(Set.of("EntitySoundPacket", "LocationalSoundPacket", "StaticSoundPacket"), heard(voicechat, bob).stream()
                    .map(packet -> packet.getClass().getInterfaces()[0].getSimpleName()).collect(Collectors.toSet()));
            heard(voicechat, bob).forEach(packet -> assertArrayEquals(OPUS, packet.getOpusEncodedData()));
            // Two player entities plus three more for the add-on packets.
            assertEquals(5, standIns.voiceCraft.entityIds().size());
            // Each add-on packet is delivered only to the connection it was addressed to.
            assertTrue(heard(voicechat, alice).isEmpty());
        }
    }

    @Test
    void appUserBoundToAPlayerWithoutTheModIsProjectedAndHeard() throws Exception {
        try (StandIns standIns = new StandIns()) {
            VoicechatStandIn voicechat = startWithVoicechat(standIns, Map.of());
            Player alice = standIns.join("Alice", 0);
            Player carl = standIns.join("Carl", 5);
            voicechat.connect(alice);
            await("Alice is registered", () -> standIns.plugin.getVoiceEndpointRegistry().isConnected(alice.getUniqueId()));

            // Carl never connects the mod; the bind alone makes the bridge open an SVC connection
            // for him.
            standIns.voiceCraft.bindAppUser("Carl");
            await("Carl is projected", () -> voicechat.api().getConnectionOf(carl.getUniqueId()).isConnected());
            standIns.voiceCraft.speak("Carl", OPUS);
            await("Alice hears Carl", () -> !heard(voicechat, alice).isEmpty());
            // Carl's app-user audio reaches Alice placed at Carl's player UUID.
            assertEquals(carl.getUniqueId(), ((EntitySoundPacket) heard(voicechat, alice).get(0)).getEntityUuid());
        }
    }
}
