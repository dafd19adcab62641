/*
 * Connects the client's music admin screen to the server's music, credit and volume services over
 * custom packets. register installs a join hook and one receiver per packet id. Each receiver
 * reads its fields on the receiving thread, then schedules the work with server.execute, so
 * services and players are touched on the server thread. Mutating requests first pass ensureAdmin,
 * then call a service that returns null on success or an error text, report the outcome through
 * sendOpResult, and on success push a fresh full snapshot with broadcastMusicConfig. Track-info
 * replies depend on INFO_ENABLED_PLAYERS, which toggleInfo flips per player.
 */
package mc.ardacraft.ardamusic.server.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mc.ardacraft.ardamusic.ArdaMusic;
import mc.ardacraft.ardamusic.config.MusicConfig;
import mc.ardacraft.ardamusic.config.RegionMusicConfig;
import mc.ardacraft.ardamusic.network.ArdaMusicPackets;
import mc.ardacraft.ardamusic.server.KnownWorldsDiscovery;
import mc.ardacraft.ardamusic.server.config.MusicCreditsService;
import mc.ardacraft.ardamusic.server.config.MusicVolumeService;
import mc.ardacraft.ardaregions.data.Region;
import mc.ardacraft.ardaregions.server.ServerRegionManager;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

public final class ArdaMusicServerNetworkHandler {
    /**
     * Holds the UUIDs of players who asked for now-playing credits. The field is private and only
     * toggleInfo adds or removes entries, so a player's choice lasts until they toggle again,
     * across reconnects. It is a plain HashSet and is read in the REPORT_TRACK_STARTED task on the
     * server thread.
     */
    private static final Set<UUID> INFO_ENABLED_PLAYERS = new HashSet<>();

    private ArdaMusicServerNetworkHandler() {}

