package mc.ardacraft.ardamusic.config;

import java.util.ArrayList;
import java.util.List;

/** Music of one region: a priority track played first, shuffled tracks, and playback timings. */
public class RegionMusicConfig {
    /**
     * Null for none. A cleared priority track leaves no key in the saved JSON.
     */
    public String priorityTrack;
    public List<String> tracks = new ArrayList<>();
    public int gapMinSeconds = 0;
    public int gapMaxSeconds = 0;
    public double fadeOutSeconds = 2.0;
    public double fadeInSeconds = 2.0;
    public double crossfadeOverlapSeconds = 0.0;
}
