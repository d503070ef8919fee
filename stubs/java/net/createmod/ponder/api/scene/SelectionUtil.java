// Stand-in for Ponder's SelectionUtil: builds selections within the scene's bounds.
package net.createmod.ponder.api.scene;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

public class SelectionUtil {
    private final int width;
    private final int height;
    private final int length;

    SelectionUtil(int width, int height, int length) {
        this.width = width;
        this.height = height;
        this.length = length;
    }

    /** Every scene position at height y or above. */
    public Selection layersFrom(int y) {
        return cuboid(0, y, 0, width - 1, height - 1, length - 1);
    }

    /** The box between two corners, both included, in either order. */
    public Selection fromTo(int x, int y, int z, int x2, int y2, int z2) {
        return cuboid(Math.min(x, x2), Math.min(y, y2), Math.min(z, z2), Math.max(x, x2), Math.max(y, y2), Math.max(z, z2));
    }

    private static Selection cuboid(int x0, int y0, int z0, int x1, int y1, int z1) {
        Set<BlockPos> set = new LinkedHashSet<>();
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++)
                    set.add(new BlockPos(x, y, z));
        return new Selection(set);
    }
}
