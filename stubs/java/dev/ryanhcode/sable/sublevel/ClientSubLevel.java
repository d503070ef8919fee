// Stand-in for Sable's ClientSubLevel: the client view's twin of a server sub-level, sharing its plot and pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.world.level.Level;

public class ClientSubLevel extends SubLevel {
    public ClientSubLevel(Level clientLevel, SubLevel source) {
        super(clientLevel, source.getUniqueId(), source.getPlot(), source.logicalPose());
    }

    /** Nothing integrates motion, so the pose is the same at every partial tick. */
    public Pose3dc renderPose(float partialTick) { return logicalPose(); }

    public Pose3dc renderPose() { return logicalPose(); }
}
