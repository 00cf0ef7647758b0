package team.avion.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

import su.plo.voice.api.server.PlasmoVoiceServer;

import team.avion.adapter.AdapterContext;
import team.avion.adapter.VoiceAdapter;
import team.avion.common.platform.TargetCapabilities;
import team.avion.paper.adapters.plasmo.PaperPlasmoVoiceBridge;
import team.avion.paper.adapters.simplevoicechat.PaperSimpleVoiceChatAdapter;
import team.avion.paper.adapters.simplevoicechat.PaperSimpleVoiceChatBridge;
import team.avion.paper.dependencies.ManagedVoiceDependencyInstaller;
import team.avion.paper.messaging.PluginMessageHandler;
import team.avion.paper.utils.PaperLogger;
import team.avion.paper.voicecraft.PaperVoiceEndpointRegistry;
import team.avion.paper.voicecraft.PlayerVoiceStatusOverlay;
import team.avion.paper.voicecraft.VoiceCraftSessionManager;

/**
 * The plugin Paper starts: it connects to VoiceCraft, installs missing voice plugins, starts each
 * enabled voice adapter and the status overlay, and stops them all again on disable.
 */
public final class VoiceCraftJava extends JavaPlugin {
    private static final long RETRY_PENDING_TICKS = 40L;

    private static volatile VoiceCraftJava instance;

    public final PaperLogger Logger = new PaperLogger();

    private final Map<String, Boolean> playerBinds = new ConcurrentHashMap<>();
    private final List<VoiceAdapter> adapters = new ArrayList<>();
    private VoiceCraftSessionManager sessionManager;
    private PaperVoiceEndpointRegistry voiceEndpointRegistry;
    private PluginMessageHandler messageHandler;
    private PlayerVoiceStatusOverlay statusOverlay;
    private PaperPlasmoVoiceBridge plasmoBridge;

    public static VoiceCraftJava getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        messageHandler = new PluginMessageHandler(this);
        messageHandler.register();
        sessionManager = new VoiceCraftSessionManager(this);
        sessionManager.start();
        voiceEndpointRegistry = new PaperVoiceEndpointRegistry(this);
        new ManagedVoiceDependencyInstaller(this).installMissingEnabledDependencies();

        TargetCapabilities capabilities = TargetCapabilities.load(getClassLoader());
        AdapterContext context = new AdapterContext(sessionManager);
        if (adapterEnabled(capabilities, TargetCapabilities.SIMPLE_VOICE_CHAT, "Simple Voice Chat")) {
            // The native bridge takes the Simple Voice Chat slot when the voicechat plugin is loaded.
            startAdapter(getServer().getPluginManager().getPlugin("voicechat") != null
                    ? new PaperSimpleVoiceChatBridge(this)
                    : new PaperSimpleVoiceChatAdapter(this), context);
        }
        if (adapterEnabled(capabilities, TargetCapabilities.PLASMO_VOICE, "Plasmo Voice")) {
            if (getServer().getPluginManager().getPlugin("PlasmoVoice") == null) {
                Logger.warn("Plasmo Voice is enabled, but the PlasmoVoice plugin is not loaded; the adapter is not started.");
            } else {
                plasmoBridge = new PaperPlasmoVoiceBridge(this);
                PlasmoVoiceServer.getAddonsLoader().load(plasmoBridge);
                startAdapter(plasmoBridge, context);
            }
        }

        statusOverlay = new PlayerVoiceStatusOverlay(this);
        statusOverlay.start();
        getServer().getScheduler().runTaskTimer(this, voiceEndpointRegistry::retryPending,
                RETRY_PENDING_TICKS, RETRY_PENDING_TICKS);
        Logger.info(sessionManager.isConnected() ? "Enabled and connected to VoiceCraft." : "Enabled, not connected to VoiceCraft yet.");
    }

    @Override
    public void onDisable() {
        if (statusOverlay != null) {
            statusOverlay.stop();
        }
        for (int i = adapters.size() - 1; i >= 0; i--) {
            VoiceAdapter adapter = adapters.get(i);
            try {
                adapter.stop();
            } catch (Exception exception) {
                Logger.error("Could not stop the " + adapter.displayName() + " adapter: " + exception.getMessage());
            }
        }
        adapters.clear();
        if (plasmoBridge != null) {
            // The add-on was made for this run; Plasmo Voice may outlive it.
            PlasmoVoiceServer.getAddonsLoader().unload(plasmoBridge);
            plasmoBridge = null;
        }
        if (voiceEndpointRegistry != null) {
            voiceEndpointRegistry.clear();
        }
        if (sessionManager != null) {
            sessionManager.stop();
        }
        if (messageHandler != null) {
            messageHandler.unregister();
        }
        playerBinds.clear();
        instance = null;
    }

    private boolean adapterEnabled(TargetCapabilities capabilities, String adapterId, String displayName) {
        if (!getConfig().getBoolean("config.adapters." + adapterId + ".enabled", false)) {
            return false;
        }
        if (!capabilities.supports(adapterId)) {
            Logger.warn(capabilities.unsupportedMessage(displayName));
            return false;
        }
        return true;
    }

    /** A failing adapter is logged and left out; the others still start. */
    private void startAdapter(VoiceAdapter adapter, AdapterContext context) {
        try {
            adapter.start(context);
            adapters.add(adapter);
            Logger.info("Started the " + adapter.displayName() + " adapter.");
        } catch (Exception exception) {
            Logger.error("Could not start the " + adapter.displayName() + " adapter: " + exception.getMessage());
        }
    }

    public String getLanguage() {
        return getConfig().getString("config.language", "en");
    }

    public VoiceCraftSessionManager getSessionManager() {
        return sessionManager;
    }

    public PaperVoiceEndpointRegistry getVoiceEndpointRegistry() {
        return voiceEndpointRegistry;
    }

    /** VoiceCraft app users' binds by Minecraft player name: true while one is bound. */
    public Map<String, Boolean> getPlayerBinds() {
        return playerBinds;
    }

    public boolean isConnected() {
        return sessionManager != null && sessionManager.isConnected();
    }

    public PluginMessageHandler getMessageHandler() {
        return messageHandler;
    }
}
