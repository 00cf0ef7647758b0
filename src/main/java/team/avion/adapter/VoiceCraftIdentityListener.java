package team.avion.adapter;

/** Observes shared VoiceCraft player identities without retaining platform-specific objects. */
public interface VoiceCraftIdentityListener {
    /**
     * Called with value records only, so listeners must not expect the native player object.
     */
    void entityIdentityRegistered(VoiceCraftEntityIdentity identity);
    void entityIdentityUnregistered(VoiceCraftEntityIdentity identity);
}
