// Stand-in for Minecraft's VoxelShape: a block shape kept as a union of boxes (block units 0..1).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public List<AABB> toAabbs() { return boxes; }

    @Override
    public String toString() { return "VoxelShape" + boxes; }
}
