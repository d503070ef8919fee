// Stand-in for Simulated's SimMathUtils: rotation helpers.
package dev.simulated_team.simulated.util;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3dc;

public final class SimMathUtils {
    private SimMathUtils() {}

    /** Shortest rotation turning direction from onto direction to. */
    public static Quaternionf getQuaternionfFromVectorRotation(Vector3dc from, Vector3dc to) {
        return new Quaternionf(new Quaterniond().rotationTo(from, to));
    }
}
