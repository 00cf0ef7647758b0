// Stand-in for Simple Voice Chat's plugin API: the Bukkit service through which add-ons register.
package de.maxhenkel.voicechat.api;

public interface BukkitVoicechatService {
    /** Initializes the plugin with the server API, then lets it register its event handlers. */
    void registerPlugin(VoicechatPlugin plugin);
}
