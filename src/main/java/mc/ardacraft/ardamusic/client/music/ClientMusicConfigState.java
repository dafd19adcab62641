package mc.ardacraft.ardamusic.client.music;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mc.ardacraft.ardamusic.config.MusicConfig;
import mc.ardacraft.ardamusic.config.RegionMusicConfig;

/**
 * The client's copy of the server's music config, replaced whole on each sync. Getters hand out
 * copies of the lists so readers on the client thread never see a half-applied sync.
 */
public final class ClientMusicConfigState {
    private MusicConfig config = new MusicConfig();
    private Map<String, RegionMusicView> regions = new HashMap<>();
    private List<String> knownWorlds = new ArrayList<>();

    /**
     * Stores config as given, not a copy; each caller passes a freshly built object. The region
     * views and world list are swapped in whole, so a reader sees either the old or the new set.
     */
    public synchronized void update(MusicConfig config, List<String> knownWorlds) {
        this.config = config;
        Map<String, RegionMusicView> views = new HashMap<>();
        // Region snapshots are taken here, once per sync, so getRegion does no copying.
        config.regions.forEach((id, region) -> views.put(id, new RegionMusicView(region)));
        this.regions = views;
        this.knownWorlds = new ArrayList<>(knownWorlds);
    }

    /** The config as last synced, for saving the client's copy. */
    public synchronized MusicConfig getConfig() {
        // The live object, not a copy; only for saving, so callers must not change it.
        return config;
    }

    public synchronized String getMenuTrack() {
        return config.menuTrack;
    }

    public synchronized List<String> getFallbackTracks() {
        return new ArrayList<>(config.fallbackTracks);
    }

    public synchronized Map<String, List<String>> getFallbackTracksByWorld() {
        // Copies the map only; the per-world lists inside are still the config's own.
        return new HashMap<>(config.fallbackTracksByWorld);
    }

    /** Only the world's own list; empty when the world has none. */
    public synchronized List<String> getFallbackTracksForWorldOnly(String worldId) {
        return new ArrayList<>(config.fallbackTracksByWorld.getOrDefault(worldId, List.of()));
    }

    /** The world's own list when it has tracks, else the global list. */
    public synchronized List<String> getEffectiveFallbackTracks(String worldId) {
        List<String> own = config.fallbackTracksByWorld.get(worldId);
        // An empty own list counts as none: a world mapped to [] uses the global list.
        return new ArrayList<>(own != null && !own.isEmpty() ? own : config.fallbackTracks);
    }

    public synchronized double getFallbackFadeOutSeconds() {
        return config.fallbackFadeOutSeconds;
    }

    public synchronized double getFallbackFadeInSeconds() {
        return config.fallbackFadeInSeconds;
    }

    public synchronized double getFallbackCrossfadeOverlapSeconds() {
        return config.fallbackCrossfadeOverlapSeconds;
    }

    public synchronized int getFallbackGapMinSeconds() {
        return config.fallbackGapMinSeconds;
    }

    public synchronized int getFallbackGapMaxSeconds() {
        return config.fallbackGapMaxSeconds;
    }

    public synchronized List<String> getKnownWorlds() {
        return new ArrayList<>(knownWorlds);
    }

    /** The region's music, or null when the server has no entry for it. */
    public synchronized RegionMusicView getRegion(String regionId) {
        return regions.get(regionId);
    }

    /** A read-only snapshot of one region's music; a null priority track means none. */
    public static final class RegionMusicView extends RegionMusicConfig {
        /**
         * Private, so only update builds views; tracks is copied, the other fields are values.
         */
        private RegionMusicView(RegionMusicConfig source) {
            this.priorityTrack = source.priorityTrack;
            this.tracks = new ArrayList<>(source.tracks);
            this.gapMinSeconds = source.gapMinSeconds;
            this.gapMaxSeconds = source.gapMaxSeconds;
            this.fadeOutSeconds = source.fadeOutSeconds;
            this.fadeInSeconds = source.fadeInSeconds;
            this.crossfadeOverlapSeconds = source.crossfadeOverlapSeconds;
        }
    }
}
