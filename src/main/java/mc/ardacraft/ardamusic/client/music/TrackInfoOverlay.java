/*
 * Shows the current track's title, plus its composer when known, as a one-line message on the
 * client. It takes names from the credits state first and falls back to the file name.
 * showCurrentIfEnabled does this only when the static flag is on, and prefers the region track
 * over the menu track.
 */
package mc.ardacraft.ardamusic.client.music;

import java.util.Locale;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class TrackInfoOverlay {
    private static boolean infoOverlayEnabled;

    private TrackInfoOverlay() {}

    public static void setEnabled(boolean enabled) {
        infoOverlayEnabled = enabled;
    }

    public static boolean isEnabled() {
        return infoOverlayEnabled;
    }

    public static void showForTrack(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1705 == null) {
            return;
        }

        ClientMusicCreditsState.Credit credit = ArdaMusicClient.getMusicCreditsState().get(trackId);
        String titlePart = credit != null && credit.title != null && !credit.title.isBlank()
                ? credit.title : friendlyTrackName(trackId);
        String composerPart = credit != null && credit.composer != null && !credit.composer.isBlank()
                ? credit.composer : null;
        // Gives e.g. Title - Composer when a composer is known, or just the title without one.
        String line = composerPart == null ? titlePart : titlePart + " - " + composerPart;
        client.field_1705.method_1758(class_2561.method_43470(line), false);
    }

    public static void showCurrentIfEnabled() {
        if (!infoOverlayEnabled) return;
        String trackId = ArdaMusicClient.getMusicRuntime().getCurrentTrackId();
        if (trackId == null || trackId.isBlank()) {
            // Region music wins; the menu track is shown only when no region track is current.
            trackId = ArdaMusicClient.getMenuMusicRuntime().getCurrentTrackId();
        }
        if (trackId == null || trackId.isBlank()) return;
        showForTrack(trackId);
    }

    private static String friendlyTrackName(String trackId) {
        if (trackId == null || trackId.isBlank()) return "Unknown Track";
        String name = trackId;
        // Either separator counts, e.g. boss/Theme.ogg yields Theme. A name ending in a slash
        // keeps its full text, because nothing follows the slash.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < name.length()) {
            name = name.substring(slash + 1);
        }
        if (name.toLowerCase(Locale.ROOT).endsWith(".ogg")) {
            name = name.substring(0, name.length() - 4);
        }
        return name;
    }
}
