/*
 * Installs six global receivers, one per server packet type. The config sync packet carries
 * fallback lists, the menu track, region music, credits, volumes and known worlds. It fills the
 * three client states, saves the config to disk, then tells the region and menu runtimes and the
 * open mod screen. Region rows go only to an open panel screen, and edit results go to the open
 * mod screen's status line. Track info appears as a HUD overlay message, while the skip and
 * info-toggle packets drive the region runtime and the track info overlay.
 */
package mc.ardacraft.ardamusic.client.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardamusic.client.music.ClientMusicConfigPersistence;
import mc.ardacraft.ardamusic.client.music.ClientMusicCreditsState;
import mc.ardacraft.ardamusic.client.music.TrackInfoOverlay;
import mc.ardacraft.ardamusic.client.screen.ArdaMusicCreditsScreen;
import mc.ardacraft.ardamusic.client.screen.ArdaMusicPanelScreen;
import mc.ardacraft.ardamusic.client.screen.ArdaMusicSettingsModalScreen;
import mc.ardacraft.ardamusic.client.screen.ArdaMusicVolumeScreen;
import mc.ardacraft.ardamusic.client.screen.widget.RegionListWidget;
import mc.ardacraft.ardamusic.config.MusicConfig;
import mc.ardacraft.ardamusic.config.RegionMusicConfig;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Client receivers for the server's packets. Each payload is decoded in the callback, in the order
 * the server handler writes it, because the buffer is only valid there; the decoded values are then
 * applied on the client thread.
 */
public final class ArdaMusicClientNetworkHandler {
    private ArdaMusicClientNetworkHandler() {}

    public static void register() {
        // Reads must follow the server's write order exactly; a single field read out of place
        // shifts every later value.
        ClientPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.SYNC_MUSIC_CONFIG, (client, handler, buf, responseSender) -> {
            MusicConfig config = new MusicConfig();
            config.fallbackTracks = readStrings(buf);
            int worldCount = buf.method_10816();
            for (int i = 0; i < worldCount; i++) {
                String worldId = buf.method_19772();
                config.fallbackTracksByWorld.put(worldId, readStrings(buf));
            }
            // An empty menu track on the wire becomes null, meaning no menu track.
            config.menuTrack = emptyToNull(buf.method_19772());
            config.fallbackFadeOutSeconds = buf.readDouble();
            config.fallbackFadeInSeconds = buf.readDouble();
            config.fallbackCrossfadeOverlapSeconds = buf.readDouble();
            config.fallbackGapMinSeconds = buf.method_10816();
            config.fallbackGapMaxSeconds = buf.method_10816();
            int regionCount = buf.method_10816();
            for (int i = 0; i < regionCount; i++) {
                String regionId = buf.method_19772();
                RegionMusicConfig region = new RegionMusicConfig();
                // Per-region fields come in a different order from the global ones: the gap
                // VarInts come before the three fade doubles, and the track list comes last.
                region.priorityTrack = emptyToNull(buf.method_19772());
                region.gapMinSeconds = buf.method_10816();
                region.gapMaxSeconds = buf.method_10816();
                region.fadeOutSeconds = buf.readDouble();
                region.fadeInSeconds = buf.readDouble();
                region.crossfadeOverlapSeconds = buf.readDouble();
                region.tracks = readStrings(buf);
                config.regions.put(regionId, region);
            }
            Map<String, ClientMusicCreditsState.Credit> credits = new HashMap<>();
            int creditCount = buf.method_10816();
            for (int i = 0; i < creditCount; i++) {
                String trackId = buf.method_19772();
                // Both credit strings are read in the argument order, title then composer, and
                // each empty one becomes null.
                credits.put(trackId, new ClientMusicCreditsState.Credit(emptyToNull(buf.method_19772()),
                        emptyToNull(buf.method_19772())));
            }
            // Wire order is kept here, but the volume state copies the map into a HashMap on
            // update.
            Map<String, Float> volumes = new LinkedHashMap<>();
            int volumeCount = buf.method_10816();
            for (int i = 0; i < volumeCount; i++) {
                String trackId = buf.method_19772();
                // Stored as sent; ClientMusicVolumeState clamps to 0–2 only when a volume is read.
                volumes.put(trackId, buf.readFloat());
            }
            List<String> knownWorlds = readStrings(buf);

            // All three states are updated before the save and the runtime calls, so the runtimes
            // and screens read only the new values.
            client.execute(() -> {
                ArdaMusicClient.getMusicConfigState().update(config, knownWorlds);
                ArdaMusicClient.getMusicCreditsState().update(credits);
                ArdaMusicClient.getMusicVolumeState().update(volumes);
                // Writes the config and known worlds to client-music-config.json so the menu track
                // can play at the next start; a write failure is only logged.
                ClientMusicConfigPersistence.save(ArdaMusicClient.getMusicConfigState());
                ArdaMusicClient.getMusicRuntime().onConfigUpdated();
                ArdaMusicClient.getMenuMusicRuntime().onConfigUpdated();
                ArdaMusicClient.getMusicRuntime().onVolumesUpdated();
                ArdaMusicClient.getMenuMusicRuntime().onVolumesUpdated();
                // Only the one open screen is told, and only if it is one of these four mod
                // screens.
                class_437 screen = client.field_1755;
                if (screen instanceof ArdaMusicPanelScreen panel) {
                    panel.onMusicConfigUpdated();
                } else if (screen instanceof ArdaMusicSettingsModalScreen settings) {
                    settings.onMusicConfigUpdated();
                } else if (screen instanceof ArdaMusicVolumeScreen volume) {
                    volume.onMusicConfigUpdated();
                } else if (screen instanceof ArdaMusicCreditsScreen creditsScreen) {
                    creditsScreen.onMusicConfigUpdated();
                }
            });
        });

