// Stand-in for Catnip's VecHelper: vector helpers.
package net.createmod.catnip.math;

import net.minecraft.world.phys.Vec3;

public class VecHelper {
    /** Converts voxel coordinates (sixteenths of a block) to block units. */
    public static Vec3 voxelSpace(double x, double y, double z) {
        return new Vec3(x, y, z).scale(1 / 16d);
    }
}
