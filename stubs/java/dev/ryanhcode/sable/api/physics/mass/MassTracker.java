// Stand-in for Sable's mass tracker: sums the mass of the non-air blocks in a sub-level's plot.
package dev.ryanhcode.sable.api.physics.mass;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public class MassTracker {
    /** Mass of one full block. */
    public static final double BLOCK_MASS = 1.0;

    private final SubLevel subLevel;

    public MassTracker(SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    /** Total mass, or null when the sub-level holds no blocks. */
    @Nullable
    public Double getMass() {
        int blocks = 0;
        for (BlockPos p : subLevel.getPlot().positions()) {
            if (!subLevel.getLevel().getBlockState(p).isAir()) blocks++;
        }
        return blocks == 0 ? null : blocks * BLOCK_MASS;
    }
}
