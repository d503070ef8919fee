// Stand-in for Sable's SubLevelPhysicsSystem: owns the pipeline and runs the block actors' physics ticks (no integration).
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Each server container owns one system and pipeline; tick only calls the block actors' hooks
 * inside live server sub-levels, moving nothing, and walks a copy of the sub-level list so hooks
 * may add or remove sub-levels.
 */
public class SubLevelPhysicsSystem {
    private final ServerSubLevelContainer container;
    private final PhysicsPipeline pipeline = new PhysicsPipeline();

    public SubLevelPhysicsSystem(ServerSubLevelContainer container) {
        this.container = container;
    }

    @Nullable
    public static SubLevelPhysicsSystem get(ServerLevel level) {
        return SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer c ? c.physicsSystem() : null;
    }

    public PhysicsPipeline getPipeline() { return pipeline; }

    /** One physics step: every block entity actor inside a live sub-level gets sable$physicsTick. */
    public void tick(double timeStep) {
        for (SubLevel sl : new ArrayList<>(container.getAllSubLevels())) {
            if (!(sl instanceof ServerSubLevel ssl) || ssl.isRemoved()) continue;
            RigidBodyHandle handle = new RigidBodyHandle(ssl);
            for (BlockPos p : ssl.getPlot().positions()) {
                if (ssl.getLevel().getBlockEntity(p) instanceof BlockEntitySubLevelActor actor) {
                    actor.sable$physicsTick(ssl, handle, timeStep);
                }
            }
        }
    }
}
