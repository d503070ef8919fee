// Stand-in for Sable's Pose3dc: read-only view of a rigid pose (position, orientation, rotation point).
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    /** Plot-space point the orientation turns about; it maps onto position(). */
    Vector3dc rotationPoint();

    /** Plot (local) to world, in place. */
    default Vector3d transformPosition(Vector3d v) {
        return orientation().transform(v.sub(rotationPoint())).add(position());
    }

    /** World to plot (local), in place. */
    default Vector3d transformPositionInverse(Vector3d v) {
        return orientation().transformInverse(v.sub(position())).add(rotationPoint());
    }

    default Vec3 transformPosition(Vec3 v) {
        return JOMLConversion.toMojang(transformPosition(JOMLConversion.toJOML(v)));
    }

    default Vec3 transformPositionInverse(Vec3 v) {
        return JOMLConversion.toMojang(transformPositionInverse(JOMLConversion.toJOML(v)));
    }

    /** Rotates a direction from plot to world. */
    default Vec3 transformNormal(Vec3 v) {
        return JOMLConversion.toMojang(orientation().transform(JOMLConversion.toJOML(v)));
    }
}
