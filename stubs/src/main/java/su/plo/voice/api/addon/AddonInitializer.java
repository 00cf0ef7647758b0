// Stand-in for Plasmo Voice's AddonInitializer: callbacks of a loaded add-on.
package su.plo.voice.api.addon;

public interface AddonInitializer {
    /** Called once the add-on is loaded and the running server has been injected. */
    void onAddonInitialize();

    /** Called when the add-on is unloaded, or when Plasmo Voice shuts down. */
    default void onAddonShutdown() {
    }
}
