/*
 * Declares one channel constant per message, each built by id from the ardamusic namespace and a
 * snake_case path. They are grouped as requests the client sends and messages the server sends
 * back or pushes. The resulting names are what the host prints in its [net] lines, such as
 * ardamusic:sync_music_config.
 */
package mc.ardacraft.ardamusic.network;

import net.minecraft.class_2960;

/** Channel ids of the mod's packets; the payload layouts are written and read by the two handlers. */
public final class ArdaMusicPackets {
    // Client to server
    public static final class_2960 REQUEST_REGIONS = id("request_regions");
    public static final class_2960 REQUEST_MUSIC_CONFIG = id("request_music_config");
    public static final class_2960 SET_PRIORITY_TRACK = id("set_priority_track");
    public static final class_2960 ADD_TRACK = id("add_track");
    public static final class_2960 REMOVE_TRACK = id("remove_track");
    public static final class_2960 SET_REGION_PLAYBACK = id("set_region_playback");
    public static final class_2960 SET_FALLBACK_TRACKS = id("set_fallback_tracks");
    public static final class_2960 SET_MENU_TRACK = id("set_menu_track");
    public static final class_2960 SET_FALLBACK_PLAYBACK = id("set_fallback_playback");
    public static final class_2960 SET_TRACK_CREDIT = id("set_track_credit");
    public static final class_2960 SET_TRACK_VOLUME = id("set_track_volume");
    public static final class_2960 REPORT_TRACK_STARTED = id("report_track_started");

    // Server to client
    public static final class_2960 CLIENT_TRACK_INFO = id("client_track_info");
    public static final class_2960 CLIENT_SKIP_TRACK = id("client_skip_track");
    public static final class_2960 INFO_TOGGLED = id("info_toggled");
    public static final class_2960 SYNC_REGIONS = id("sync_regions");
    public static final class_2960 SYNC_MUSIC_CONFIG = id("sync_music_config");
    public static final class_2960 OP_RESULT = id("op_result");

    /**
     * Only static constants live here, so the class is never instantiated.
     */
    private ArdaMusicPackets() {}

    /**
     * Every channel shares the ardamusic namespace and only the path differs, so two constants
     * given the same path would name the same channel.
     */
    private static class_2960 id(String path) {
        return new class_2960("ardamusic", path);
    }
}
