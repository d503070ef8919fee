// Stand-in for Sable's SubLevelContainer: the sub-levels of one level, by UUID.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    protected final Level level;
    protected final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The container of a level, created on first use (a server one for a ServerLevel). */
    public static synchronized SubLevelContainer getContainer(Level level) {
        return CONTAINERS.computeIfAbsent(level,
                l -> l instanceof ServerLevel sl ? new ServerSubLevelContainer(sl) : new SubLevelContainer(l));
    }

    @Nullable
    public SubLevel getSubLevel(@Nullable UUID id) {
        return id == null ? null : subLevels.get(id);
    }

    public Collection<SubLevel> getAllSubLevels() {
        return Collections.unmodifiableCollection(subLevels.values());
    }

    /** The sub-level whose plot holds the position, or null for plain world space. */
    @Nullable
    public SubLevel getContaining(Vec3i pos) {
        for (SubLevel sl : subLevels.values()) {
            if (sl.getPlot().contains(pos)) return sl;
        }
        return null;
    }

    public void add(SubLevel subLevel) {
        subLevels.put(subLevel.getUniqueId(), subLevel);
    }

    public void remove(SubLevel subLevel) {
        subLevels.remove(subLevel.getUniqueId());
        subLevel.markRemoved();
    }
}
