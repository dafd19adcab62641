package mc.ardacraft.ardamusic.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The server's music config document, {@code config/arda-music/music-config.json}. */
public class MusicConfig {
    /**
     * Current document version. A file saved with an older number, such as 3, is migrated on
     * startup and written back with this number.
     */
    public int version = 5;
    /** Global fallback rotation, used in no music region when the world has no list of its own. */
    public List<String> fallbackTracks = new ArrayList<>();
    /** Fallback rotations by world id; a world listed here does not use the global list. */
    public Map<String, List<String>> fallbackTracksByWorld = new HashMap<>();
    /** Track played on the title screen; null for none. */
    public String menuTrack;
    /**
     * Startup repairs out-of-range timings. A fade-out of 45 is saved as 30, and an overlap of 10
     * is saved as 5.
     */
    public double fallbackFadeOutSeconds = 2.0;
    public double fallbackFadeInSeconds = 2.0;
    public double fallbackCrossfadeOverlapSeconds = 0.0;
    public int fallbackGapMinSeconds = 0;
    public int fallbackGapMaxSeconds = 0;
    public Map<String, RegionMusicConfig> regions = new HashMap<>();
}
