// Stand-in for Sable's SubLevelAssemblyHelper: moves blocks (with block entity data) between the world and sub-level plots.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class SubLevelAssemblyHelper {
    /** Update clients, skip shape updates, moved-by-piston: no neighbour reactions and no drops. */
    private static final int MOVE_FLAGS = 2 | 16 | 64;

    private SubLevelAssemblyHelper() {}

    /**
     * Moves the non-air blocks into a new sub-level. The anchor lands on the plot's centre block and the
     * pose is set so every block still sits where it was in the world. Null when no block was moved.
     */
    @Nullable
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks,
                                                @Nullable BoundingBox3ic bounds) {
        List<BlockPos> moving = new ArrayList<>();
        for (BlockPos p : blocks) {
            if (!level.getBlockState(p).isAir() && !moving.contains(p)) moving.add(p.immutable());
        }
        if (moving.isEmpty()) return null;
        ServerSubLevel sl = ((ServerSubLevelContainer) SubLevelContainer.getContainer(level)).allocate(anchor.getY());
        BlockPos center = sl.getPlot().getCenterBlock();
        BlockPos offset = center.subtract(anchor);
        Pose3d pose = sl.logicalPose();
        pose.position().set(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        pose.rotationPoint().set(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
        if (bounds != null) {
            sl.getPlot().expandTo(new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()).offset(offset));
            sl.getPlot().expandTo(new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ()).offset(offset));
        }
        Map<BlockPos, BlockPos> moves = new LinkedHashMap<>();
        for (BlockPos p : moving) {
            moves.put(p, p.offset(offset));
            sl.getPlot().expandTo(p.offset(offset));
        }
        moveBlocks(level, moves, Rotation.NONE);
        return sl;
    }

    /**
     * Puts the sub-level's blocks back into the world where its pose places them, turned by rotation about
     * the world position of pivot (a plot block) and shifted by offset; then removes the sub-level.
     */
    public static void disassemble(ServerLevel level, SubLevel subLevel, BlockPos pivot, BlockPos offset, Rotation rotation) {
        BlockPos worldPivot = BlockPos.containing(subLevel.logicalPose().transformPosition(Vec3.atCenterOf(pivot)));
        Map<BlockPos, BlockPos> moves = new LinkedHashMap<>();
        for (BlockPos p : subLevel.getPlot().positions()) {
            if (level.getBlockState(p).isAir()) continue;
            BlockPos world = BlockPos.containing(subLevel.logicalPose().transformPosition(Vec3.atCenterOf(p)));
            moves.put(p, rotate(world.subtract(worldPivot), rotation).offset(worldPivot).offset(offset));
        }
        moveBlocks(level, moves, rotation);
        SubLevelContainer.getContainer(level).remove(subLevel);
    }

    /** Removes every block of the sub-level without drops, then the sub-level itself. */
    public static void destroy(Level level, SubLevel subLevel) {
        for (BlockPos p : subLevel.getPlot().positions()) {
            if (level.getBlockState(p).isAir()) continue;
            level.removeBlockEntity(p);
            level.setBlock(p, Blocks.AIR.defaultBlockState(), MOVE_FLAGS);
        }
        SubLevelContainer.getContainer(level).remove(subLevel);
    }

    private static BlockPos rotate(BlockPos v, Rotation rotation) {
        return switch (rotation) {
            case NONE -> v;
            case CLOCKWISE_90 -> new BlockPos(-v.getZ(), v.getY(), v.getX());
            case CLOCKWISE_180 -> new BlockPos(-v.getX(), v.getY(), -v.getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(v.getZ(), v.getY(), -v.getX());
        };
    }

    /** Snapshots all sources, clears them (block entity first, so nothing drops), then places the copies. */
    private static void moveBlocks(Level level, Map<BlockPos, BlockPos> moves, Rotation rotation) {
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        Map<BlockPos, CompoundTag> data = new LinkedHashMap<>();
        for (BlockPos from : moves.keySet()) {
            states.put(from, level.getBlockState(from));
            BlockEntity be = level.getBlockEntity(from);
            if (be != null) data.put(from, be.saveWithoutMetadata(level.registryAccess()));
        }
        for (BlockPos from : moves.keySet()) {
            level.removeBlockEntity(from);
            level.setBlock(from, Blocks.AIR.defaultBlockState(), MOVE_FLAGS);
        }
        for (Map.Entry<BlockPos, BlockPos> move : moves.entrySet()) {
            BlockState state = states.get(move.getKey()).rotate(rotation);
            BlockPos to = move.getValue();
            level.setBlock(to, state, MOVE_FLAGS);
            CompoundTag tag = data.get(move.getKey());
            BlockEntity be = tag != null ? level.getBlockEntity(to) : null;
            if (be != null) {
                be.loadWithComponents(tag, level.registryAccess());
                be.setChanged();
                level.sendBlockUpdated(to, state, state, 3);
            }
        }
    }
}
