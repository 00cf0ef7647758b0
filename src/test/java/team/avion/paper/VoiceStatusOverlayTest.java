/*
 * Checks the armor-stand overlay that vanilla players see above each other, showing another
 * player's voice state as a symbol in the stand's custom name. Each test enables the plugin with
 * overlay settings under the OVERLAY prefix, joins players at given x positions and polls with
 * awaitSymbol. seenBy scans the armor stands of every world for those shown to one viewer, so each
 * assertion is per viewer. In the first test the symbol for alice moves from "×" to "○" once an
 * app user is bound to her, then through speaking, muted and deafened.
 */
package team.avion.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class VoiceStatusOverlayTest {
    /**
     * Keys are built by appending a leaf name, so the prefix keeps its trailing dot.
     */
    private static final String OVERLAY = "config.voice.vanilla-status-overlay.";

    @Test
    void vanillaPairSeesEachOthersSymbolGoConnectedSpeakingMuted() throws Exception {
        try (StandIns standIns = new StandIns()) {
            // A grace of 0 ticks lets stands appear at once, and the speaking symbol and colour
            // are overridden so the "S" and AQUA checks below can only pass if these settings are
            // read.
            standIns.enablePlugin(Map.of(OVERLAY + "handshake-grace-ticks", 0,
                    OVERLAY + "symbols.speaking", "S", OVERLAY + "colors.speaking", "aqua"));
            Player alice = standIns.join("alice", 0);
            Player bob = standIns.join("bob", 5);

            awaitSymbol(bob, "×");
            // awaitSymbol has just required exactly one visible stand, so this is alice's, and
            // shownTo holding only bob means each stand is shown per viewer.
            ArmorStand aliceStand = seenBy(bob).get(0);
            assertEquals(Set.of(bob.getUniqueId()), aliceStand.shownTo());
            // Bob has no app user bound, so alice sees him as "×" throughout; the same check at
            // the end shows alice's changes never touch what she sees.
            awaitSymbol(alice, "×");

            standIns.voiceCraft.bindAppUser("alice");
            awaitSymbol(bob, "○");
            standIns.voiceCraft.speak("alice", new byte[] {1, 2, 3});
            awaitSymbol(bob, "S");
            assertEquals(NamedTextColor.AQUA, aliceStand.customName().color());
            // No audio follows the single speak call, so the speaking state lapses back to
            // connected.
            awaitSymbol(bob, "○"); // the hold time runs out without more audio
            standIns.voiceCraft.setMuted("alice", true);
            awaitSymbol(bob, "M");
            standIns.voiceCraft.setDeafened("alice", true);
            awaitSymbol(bob, "D");
            awaitSymbol(alice, "×");
        }
    }

    @Test
    void overlayLeavesOutModUsersFarViewersOtherWorldsAndWaitsOutTheGrace() throws Exception {
        try (StandIns standIns = new StandIns()) {
            // A grace of 20 ticks, which the timing assertion below expects to take at least 1000
            // ms.
            VoiceCraftJava plugin = standIns.enablePlugin(Map.of(OVERLAY + "handshake-grace-ticks", 20));
            long joined = System.currentTimeMillis();
            Player alice = standIns.join("alice", 0);
            Player bob = standIns.join("bob", 5);
            // Joining with a plugin channel registered marks svc as a mod user, who gets no stand
            // and sees none.
            Player svc = standIns.join("svc", 2, "voicechat:secret");
            Player plasmo = standIns.join("plasmo", 3);
            // The endpoint registration runs on the server thread, as the plugin's own code would.
            standIns.server.runSync(() -> plugin.getVoiceEndpointRegistry().connect("plasmo", plasmo));
            // At x = 100, far is out of range of everyone: it has a stand but no one sees it, and
            // it sees none.
            Player far = standIns.join("far", 100);
            Player nether = standIns.server.addPlayer("nether", UUID.randomUUID(),
                    new Location(standIns.server.getWorld("nether"), 0, 64, 0));

            // alice, bob and far get a stand, the mod users none; nether's is in its own world
            StandIns.await("the vanilla players' stands", () -> alice.getWorld().armorStands().size() == 3
                    && nether.getWorld().armorStands().size() == 1);
            assertTrue(System.currentTimeMillis() - joined >= 1000, "shown within the grace period");
            // Entity visibility is read on the server thread; alice and bob each see only the
            // other's stand.
            standIns.server.runSync(() -> {
                assertEquals(1, seenBy(alice).size());
                assertEquals(1, seenBy(bob).size());
                for (Player none : List.of(svc, plasmo, far, nether)) {
                    assertEquals(List.of(), seenBy(none), none.getName());
                }
            });
        }
    }

    /**
     * Goes through Bukkit.getServer(), so it reads whatever server the harness installed.
     */
    private static List<ArmorStand> seenBy(Player viewer) {
        return Bukkit.getServer().getWorlds().stream().flatMap(world -> world.armorStands().stream())
                .filter(stand -> stand.shownTo().contains(viewer.getUniqueId())).toList();
    }

    /**
     * Passes only when the viewer sees exactly one stand whose plain text content equals the
     * symbol.
     */
    private static void awaitSymbol(Player viewer, String symbol) throws InterruptedException {
        StandIns.await(viewer.getName() + " sees " + symbol, () -> seenBy(viewer).size() == 1
                && ((TextComponent) seenBy(viewer).get(0).customName()).content().equals(symbol));
    }
}
