package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * {@link ActuatorSubLevelOps} through Sable's sub-level assembly helper.
 */
public final class SimSubLevelOps implements ActuatorSubLevelOps {
    /**
     * Stateless, so one shared instance serves every caller. The private constructor keeps it the
     * only instance.
     */
    public static final SimSubLevelOps INSTANCE = new SimSubLevelOps();

    private SimSubLevelOps() {}

    /**
     * The anchor lands on the new plot's centre block, and the pose keeps every block where it stood.
     */
    @Override
    @Nullable
    public ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks, BoundingBox3ic overrideBounds) {
        // The helper may return null, and the null is passed straight on. Callers must handle an
        // assembly that produced no sub-level.
        return SubLevelAssemblyHelper.assembleBlocks(level, anchor, blocks, overrideBounds);
    }

    /**
     * Blocks go back to where the sub-level's pose shows them. {@code destination} is the plot block the
     * rotation turns about, {@code originalAnchor} an extra world offset (ZERO for none). Sub-levels have no
     * chunks of their own here, so the sub-level is removed whether or not {@code unloadChunks} is set.
     */
    @Override
    public void disassembleToWorld(ServerLevel level, SubLevel subLevel, BlockPos originalAnchor, BlockPos destination,
                                   Rotation rotation, boolean unloadChunks) {
        // This makes a second disassembly of the same sub-level a no-op.
        if (subLevel.isRemoved()) return;
        // The helper takes destination before originalAnchor, the reverse of this method's own
        // parameter order.
        SubLevelAssemblyHelper.disassemble(level, subLevel, destination, originalAnchor, rotation);
    }

    /** Removes the sub-level's blocks without drops, then the sub-level. */
    @Override
    public void destroyBlocks(Level level, SubLevel subLevel) {
        // Same guard: destroying an already removed sub-level does nothing.
        if (subLevel.isRemoved()) return;
        SubLevelAssemblyHelper.destroy(level, subLevel);
    }
}
