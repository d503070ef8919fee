/*
 * Declares three sub-level operations for an actuator: gathering world blocks around an anchor
 * into a server sub-level, placing a sub-level's blocks back into the world at a destination with
 * a rotation, and removing a sub-level's blocks.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

public interface ActuatorSubLevelOps {

    /**
     * A null return means no sub-level was produced, so callers must check the result before
     * storing its ID.
     */
    @Nullable ServerSubLevel assembleBlocks(
        ServerLevel level,
        BlockPos anchor,
        Iterable<BlockPos> blocks,
        BoundingBox3ic overrideBounds
    );

    void disassembleToWorld(
        ServerLevel level,
        SubLevel subLevel,
        BlockPos originalAnchor,
        BlockPos destination,
        Rotation rotation,
        boolean unloadChunks
    );

    void destroyBlocks(Level level, SubLevel subLevel);
}
