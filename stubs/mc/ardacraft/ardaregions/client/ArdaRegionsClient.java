package mc.ardacraft.ardaregions.client;

/** Stand-in for the regions mod's client entry: holds its client region manager. */
public final class ArdaRegionsClient {
    private static final ClientRegionManager REGION_MANAGER = new ClientRegionManager();

    private ArdaRegionsClient() {}

    public static ClientRegionManager getRegionManager() {
        return REGION_MANAGER;
    }
}
