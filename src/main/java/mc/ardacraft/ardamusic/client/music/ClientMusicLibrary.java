/*
 * Keeps a sorted list of the .ogg files found under the config folder's arda-music/library
 * directory, rebuilt by rescan, and answers membership and path lookups against it. Every method
 * is synchronized, and rescan swaps in a whole new list, so readers see either the old list or the
 * new one.
 */
package mc.ardacraft.ardamusic.client.music;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import mc.ardacraft.ardamusic.ArdaMusic;

import net.fabricmc.loader.api.FabricLoader;

public final class ClientMusicLibrary {
    private final Path root;
    private List<String> tracks = new ArrayList<>();

    public ClientMusicLibrary() {
        this.root = FabricLoader.getInstance().getConfigDir().resolve("arda-music").resolve("library");
    }

    public synchronized void rescan() {
        try {
            Files.createDirectories(root);
            List<String> found = new ArrayList<>();
            try (Stream<Path> stream = Files.walk(root)) {
                stream.filter(Files::isRegularFile)
                      .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ogg"))
                      .forEach(path -> {
                          // Entries are relative to the root and use forward slashes, e.g. a file
                          // at boss/Theme.OGG under the root is stored as boss/Theme.OGG. The
                          // extension test ignores case, but the stored name keeps its case, and
                          // hasTrack matches exactly.
                          String relative = root.relativize(path).toString().replace("\\", "/");
                          found.add(relative);
                      });
            }
            found.sort(Comparator.naturalOrder());
            this.tracks = found;
        } catch (IOException | UncheckedIOException e) {
            // On any I/O failure, including one the walk throws unchecked for a folder it cannot
            // read, the library becomes empty rather than keeping stale entries.
            this.tracks = new ArrayList<>();
            ArdaMusic.LOGGER.warn("Music library scan failed for {}", root, e);
        }
    }

    public synchronized List<String> getAllTracks() {
        return new ArrayList<>(tracks);
    }

    public synchronized boolean hasTrack(String trackId) {
        return tracks.contains(trackId);
    }

    public synchronized Path resolveTrackPath(String trackId) {
        if (trackId == null || trackId.isBlank()) return null;
        // This only builds the path and does not check that the file exists, which the player does
        // before playing.
        return root.resolve(trackId.replace("\\", "/")).normalize();
    }
}
