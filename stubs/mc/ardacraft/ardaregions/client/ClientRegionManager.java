package mc.ardacraft.ardaregions.client;

import java.util.List;

import mc.ardacraft.ardaregions.data.Region;

/** Stand-in for the regions mod's client region manager: the region chain the player stands in. */
public final class ClientRegionManager {
    private List<Region> chain = List.of();

    /** Outermost region first, the deepest last; empty outside every region. */
    public void setCurrentChain(List<Region> chain) {
        this.chain = List.copyOf(chain);
    }

    public Region getCurrentDeepestRegion() {
        return chain.isEmpty() ? null : chain.get(chain.size() - 1);
    }

    public List<Region> getCurrentRegionChain() {
        return chain;
    }
}
