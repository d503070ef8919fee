// Stand-in for Sable's LevelPlot: the far-away block area of the same level that holds one sub-level's blocks.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class LevelPlot {
    /** Plots start at this x and z; plot i is centred SPACING * i further along x. */
    public static final int GRID_ORIGIN = 20_000_000;
    public static final int SPACING = 4096;

    private final BlockPos center;
    /** Box of the blocks placed in this plot so far; null while empty. */
    @Nullable private BoundingBox3i bounds;

    public LevelPlot(int index, int centerY) {
        this.center = new BlockPos(GRID_ORIGIN + index * SPACING, centerY, GRID_ORIGIN);
    }

    public static boolean isInPlotGrid(Vec3i pos) {
        return pos.getX() >= GRID_ORIGIN - SPACING / 2 && pos.getZ() >= GRID_ORIGIN - SPACING / 2;
    }

    public BlockPos getCenterBlock() { return center; }

    public boolean contains(Vec3i pos) {
        return Math.abs(pos.getX() - center.getX()) < SPACING / 2 && Math.abs(pos.getZ() - center.getZ()) < SPACING / 2;
    }

    public void expandTo(BlockPos pos) {
        bounds = bounds == null ? BoundingBox3i.from(List.of(pos)) : bounds.include(pos);
    }

    /** Every position of the bounding box (empty while the plot is empty). */
    public List<BlockPos> positions() {
        List<BlockPos> out = new ArrayList<>();
        BoundingBox3i b = bounds;
        if (b == null) return out;
        for (int x = b.minX(); x <= b.maxX(); x++)
            for (int y = b.minY(); y <= b.maxY(); y++)
                for (int z = b.minZ(); z <= b.maxZ(); z++) out.add(new BlockPos(x, y, z));
        return out;
    }
}
