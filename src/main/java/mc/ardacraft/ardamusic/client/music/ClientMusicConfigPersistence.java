package mc.ardacraft.ardamusic.client.music;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mc.ardacraft.ardamusic.ArdaMusic;
import mc.ardacraft.ardamusic.config.MusicConfig;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Keeps the client's copy of the last synced music config in
 * {@code config/arda-music/client-music-config.json}, so the menu track can play on the title screen
 * at the next start before any server is joined.
 */
public final class ClientMusicConfigPersistence {
    /**
     * Pretty printing keeps the saved copy readable when opened by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ClientMusicConfigPersistence() {}

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("arda-music").resolve("client-music-config.json");
    }

    /** Loads the saved copy, if any, into the state and tells both runtimes. */
    public static void hydrateClientStateEarly(ClientMusicConfigState state, RegionMusicRuntime runtime,
            MenuMusicRuntime menuRuntime) {
        Path file = file();
        // Before the first sync there is no file, and the state keeps its defaults.
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            SavedState saved = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), SavedState.class);
            // A damaged or empty file leaves the defaults in place; the next sync rewrites it.
            if (saved == null || saved.config == null) {
                return;
            }
            // A file with "knownWorlds": null would set the field to null despite its initializer,
            // so it is replaced by an empty list.
            state.update(saved.config, saved.knownWorlds == null ? List.of() : saved.knownWorlds);
            // The runtimes are told only after the state holds the saved config, so they read the
            // new values.
            runtime.onConfigUpdated();
            menuRuntime.onConfigUpdated();
        } catch (Exception e) {
            ArdaMusic.LOGGER.warn("Could not read {}", file, e);
        }
    }

    /** Writes the state's current config as the saved copy. */
    public static void save(ClientMusicConfigState state) {
        Path file = file();
        try {
            // Does nothing when the folder already exists.
            Files.createDirectories(file.getParent());
            SavedState saved = new SavedState();
            saved.config = state.getConfig();
            saved.knownWorlds = state.getKnownWorlds();
            Files.writeString(file, GSON.toJson(saved) + "\n", StandardCharsets.UTF_8);
        } catch (Exception e) {
            ArdaMusic.LOGGER.warn("Could not write {}", file, e);
        }
    }

    /**
     * Field names are the JSON keys; renaming one leaves that field unread in files saved earlier.
     */
    private static final class SavedState {
        MusicConfig config;
        List<String> knownWorlds = new ArrayList<>();
    }
}
