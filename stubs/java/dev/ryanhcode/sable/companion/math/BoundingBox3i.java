// Stand-in for Sable's BoundingBox3i: integer box with inclusive corners.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.core.BlockPos;

public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements BoundingBox3ic {
    /** Smallest box holding every position; null for no positions. */
    public static BoundingBox3i from(Iterable<BlockPos> positions) {
        BoundingBox3i box = null;
        for (BlockPos p : positions) {
            box = box == null ? new BoundingBox3i(p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ()) : box.include(p);
        }
        return box;
    }

    public BoundingBox3i include(BlockPos p) {
        return new BoundingBox3i(Math.min(minX, p.getX()), Math.min(minY, p.getY()), Math.min(minZ, p.getZ()),
                Math.max(maxX, p.getX()), Math.max(maxY, p.getY()), Math.max(maxZ, p.getZ()));
    }
}
