// Part of the Paper stand-in: adds the Simple Voice Chat and Plasmo Voice stand-in plugins.
package org.bukkit;

import de.maxhenkel.voicechat.standin.VoicechatStandIn;
import su.plo.voice.standin.PlasmoVoiceStandIn;

final class StandInPlugins {
    private StandInPlugins() {
    }

    static void add(Server server, boolean voicechat, boolean plasmo) {
        if (voicechat) {
            VoicechatStandIn standIn = new VoicechatStandIn();
            server.getPluginManager().addPlugin(standIn, "voicechat");
            server.getPluginManager().enablePlugin(standIn);
        }
        if (plasmo) {
            PlasmoVoiceStandIn plasmoStandIn = new PlasmoVoiceStandIn();
            server.getPluginManager().addPlugin(plasmoStandIn, "PlasmoVoice");
            server.getPluginManager().enablePlugin(plasmoStandIn);
        }
    }
}
