// Stand-in for Sable's DimensionPhysicsData: gravity per dimension.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class DimensionPhysicsData {
    public static final Vector3dc DEFAULT_GRAVITY = new Vector3d(0, -9.81, 0);
    private static final Map<ResourceKey<Level>, Vector3dc> GRAVITY = new HashMap<>();

    private DimensionPhysicsData() {}

    /** Gravity of the level's dimension (a copy), the default when none is set. */
    public static Vector3d getGravity(Level level) {
        return new Vector3d(GRAVITY.getOrDefault(level.dimension(), DEFAULT_GRAVITY));
    }
}
