// Stand-in for Sable's ServerSubLevelContainer: allocates plots for new sub-levels and owns the physics system.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final SubLevelPhysicsSystem physicsSystem;
    private int nextPlot;

    public ServerSubLevelContainer(ServerLevel level) {
        super(level);
        this.physicsSystem = new SubLevelPhysicsSystem(this);
    }

    public ServerLevel getLevel() { return (ServerLevel) level; }

    public SubLevelPhysicsSystem physicsSystem() { return physicsSystem; }

    /** Creates an empty sub-level in a fresh plot centred at height centerY; the client view gets its twin. */
    public ServerSubLevel allocate(int centerY) {
        ServerSubLevel sl = new ServerSubLevel(getLevel(), UUID.randomUUID(), new LevelPlot(nextPlot++, centerY));
        add(sl);
        Level client = getLevel().clientView();
        if (client != null) getContainer(client).add(new ClientSubLevel(client, sl));
        return sl;
    }

    @Override
    public void remove(SubLevel subLevel) {
        super.remove(subLevel);
        Level client = getLevel().clientView();
        if (client != null) {
            SubLevel twin = getContainer(client).getSubLevel(subLevel.getUniqueId());
            if (twin != null) getContainer(client).remove(twin);
        }
    }
}
