package mc.ardacraft.ardamusic.client.music;

import java.util.HashMap;
import java.util.Map;

import mc.ardacraft.ardamusic.server.config.MusicVolumeService;

/** The client's copy of the server's per-track volume multipliers (0–2), replaced whole on each sync. */
public final class ClientMusicVolumeState {
    private Map<String, Float> volumes = new HashMap<>();

    public synchronized void update(Map<String, Float> volumes) {
        this.volumes = new HashMap<>(volumes);
    }

    /** The track's multiplier, 1.0 when it has none. */
    public synchronized float getVolume(String trackId) {
        Float stored = volumes.get(trackId);
        // Stored values are clamped again on read, so an out-of-range value from a sync still
        // lands in 0–2.
        return stored == null ? MusicVolumeService.DEFAULT_VOLUME : clampVolume(stored);
    }

    /** Clamps to 0–2, the same range the server stores. */
    public static float clampVolume(float volume) {
        return MusicVolumeService.clampVolume(volume);
    }

    /**
     * Maps the 0–2 multiplier onto the sound engine's 0–1 volume, so the default multiplier of 1
     * plays at half the engine's range and 2 at its full range.
     */
    public static float toEngineVolume(float volume) {
        // For example 1.5 gives 0.75, and 3 is clamped to 2 first and gives 1.0.
        return clampVolume(volume) / MusicVolumeService.MAX_VOLUME;
    }
}
