/*
 * Checks how the plugin bridges Plasmo Voice when a PlasmoVoiceStandIn is registered and enabled
 * in the server before the plugin. Each test starts with alice at x 0 and bob at x 5, both
 * connected through Plasmo, and setup waits until the endpoint registry lists both under the
 * "plasmo" transport. Tests push player audio, source audio or TCP packets in through plasmo. They
 * then check what the plugin sent back by reading the sources, frames, ends and broadcasts that
 * plasmo records. Most checks use StandIns.await because the results arrive on other threads.
 */
package team.avion.paper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.audio.source.ServerAudioSource;
import su.plo.voice.api.server.audio.source.ServerPlayerSource;
import su.plo.voice.proto.packets.tcp.clientbound.PlayerDisconnectPacket;
import su.plo.voice.proto.packets.tcp.clientbound.PlayerInfoUpdatePacket;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerAudioEndPacket;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerStatePacket;
import su.plo.voice.standin.PlasmoVoiceStandIn;
import su.plo.voice.standin.StandInSource;

class PlasmoVoiceBridgeTest {
    private StandIns standIns;
    private PlasmoVoiceStandIn plasmo;
    private VoiceCraftJava plugin;
    private Player alice;
    private Player bob;

    @BeforeEach
    void start() throws Exception {
        standIns = new StandIns();
        plasmo = new PlasmoVoiceStandIn();
        // Plasmo is added and enabled before enablePlugin, so it already exists when the plugin
        // starts with the Plasmo adapter switched on.
        standIns.server.getPluginManager().addPlugin(plasmo, "PlasmoVoice");
        standIns.server.getPluginManager().enablePlugin(plasmo);
        plugin = standIns.enablePlugin(Map.of("config.adapters.plasmo.enabled", true));
        alice = standIns.join("alice", 0);
        bob = standIns.join("bob", 5);
        plasmo.connect(alice);
        plasmo.connect(bob);
        // await polls every 20 ms and fails the test after 10 s.
        StandIns.await("both are connected through Plasmo", () -> connected(alice) && connected(bob));
    }

    @AfterEach
    void stop() {
        standIns.close();
    }

    private boolean connected(Player player) {
        return plugin.getVoiceEndpointRegistry().isConnected(player.getUniqueId(), "plasmo");
    }

    /**
     * Collects, in source order, the frames of every source that belongs to the speaker's UUID;
     * sources not bound to a player, such as static sources, are skipped.
     */
    private List<StandInSource.SentFrame> framesOf(Player speaker) {
        return plasmo.sources().stream()
                .filter(source -> source instanceof ServerPlayerSource playerSource
                        && playerSource.getPlayer().getInstance().getUuid().equals(speaker.getUniqueId()))
                .flatMap(source -> source.sentFrames().stream()).toList();
    }

    @Test
    void playerAudioComesBackThroughVoiceCraftAsProximitySourceFrame() throws Exception {
        byte[] opus = {1, 2, 3, 4};
        // Sequence 7 and distance 24 go in; the frame that comes back must keep the same opus
        // bytes and distance.
        assertTrue(plasmo.sendPlayerAudio(alice, opus, 7, (short) 24));

        StandIns.await("alice's frame is played", () -> !framesOf(alice).isEmpty());
        StandInSource.SentFrame frame = framesOf(alice).get(0);
        assertArrayEquals(opus, frame.opus());
        assertEquals(24, frame.distance());

        plasmo.disconnect(alice);
        // isConnected without a transport name turns false because Plasmo was alice's only
        // transport.
        StandIns.await("alice is removed", () -> !plugin.getVoiceEndpointRegistry().isConnected(alice.getUniqueId()));
    }

