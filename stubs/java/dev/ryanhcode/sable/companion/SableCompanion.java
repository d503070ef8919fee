// Stand-in for Sable's SableCompanion: lookups of the sub-level holding a position.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.ActiveSableCompanion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * INSTANCE is the ActiveSableCompanion that Sable.HELPER casts back.
 */
public interface SableCompanion {
    SableCompanion INSTANCE = new ActiveSableCompanion();

    @Nullable SubLevelAccess getContaining(Level level, Vec3i pos);

    @Nullable SubLevelAccess getContaining(BlockEntity be);

    boolean isInPlotGrid(Level level, BlockPos pos);
}
