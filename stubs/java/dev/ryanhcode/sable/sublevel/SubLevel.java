// Stand-in for Sable's SubLevel: a set of blocks living in a plot of the same level, placed in the world by a pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class SubLevel implements SubLevelAccess {
    protected final Level level;
    private final UUID id;
    private final LevelPlot plot;
    private final Pose3d pose;
    private boolean removed;

    protected SubLevel(Level level, UUID id, LevelPlot plot, Pose3d pose) {
        this.level = level;
        this.id = id;
        this.plot = plot;
        this.pose = pose;
    }

    /** The level whose plot area holds the blocks (the same level the sub-level lives in). */
    public Level getLevel() { return level; }

    @Override public UUID getUniqueId() { return id; }

    public LevelPlot getPlot() { return plot; }

    /** Plot-to-world pose; identity until set. */
    public Pose3d logicalPose() { return pose; }

    public boolean isRemoved() { return removed; }

    public void markRemoved() { removed = true; }
}
