package mc.ardacraft.ardaregions.server;

import java.util.LinkedHashMap;
import java.util.Map;

import mc.ardacraft.ardaregions.data.Region;

/** Stand-in for the regions mod's server region manager: the regions the host added, by id. */
public final class ServerRegionManager {
    private static final ServerRegionManager INSTANCE = new ServerRegionManager();

    private final Map<String, Region> regions = new LinkedHashMap<>();

    public static ServerRegionManager getInstance() {
        return INSTANCE;
    }

    public Map<String, Region> getAllRegions() {
        return regions;
    }

    public void addRegion(Region region) {
        regions.put(region.getId(), region);
    }
}
