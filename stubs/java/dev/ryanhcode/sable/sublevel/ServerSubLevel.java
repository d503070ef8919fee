// Stand-in for Sable's ServerSubLevel: the server-side sub-level with its mass tracker.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Starts with an identity pose and a mass tracker over its plot.
 */
public class ServerSubLevel extends SubLevel {
    private final MassTracker massTracker = new MassTracker(this);

    public ServerSubLevel(ServerLevel level, UUID id, LevelPlot plot) {
        super(level, id, plot, new Pose3d());
    }

    public ServerLevel getLevel() { return (ServerLevel) level; }

    public MassTracker getMassTracker() { return massTracker; }
}