    @Test
    void audioEndIsDebouncedAndFreshAudioCancelsIt() throws Exception {
        plasmo.sendPlayerAudio(alice, new byte[] {1}, 1, (short) 30);
        StandIns.await("alice's frame is played", () -> !framesOf(alice).isEmpty());
        // Alice is the only speaker so far, so the first recorded source is hers; it is held so
        // later frames and ends can be counted on it.
        StandInSource source = plasmo.sources().get(0);

        // An end (sequence 2) followed at once by fresh audio (sequence 3): after 700 ms no end
        // has been played and both frames have, so the new audio cancelled the pending end.
        plasmo.sendTcp(alice, new PlayerAudioEndPacket(2));
        plasmo.sendPlayerAudio(alice, new byte[] {2}, 3, (short) 30);
        Thread.sleep(700);
        assertEquals(List.of(), source.sentEnds());
        assertEquals(2, source.sentFrames().size());

        plasmo.sendTcp(alice, new PlayerAudioEndPacket(4));
        // An end with no audio after it is played, though only after a delay, so it is awaited.
        StandIns.await("the end is played", () -> source.sentEnds().size() == 1);
    }

    @Test
    void playersOfOtherTransportsAreProjectedToPlasmoClients() throws Exception {
        // Carol joins but never connects through Plasmo; she reaches voiceCraft only as a bound
        // app user.
        Player carol = standIns.join("carol", 10);
        standIns.voiceCraft.bindAppUser("carol");
        StandIns.await("carol is announced", () -> plasmo.broadcasts().stream().anyMatch(packet ->
                packet instanceof PlayerInfoUpdatePacket info
                        && info.getPlayerInfo().getPlayerId().equals(carol.getUniqueId())));
        // Only carol is announced: alice and bob, who are Plasmo clients themselves, get no info
        // update.
        assertTrue(plasmo.broadcasts().stream().noneMatch(packet -> packet instanceof PlayerInfoUpdatePacket info
                && !info.getPlayerInfo().getPlayerId().equals(carol.getUniqueId())));

        Player dave = standIns.join("dave", 15);
        plasmo.connect(dave);
        // Dave connects after carol's broadcast, so he must get her info sent to him directly.
        StandIns.await("dave learns of carol", () -> plasmo.tcpSentTo(dave.getUniqueId()).stream()
                .anyMatch(packet -> packet instanceof PlayerInfoUpdatePacket info
                        && info.getPlayerInfo().getPlayerNick().equals("carol")));

        standIns.voiceCraft.unbindAppUser("carol");
        StandIns.await("carol is removed", () -> plasmo.broadcasts().stream().anyMatch(packet ->
                packet instanceof PlayerDisconnectPacket disconnect
                        && disconnect.getPlayerId().equals(carol.getUniqueId())));
    }

    @Test
    void sourceAudioGoesThroughAVirtualEntityAndStatePacketsArePublished() throws Exception {
        PlasmoVoiceServer voice = plasmo.voiceServer();
        // A static source at 1, 2, 3 in alice's world, on the "proximity" line and not tied to any
        // player.
        ServerAudioSource<?> source = voice.getSourceLineManager().getLineByName("proximity").orElseThrow()
                .createStaticSource(new ServerPos3d(voice.getMinecraftServer().getWorld(alice.getWorld()), 1, 2, 3), false);
        assertTrue(plasmo.sendSourceAudio(source, new byte[] {9, 9}, 1, (short) 16));
        StandIns.await("the source frame is played", () -> plasmo.sources().get(0).sentFrames().size() == 1);
        assertArrayEquals(new byte[] {9, 9}, plasmo.sources().get(0).sentFrames().get(0).opus());
        // Three entities: alice, bob and one more for the static source.
        assertEquals(3, standIns.voiceCraft.entityIds().size());

        // There is no await before the assertion, so bob's state (true, false) must already show
        // voiceDisabled when sendTcp returns.
        plasmo.sendTcp(bob, new PlayerStatePacket(true, false));
        assertTrue(plugin.getSessionManager().playerVoiceState(bob.getUniqueId()).orElseThrow().voiceDisabled());
    }
}
