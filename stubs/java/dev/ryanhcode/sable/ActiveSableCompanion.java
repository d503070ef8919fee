// Stand-in for Sable's ActiveSableCompanion: the companion answering through the level's sub-level container.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Finds sub-levels through the level's container, null for a null level; points inside one are
 * mapped through its pose before squared distances are taken.
 */
public class ActiveSableCompanion implements SableCompanion {
    @Override
    @Nullable
    public SubLevel getContaining(Level level, Vec3i pos) {
        return level == null ? null : SubLevelContainer.getContainer(level).getContaining(pos);
    }

    @Override
    @Nullable
    public SubLevel getContaining(BlockEntity be) {
        return getContaining(be.getLevel(), be.getBlockPos());
    }

    @Override
    public boolean isInPlotGrid(Level level, BlockPos pos) {
        return LevelPlot.isInPlotGrid(pos);
    }

    /** World position of a point; points inside a sub-level's plot go through its pose. */
    public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
        SubLevel sl = getContaining(level, BlockPos.containing(pos));
        return sl == null ? pos : sl.logicalPose().transformPosition(pos);
    }

    public double distanceSquaredWithSubLevels(Level level, double x1, double y1, double z1, double x2, double y2, double z2) {
        return projectOutOfSubLevel(level, new Vec3(x1, y1, z1)).distanceToSqr(projectOutOfSubLevel(level, new Vec3(x2, y2, z2)));
    }
}