    /**
     * Installs the join hook and every global receiver. The handlers share no state with each
     * other except INFO_ENABLED_PLAYERS and the services reached through ArdaMusic.
     */
    public static void register() {
        // Every joining player gets the full config once, deferred to the server thread. No admin
        // check applies here or to REQUEST_MUSIC_CONFIG, so any player can receive the snapshot.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> syncMusicConfig(handler.field_14140)));

        // The region tree is admin-only. A refused request gets a failure OP_RESULT instead of
        // SYNC_REGIONS.
        ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.REQUEST_REGIONS, (server, player, handler, buf, responseSender) -> {
            server.execute(() -> {
                if (!ensureAdmin(player)) {
                    return;
                }
                syncRegions(player);
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.REQUEST_MUSIC_CONFIG, (server, player, handler, buf, responseSender) -> {
            server.execute(() -> syncMusicConfig(player));
        });

        // This pattern is shared by all the mutation receivers. The strings are read from the
        // buffer before server.execute, so the deferred task only uses captured values. A null
        // from the service means success. The requester gets OP_RESULT with a fixed message or the
        // service's error text. Only on success is the snapshot resent to each player in the list
        // obtained through field_13995, so clients never receive a rejected change.
        ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.SET_PRIORITY_TRACK, (server, player, handler, buf, responseSender) -> {
            String regionId = buf.method_19772();
            String trackId = buf.method_19772();
            server.execute(() -> {
                if (!ensureAdmin(player)) {
                    return;
                }
                String error = ArdaMusic.getMusicConfigService().setPriorityTrack(regionId, trackId);
                sendOpResult(player, error == null, error == null ? "Priority track updated." : error);
                if (error == null) {
                    broadcastMusicConfig(player.field_13995.method_3760().method_14571());
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.ADD_TRACK, (server, player, handler, buf, responseSender) -> {
            String regionId = buf.method_19772();
            String trackId = buf.method_19772();
            server.execute(() -> {
                if (!ensureAdmin(player)) {
                    return;
                }
                String error = ArdaMusic.getMusicConfigService().addTrack(regionId, trackId);
                sendOpResult(player, error == null, error == null ? "Track added." : error);
                if (error == null) {
                    broadcastMusicConfig(player.field_13995.method_3760().method_14571());
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.REMOVE_TRACK, (server, player, handler, buf, responseSender) -> {
            String regionId = buf.method_19772();
            String trackId = buf.method_19772();
            server.execute(() -> {
                if (!ensureAdmin(player)) {
                    return;
                }
                String error = ArdaMusic.getMusicConfigService().removeTrack(regionId, trackId);
                sendOpResult(player, error == null, error == null ? "Track removed." : error);
                if (error == null) {
                    broadcastMusicConfig(player.field_13995.method_3760().method_14571());
                }
            });
        });
 
        // The read order is the region id, two ints for the gap range, then the fade-out, fade-in
        // and overlap doubles. The client must write them in exactly this order, which differs
        // from SET_FALLBACK_PLAYBACK.
        ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.SET_REGION_PLAYBACK, (server, player, handler, buf, responseSender) -> {
            String regionId = buf.method_19772();
            int gapMinSeconds = buf.method_10816();
            int gapMaxSeconds = buf.method_10816();
            double fadeOutSeconds = buf.readDouble();
            double fadeInSeconds = buf.readDouble();
            double overlapSeconds = buf.readDouble();
            server.execute(() -> {
                if (!ensureAdmin(player)) {
                    return;
                }
                String error = ArdaMusic.getMusicConfigService().setRegionPlayback(
                        regionId,
                        gapMinSeconds,
                        gapMaxSeconds,
                        fadeOutSeconds,
                        fadeInSeconds,
                        overlapSeconds
                );
                sendOpResult(player, error == null, error == null ? "Region playback updated." : error);
                if (error == null) {
                    broadcastMusicConfig(player.field_13995.method_3760().method_14571());
                }
            });
        });

        // A null or blank world id routes the list to the global fallback tracks. Any other id
        // replaces that world's own list.
        ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.SET_FALLBACK_TRACKS, (server, player, handler, buf, responseSender) -> {
            String worldId = buf.method_19772();
            int count = buf.method_10816();
            // The initial capacity is bounded by the readable bytes and floored at zero. For
            // example, a count of 1000000 with 40 readable bytes gives a capacity of 40. A
            // negative count gives 0, and the loop below never runs.
            List<String> tracks = new ArrayList<>(Math.max(0, Math.min(count, buf.readableBytes())));
            for (int i = 0; i < count; i++) {
                tracks.add(buf.method_19772());
            }
            server.execute(() -> {
                if (!ensureAdmin(player)) {
                    return;
                }
                String error = (worldId != null && !worldId.isBlank())
                        ? ArdaMusic.getMusicConfigService().setFallbackTracksForWorld(worldId, tracks)
                        : ArdaMusic.getMusicConfigService().setFallbackTracks(tracks);
                sendOpResult(player, error == null, error == null ? "Fallback tracks updated." : error);
                if (error == null) {
                    broadcastMusicConfig(player.field_13995.method_3760().method_14571());
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.SET_MENU_TRACK, (server, player, handler, buf, responseSender) -> {
            String trackId = buf.method_19772();
            server.execute(() -> {
                if (!ensureAdmin(player)) {
                    return;
                }
                String error = ArdaMusic.getMusicConfigService().setMenuTrack(trackId);
                sendOpResult(player, error == null, error == null ? "Menu track updated." : error);
                if (error == null) {
                    broadcastMusicConfig(player.field_13995.method_3760().method_14571());
                }
            });
        });

        // Here the three fade doubles come before the two gap ints, the reverse of
        // SET_REGION_PLAYBACK. This matches the global playback block written in syncMusicConfig.
        ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.SET_FALLBACK_PLAYBACK, (server, player, handler, buf, responseSender) -> {
            double fadeOut = buf.readDouble();
            double fadeIn = buf.readDouble();
            double overlap = buf.readDouble();
            int gapMin = buf.method_10816();
            int gapMax = buf.method_10816();
            server.execute(() -> {
                if (!ensureAdmin(player)) {
                    return;
                }
                String error = ArdaMusic.getMusicConfigService().setFallbackPlayback(fadeOut, fadeIn, overlap, gapMin, gapMax);
                sendOpResult(player, error == null, error == null ? "Fallback playback updated." : error);
                if (error == null) {
                    broadcastMusicConfig(player.field_13995.method_3760().method_14571());
                }
            });
        });

        // Credits and volumes live in their own services but are part of the same snapshot, so a
        // change to either is broadcast just like a config change.
        ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.SET_TRACK_CREDIT, (server, player, handler, buf, responseSender) -> {
            String trackId = buf.method_19772();
            String title = buf.method_19772();
            String composer = buf.method_19772();
            server.execute(() -> {
                if (!ensureAdmin(player)) {
                    return;
                }
                String error = ArdaMusic.getMusicCreditsService().setCredit(trackId, title, composer);
                sendOpResult(player, error == null, error == null ? "Track credit updated." : error);
                if (error == null) {
                    broadcastMusicConfig(player.field_13995.method_3760().method_14571());
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.SET_TRACK_VOLUME, (server, player, handler, buf, responseSender) -> {
            String trackId = buf.method_19772();
            // The volume goes to setVolume as read; whether it is accepted is decided by that
            // service's error return.
            float volume = buf.readFloat();
            server.execute(() -> {
                if (!ensureAdmin(player)) {
                    return;
                }
                String error = ArdaMusic.getMusicVolumeService().setVolume(trackId, volume);
                sendOpResult(player, error == null, error == null ? "Track volume updated." : error);
                if (error == null) {
                    broadcastMusicConfig(player.field_13995.method_3760().method_14571());
                }
            });
        });

        // There is no admin check because the task only replies to the sender. A reply is sent
        // only when the track is in-game and the sender is in INFO_ENABLED_PLAYERS.
        ServerPlayNetworking.registerGlobalReceiver(ArdaMusicPackets.REPORT_TRACK_STARTED, (server, player, handler, buf, responseSender) -> {
            String trackId = buf.method_19772();
            boolean inGameTrack = buf.readBoolean();
            server.execute(() -> {
                if (!inGameTrack || !INFO_ENABLED_PLAYERS.contains(player.method_5667())) {
                    return;
                }
                MusicCreditsService.CreditEntry credit = ArdaMusic.getMusicCreditsService().getCredit(trackId);
                String fallbackTitle = friendlyTrackName(trackId);
                // Blank or missing credit fields fall back independently. A credit with a title
                // but a blank composer yields that title and "Unknown Composer". No credit at all
                // yields the cleaned name from friendlyTrackName plus "Unknown Composer".
                String title = (credit != null && credit.title != null && !credit.title.isBlank()) ? credit.title : fallbackTitle;
                String composer = (credit != null && credit.composer != null && !credit.composer.isBlank()) ? credit.composer : "Unknown Composer";

                // The reply carries the title, then the composer, as two strings.
                class_2540 out = new class_2540(Unpooled.buffer());
                out.method_10814(title);
                out.method_10814(composer);
                ServerPlayNetworking.send(player, ArdaMusicPackets.CLIENT_TRACK_INFO, out);
            });
        });
    }

    /**
     * The payload is empty; the packet id alone carries the request.
     */
    public static void sendSkipTrack(class_3222 player) {
        ServerPlayNetworking.send(player, ArdaMusicPackets.CLIENT_SKIP_TRACK, new class_2540(Unpooled.buffer()));
    }

    /**
     * Flips the player's membership, sends the new state to that client and returns it to the
     * caller. For example, a first call adds the UUID and sends true, and a second call removes it
     * and sends false.
     */
    public static boolean toggleInfo(class_3222 player) {
        UUID uuid = player.method_5667();
        boolean enabled;
        if (INFO_ENABLED_PLAYERS.contains(uuid)) {
            INFO_ENABLED_PLAYERS.remove(uuid);
            enabled = false;
        } else {
            INFO_ENABLED_PLAYERS.add(uuid);
            enabled = true;
        }
        class_2540 out = new class_2540(Unpooled.buffer());
        out.writeBoolean(enabled);
        ServerPlayNetworking.send(player, ArdaMusicPackets.INFO_TOGGLED, out);
        return enabled;
    }

    /**
     * Checks the ardamusic.admin node through the fabric-permissions API, with 2 as the fallback
     * permission level. A failed check already notifies the player, so callers just return.
     */
    private static boolean ensureAdmin(class_3222 player) {
        if (!Permissions.check(player, "ardamusic.admin", 2)) {
            sendOpResult(player, false, "Missing permission: ardamusic.admin");
            return false;
        }
        return true;
    }

    /**
     * Sends every region with its name, parent id and children, so the receiver can rebuild the
     * hierarchy.
     */
    private static void syncRegions(class_3222 player) {
        Map<String, Region> regions = ServerRegionManager.getInstance().getAllRegions();
        // This first pass builds child lists from parent links. They are used only for regions
        // whose own children list is null or empty.
        Map<String, List<String>> childrenByParent = new HashMap<>();
        for (Region region : regions.values()) {
            String parentId = region.getParentId();
            if (parentId == null || parentId.isBlank()) {
                continue;
            }
            childrenByParent.computeIfAbsent(parentId, key -> new ArrayList<>()).add(region.getId());
        }

        // The wire layout is the region count, then for each region its id, its name, its parent
        // id (a null name or parent is sent as an empty string), a child count and the child ids.
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10804(regions.size());
        for (Region region : regions.values()) {
            out.method_10814(region.getId());
            out.method_10814(region.getName() == null ? "" : region.getName());
            out.method_10814(region.getParentId() == null ? "" : region.getParentId());

            List<String> children = new ArrayList<>();
            // For example, if regions B and C name A as parent but A stores no children, A is sent
            // with children B and C in map iteration order. If A stores only B, just B is sent,
            // even though C also points at A.
            if (region.getChildrenIds() != null && !region.getChildrenIds().isEmpty()) {
                children.addAll(region.getChildrenIds());
            } else {
                children.addAll(childrenByParent.getOrDefault(region.getId(), List.of()));
            }
            out.method_10804(children.size());
            for (String childId : children) {
                out.method_10814(childId);
            }
        }
        ServerPlayNetworking.send(player, ArdaMusicPackets.SYNC_REGIONS, out);
    }

    /**
     * Serialises the config snapshot, the credits, the volumes and the known worlds into one
     * packet. The client must read the sections in this exact order: global fallback list,
     * per-world lists, menu track, global playback, region configs, credits, volumes, worlds.
     */
    private static void syncMusicConfig(class_3222 player) {
        MusicConfig snapshot = ArdaMusic.getMusicConfigService().snapshot();

        class_2540 out = new class_2540(Unpooled.buffer());
        // Global fallback tracks
        out.method_10804(snapshot.fallbackTracks.size());
        for (String track : snapshot.fallbackTracks) {
            out.method_10814(track);
        }

        // Per-world fallback tracks
        Map<String, List<String>> byWorld = snapshot.fallbackTracksByWorld;
        // A null or empty map is written as a zero count, so the client reads it the same way as
        // an empty one.
        if (byWorld == null || byWorld.isEmpty()) {
            out.method_10804(0);
        } else {
            out.method_10804(byWorld.size());
            for (Map.Entry<String, List<String>> e : byWorld.entrySet()) {
                // A null key is sent as an empty string and a null list as a zero count rather
                // than being skipped, so the number of entries always matches the count written
                // above.
                out.method_10814(e.getKey() == null ? "" : e.getKey());
                List<String> list = e.getValue();
                out.method_10804(list == null ? 0 : list.size());
                if (list != null) {
                    for (String t : list) {
                        out.method_10814(t);
                    }
                }
            }
        }

        // Menu track
        out.method_10814(snapshot.menuTrack == null ? "" : snapshot.menuTrack);

        // Global playback
        out.writeDouble(Math.max(0.0, snapshot.fallbackFadeOutSeconds));
        out.writeDouble(Math.max(0.0, snapshot.fallbackFadeInSeconds));
        out.writeDouble(Math.max(0.0, snapshot.fallbackCrossfadeOverlapSeconds));
        // Negative durations and gaps are clamped to zero only on the wire. For example, a stored
        // gap of -5 is sent as 0, while the snapshot itself is left unchanged.
        out.method_10804(Math.max(0, snapshot.fallbackGapMinSeconds));
        out.method_10804(Math.max(0, snapshot.fallbackGapMaxSeconds));

        // Region configs
        out.method_10804(snapshot.regions.size());
        for (Map.Entry<String, RegionMusicConfig> entry : snapshot.regions.entrySet()) {
            out.method_10814(entry.getKey());
            RegionMusicConfig value = entry.getValue();

            // A region with no priority track sends an empty string.
            out.method_10814(value.priorityTrack == null ? "" : value.priorityTrack);

            // Within a region the gaps come before the fades, unlike the global block but in the
            // same order as SET_REGION_PLAYBACK reads them.
            out.method_10804(Math.max(0, value.gapMinSeconds));
            out.method_10804(Math.max(0, value.gapMaxSeconds));
            out.writeDouble(Math.max(0.0, value.fadeOutSeconds));
            out.writeDouble(Math.max(0.0, value.fadeInSeconds));
            out.writeDouble(Math.max(0.0, value.crossfadeOverlapSeconds));

            out.method_10804(value.tracks.size());
            for (String track : value.tracks) {
                out.method_10814(track);
            }
        }

        // A null credit entry is sent with an empty title and an empty composer, so every key
        // still gets both strings.
        Map<String, MusicCreditsService.CreditEntry> credits = ArdaMusic.getMusicCreditsService().snapshot();
        out.method_10804(credits.size());
        for (Map.Entry<String, MusicCreditsService.CreditEntry> entry : credits.entrySet()) {
            MusicCreditsService.CreditEntry credit = entry.getValue();
            out.method_10814(entry.getKey() == null ? "" : entry.getKey());
            out.method_10814((credit == null || credit.title == null) ? "" : credit.title);
            out.method_10814((credit == null || credit.composer == null) ? "" : credit.composer);
        }

        Map<String, Float> volumes = ArdaMusic.getMusicVolumeService().snapshot();
        out.method_10804(volumes.size());
        for (Map.Entry<String, Float> entry : volumes.entrySet()) {
            out.method_10814(entry.getKey() == null ? "" : entry.getKey());
            // A missing volume is sent as the default volume.
            out.writeFloat(entry.getValue() == null ? MusicVolumeService.DEFAULT_VOLUME : entry.getValue());
        }

        // Worlds known to the server
        List<String> knownWorlds = KnownWorldsDiscovery.listWorldIds(player.field_13995);
        // World ids come from KnownWorldsDiscovery for the object in field_13995, and are
        // recomputed for every player synced.
        out.method_10804(knownWorlds.size());
        for (String id : knownWorlds) {
            out.method_10814(id == null ? "" : id);
        }

        ServerPlayNetworking.send(player, ArdaMusicPackets.SYNC_MUSIC_CONFIG, out);
    }

    /**
     * Resends the full snapshot to each player in turn. Each player gets a separately built buffer
     * and a fresh read of the services.
     */
    private static void broadcastMusicConfig(List<class_3222> players) {
        for (class_3222 player : players) {
            syncMusicConfig(player);
        }
    }

    /**
     * The result packet is a success flag followed by the message; a null message is sent as an
     * empty string.
     */
    private static void sendOpResult(class_3222 player, boolean success, String message) {
        class_2540 out = new class_2540(Unpooled.buffer());
        out.writeBoolean(success);
        out.method_10814(message == null ? "" : message);
        ServerPlayNetworking.send(player, ArdaMusicPackets.OP_RESULT, out);
    }

    /**
     * Turns a track id into a display name by taking the last path segment and dropping an ".ogg"
     * ending. For example, "music/shire/Theme.ogg" becomes "Theme".
     */
    private static String friendlyTrackName(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return "Unknown Track";
        }

        String name = trackId;
        // Both separator kinds are checked, so "music\shire\Theme.ogg" also gives "Theme". With a
        // trailing separator, as in "music/", nothing follows it, so the id is kept whole.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < name.length()) {
            name = name.substring(slash + 1);
        }
        // The extension check ignores case, so "Theme.OGG" also loses its last four characters.
        // Any other extension is kept.
        if (name.toLowerCase(Locale.ROOT).endsWith(".ogg")) {
            name = name.substring(0, name.length() - 4);
        }
        return name;
    }
}
