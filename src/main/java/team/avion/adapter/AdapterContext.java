package team.avion.adapter;

/** What an adapter gets when it starts: the bridge to the shared VoiceCraft session. */
public record AdapterContext(VoiceCraftAudioBridge audioBridge) {}
