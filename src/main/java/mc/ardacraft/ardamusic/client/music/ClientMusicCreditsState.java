package mc.ardacraft.ardamusic.client.music;

import java.util.HashMap;
import java.util.Map;

/** The client's copy of the server's track credits, replaced whole on each sync. */
public final class ClientMusicCreditsState {
    private Map<String, Credit> credits = new HashMap<>();

    public synchronized void update(Map<String, Credit> credits) {
        this.credits = new HashMap<>(credits);
    }

    /** The track's credit, or null when it has none. */
    public synchronized Credit get(String trackId) {
        return credits.get(trackId);
    }

    /**
     * title and composer are null when the server sent an empty string for them.
     */
    public static final class Credit {
        public final String title;
        public final String composer;

        public Credit(String title, String composer) {
            this.title = title;
            this.composer = composer;
        }
    }
}
