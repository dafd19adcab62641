package mc.ardacraft.ardaregions.data;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the regions mod's Region: id, display name, parent link and child ids. */
public class Region {
    private final String id;
    private final String name;
    private final String parentId;
    private final List<String> childrenIds = new ArrayList<>();

    public Region(String id, String name, String parentId) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public List<String> getChildrenIds() {
        return childrenIds;
    }
}