        // Each row is an id, a name, a parent id and a string list; an empty parent id becomes
        // null.
        ClientPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.SYNC_REGIONS, (client, handler, buf, responseSender) -> {
            List<RegionListWidget.RegionRow> rows = new ArrayList<>();
            int count = buf.method_10816();
            for (int i = 0; i < count; i++) {
                String regionId = buf.method_19772();
                String name = buf.method_19772();
                String parentId = emptyToNull(buf.method_19772());
                rows.add(new RegionListWidget.RegionRow(regionId, name, parentId, readStrings(buf)));
            }
            client.execute(() -> {
                // Rows that arrive while the panel is closed are dropped.
                if (client.field_1755 instanceof ArdaMusicPanelScreen panel) {
                    panel.setRegionRows(rows);
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.OP_RESULT, (client, handler, buf, responseSender) -> {
            // The leading boolean is read only to reach the message; the status text is shown the
            // same way for either value.
            buf.readBoolean();
            String message = buf.method_19772();
            client.execute(() -> showStatus(client, message));
        });

        ClientPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.CLIENT_TRACK_INFO, (client, handler, buf, responseSender) -> {
            String title = buf.method_19772();
            String composer = buf.method_19772();
            client.execute(() -> {
                // Skipped while the HUD object is null. Empty strings are not turned into null
                // here, so title "X" with an empty composer shows as "X - ".
                if (client.field_1705 != null) {
                    client.field_1705.method_1758(class_2561.method_43470(title + " - " + composer), false);
                }
            });
        });

        // This packet has no payload; the skip runs on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.CLIENT_SKIP_TRACK, (client, handler, buf, responseSender) ->
                client.execute(() -> ArdaMusicClient.getMusicRuntime().skipCurrentTrack()));

        ClientPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.INFO_TOGGLED, (client, handler, buf, responseSender) -> {
            // The overlay follows the state the server reports rather than flipping its own.
            boolean enabled = buf.readBoolean();
            client.execute(() -> TrackInfoOverlay.setEnabled(enabled));
        });
    }

    /** The server's answer to an edit goes to the status line of whichever mod screen is open. */
    private static void showStatus(class_310 client, String message) {
        // The instanceof chain picks at most one screen, so other screens drop the message.
        class_437 screen = client.field_1755;
        if (screen instanceof ArdaMusicPanelScreen panel) {
            panel.setStatusMessage(message);
        } else if (screen instanceof ArdaMusicSettingsModalScreen settings) {
            settings.setStatusMessage(message);
        } else if (screen instanceof ArdaMusicVolumeScreen volume) {
            volume.setStatusMessage(message);
        } else if (screen instanceof ArdaMusicCreditsScreen credits) {
            credits.setStatusMessage(message);
        }
    }

    /** A VarInt count followed by that many strings. */
    private static List<String> readStrings(class_2540 buf) {
        int count = buf.method_10816();
        // A string takes at least one byte, so the readable bytes bound how many can follow. The
        // capacity is capped at that bound and a negative count becomes 0. For example, a count of
        // 1,000,000 with 50 bytes left reserves room for 50 strings, though the loop still tries
        // count reads.
        List<String> strings = new ArrayList<>(Math.max(0, Math.min(count, buf.readableBytes())));
        for (int i = 0; i < count; i++) {
            strings.add(buf.method_19772());
        }
        return strings;
    }

    /** An empty string on the wire means none. */
    private static String emptyToNull(String value) {
        // Null is also mapped to null, so callers get a single "none" value.
        return value == null || value.isEmpty() ? null : value;
    }
}
