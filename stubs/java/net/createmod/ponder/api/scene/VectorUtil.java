// Stand-in for Ponder's VectorUtil: scene-space points.
package net.createmod.ponder.api.scene;

import net.minecraft.world.phys.Vec3;

public class VectorUtil {
    /** The centre of the block at (x, y, z). */
    public Vec3 centerOf(int x, int y, int z) {
        return new Vec3(x + 0.5, y + 0.5, z + 0.5);
    }
}
