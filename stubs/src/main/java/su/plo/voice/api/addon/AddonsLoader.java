// Stand-in for Plasmo Voice's AddonsLoader: loads and unloads @Addon objects.
package su.plo.voice.api.addon;

public interface AddonsLoader {
    /**
     * Loads an @Addon object: injects the running server into its @InjectPlasmoVoice fields and
     * calls onAddonInitialize, at once when Plasmo Voice is running, otherwise once it starts.
     */
    void load(Object addon);

    /** Unloads an add-on, calling onAddonShutdown when it had been initialized. */
    void unload(Object addon);
}
