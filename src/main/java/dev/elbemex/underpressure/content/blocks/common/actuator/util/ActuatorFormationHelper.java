package dev.elbemex.underpressure.content.blocks.common.actuator.util;

import dev.elbemex.underpressure.content.blocks.common.actuator.CylinderBlock;
import dev.elbemex.underpressure.content.blocks.common.actuator.CylinderBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlock;
import dev.elbemex.underpressure.registry.UPBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Static helpers for detecting, assembling, and disassembling cylinder
 * formations.
 */
public final class ActuatorFormationHelper {

    /**
     * Largest allowed side length of the square cross-section; detect rejects a 4x4 or larger grid
     * even when every other check passes.
     */
    static final int MAX_SIZE = 3;

    private ActuatorFormationHelper() {}

    // ── Formation snapshot ────────────────────────────────────────────────────

    public record Formation(
        BlockPos controller,
        /** Side length of the cross-section rectangle (= grid size). */
        int size,
        /** Detected facing (= cylinder grid axis). */
        Direction facing,
        BlockPos anchorAPos,
        BlockPos anchorBPos
    ) {}

    // ── Detection ─────────────────────────────────────────────────────────────

    /**
     * Detect a complete formation involving the single cylinder at {@code pos}.
     *
     * @return formation snapshot, or {@code null} if no valid assembly exists
     */
    @Nullable
    public static Formation detect(Level level, BlockPos pos, Direction facing) {
        // The starting block must be an unassembled cylinder with exactly this facing, or there is
        // nothing to flood-fill from.
        if (!isCylinder(level, pos, facing)) return null;

        // Step 1: flood-fill connected cylinders in the perpendicular cross-section
        Set<BlockPos> cross = crossSection(level, pos, facing);
        if (cross.isEmpty()) return null;

        // Step 2: must form a square
        if (!isRect(cross, facing.getAxis())) return null;
        // Safe to round here because isRect has already proved the count is n*n; for example, 4
        // positions give side 2 and 9 give side 3.
        int size = sideLength(cross);
        if (size < 1 || size > MAX_SIZE) return null;

        // Step 3: elect controller (lowest-corner of cross-section)
        BlockPos controller = elect(cross, facing);

        // Step 4: anchor A is behind the controller (opposite of facing)
        BlockPos anchorA = scanForAnchor(level, controller, facing.getOpposite(), facing);
        // With no anchor directly behind the controller, the whole formation is rejected, even if
        // anchor B exists.
        if (anchorA == null) return null;

        // Step 5: anchor B is at the far end, one step past the last cylinder;
        //         scan from controller in the facing direction
        BlockPos anchorB = scanForAnchorB(level, controller, facing);
        if (anchorB == null) return null;

        // Step 6: all columns have the same stroke length (grid stays rigid)
        if (!columnsConsistent(level, cross, facing, controller, anchorB)) return null;

        // Every check passed, so the snapshot describes one square grid of equal-length columns
        // with an anchor at each end.
        return new Formation(controller, size, facing, anchorA, anchorB);
    }

    /**
     * Recheck formation validity starting from the cylinder at {@code pos} and
     * trigger assembly if a valid formation exists. Does nothing on the client.
     */
    public static void recheck(Level level, BlockPos pos, Direction facing) {
        // Assembly only changes server-side block entities, so the client skips detection
        // entirely.
        if (level.isClientSide) return;
        Formation f = detect(level, pos, facing);
        if (f != null) triggerAssembly(level, f);
    }

    // ── Cross-section ─────────────────────────────────────────────────────────

    /**
     * Flood-fill all cylinder positions connected to {@code start} within the
     * plane perpendicular to {@code facing}. Only cylinders at the same "depth"
     * (along the axis) as {@code start} are included.
     */
    private static Set<BlockPos> crossSection(Level level, BlockPos start, Direction facing) {
        Direction.Axis axis = facing.getAxis();
        // Every member of the cross-section must share this coordinate, which keeps the fill to
        // one layer of the column stack.
        int depth = coordOnAxis(start, axis);
        List<Direction> perp = perpDirections(axis);

        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue  = new ArrayDeque<>();
        visited.add(start);
        queue.add(start);

        // The fill stops once it holds more than 9 cells, the count of a 3x3 grid. This bounds the
        // work on large cylinder fields, and the partial set then fails the square or size check.
        while (!queue.isEmpty() && visited.size() <= 9) {
            BlockPos cur = queue.poll();
            for (Direction d : perp) {
                BlockPos next = cur.relative(d);
                // A neighbour must face the same way and be unassembled, so cylinders facing
                // another way or already assembled are never absorbed.
                if (!visited.contains(next)
                        && coordOnAxis(next, axis) == depth
                        && isCylinder(level, next, facing)) {
                    visited.add(next);
                    queue.add(next);
                }
            }
        }
        return visited;
    }

    // ── Anchor detection ──────────────────────────────────────────────────────

    /** Scan rearward from origin (exclusive) to find anchor A. */
    @Nullable
    private static BlockPos scanForAnchor(Level level, BlockPos origin, Direction step, Direction anchorFacing) {
        // Starts one block behind the origin and walks back over same-facing cylinders, so the
        // anchor is found behind any cylinders that precede the controller.
        BlockPos cur = origin.relative(step);
        while (isCylinder(level, cur, anchorFacing)) cur = cur.relative(step);
        // Anchor A must face along the cylinder direction, toward the cylinder body.
        return isAnchor(level, cur, anchorFacing) ? cur : null;
    }

    /** Scan from controller in the facing direction to find anchor B. */
    @Nullable
    private static BlockPos scanForAnchorB(Level level, BlockPos controller, Direction facing) {
        BlockPos cur = controller;
        while (isCylinder(level, cur.relative(facing), facing)) cur = cur.relative(facing);
        BlockPos candidate = cur.relative(facing);
        // Anchor B must face back toward the cylinders, opposite to anchor A.
        return isAnchor(level, candidate, facing.getOpposite()) ? candidate : null;
    }

    // ── Validation ────────────────────────────────────────────────────────────

    /**
     * Verify all cylinder positions form a complete k×k rectangle in the
     * cross-section plane (perpendicular to the grid axis).
     */
    private static boolean isRect(Set<BlockPos> positions, Direction.Axis facingAxis) {
        if (positions.isEmpty()) return false;

        // Collect unique values along each cross-section axis
        TreeSet<Integer> axisA = new TreeSet<>();
        TreeSet<Integer> axisB = new TreeSet<>();

        for (BlockPos p : positions) {
            switch (facingAxis) {
                // Uses the two coordinates that vary within the plane and drops the coordinate
                // along the facing axis, which is constant for the whole set.
                case X -> { axisA.add(p.getY()); axisB.add(p.getZ()); }
                case Y -> { axisA.add(p.getX()); axisB.add(p.getZ()); }
                case Z -> { axisA.add(p.getX()); axisB.add(p.getY()); }
            }
        }

        int n = axisA.size();
        // Differing spans on the two axes mean a non-square rectangle; for example, a 2x3 layout
        // gives 2 and 3 distinct values.
        if (axisB.size() != n) return false;
        // Rules out sets with the right span but missing cells; for example, an L of 3 cells spans
        // 2x2 but 3 != 4.
        if (positions.size() != n * n) return false;

        // Both axes must be contiguous (no gaps)
        if (!consecutive(axisA) || !consecutive(axisB)) return false;

        // Every cell in the k×k grid must be present
        int minA = axisA.first(), minB = axisB.first();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // Any member serves as the reference because all members share the facing-axis
                // coordinate.
                BlockPos expected = cellPos(facingAxis, positions.iterator().next(), minA + i, minB + j);
                if (!positions.contains(expected)) return false;
            }
        }
        return true;
    }

    /** All columns (starting from cross-section positions) must have the same stroke length. */
    private static boolean columnsConsistent(Level level, Set<BlockPos> cross,
                                              Direction facing,
                                              BlockPos controller, BlockPos anchorB) {
        // Each column is counted from its own cross-section cell, so a shorter or longer column
        // anywhere fails the check. The anchorB parameter plays no part in the test.
        int expected = strokeLength(level, controller, facing);
        for (BlockPos origin : cross) {
            if (strokeLength(level, origin, facing) != expected) return false;
        }
        return true;
    }

    /** Count consecutive cylinders starting at {@code start} going in {@code facing}. */
    private static int strokeLength(Level level, BlockPos start, Direction facing) {
        int count = 0;
        BlockPos cur = start;
        // Stops at the first block that is not an unassembled same-facing cylinder, so a gap ends
        // the count.
        while (isCylinder(level, cur, facing)) {
            count++;
            cur = cur.relative(facing);
        }
        return count;
    }

    // ── Election ──────────────────────────────────────────────────────────────

    /**
     * Choose the controller: the position at the minimum along the facing
     * axis, with ties broken by world X→Y→Z so the result is always the same.
     */
    private static BlockPos elect(Set<BlockPos> positions, Direction facing) {
        Direction.Axis axis = facing.getAxis();
        // The cross-section cells all share the facing-axis coordinate, so in practice the X, then
        // Y, then Z tie-break decides the controller. This makes every starting cylinder elect the
        // same one.
        return positions.stream()
            .min(Comparator
                .comparingInt((BlockPos p) -> coordOnAxis(p, axis))
                .thenComparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getZ))
            .orElseThrow();
    }

    // ── Assembly / Disassembly ────────────────────────────────────────────────

    /** Push anchor positions to the controller and the controller position to all other cylinders, then schedule assembly. */
    public static void triggerAssembly(Level level, Formation f) {
        CylinderBlockEntity controllerBE = getCylinderBE(level, f.controller());
        // With no controller block entity nothing is wired, and the formation stays unassembled.
        if (controllerBE == null) return;

        controllerBE.setAnchors(f.anchorAPos(), f.anchorBPos());

        List<BlockPos> allCylinders = allCylinders(level, f);
        for (BlockPos p : allCylinders) {
            // The controller holds the anchors instead of a controller reference to itself.
            if (p.equals(f.controller())) continue;
            CylinderBlockEntity be = getCylinderBE(level, p);
            if (be != null) be.setControllerPos(f.controller());
        }

        // Assembly is deferred to the controller's tick rather than carried out inside this call.
        controllerBE.assembleNextTick = true;
    }

    /** All cylinder positions in the formation (all stroke columns). */
    private static List<BlockPos> allCylinders(Level level, Formation f) {
        // The cross-section is recomputed from the live world rather than stored in the Formation,
        // so it reflects the current blocks.
        Set<BlockPos> cross = crossSection(level, f.controller(), f.facing());
        List<BlockPos> all = new ArrayList<>();
        for (BlockPos origin : cross) {
            BlockPos cur = origin;
            while (isCylinder(level, cur, f.facing())) {
                all.add(cur);
                cur = cur.relative(f.facing());
            }
        }
        return all;
    }

    /**
     * Disband a formation: clear {@code controllerPos} on all cylinders.
     */
    public static void disband(Level level, BlockPos pos, Direction facing) {
        // Detection requires unassembled cylinders, so on an already-assembled formation this
        // usually takes the fallback branch.
        Formation f = detect(level, pos, facing);
        if (f == null) {
            // Can't detect a formation (maybe it's already broken?):
            // still clear this cylinder's controllerPos
            CylinderBlockEntity be = getCylinderBE(level, pos);
            if (be != null) be.setControllerPos(null);
            return;
        }
        for (BlockPos p : allCylinders(level, f)) {
            CylinderBlockEntity be = getCylinderBE(level, p);
            if (be != null) be.setControllerPos(null);
        }
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    private static boolean isCylinder(Level level, BlockPos pos, Direction facing) {
        BlockState state = level.getBlockState(pos);
        // Assembled cylinders deliberately count as non-cylinders for every scan in this class.
        return state.is(UPBlocks.CYLINDER.get())
            && state.getValue(CylinderBlock.FACING) == facing
            && !state.getValue(CylinderBlock.ASSEMBLED);
    }

    private static boolean isAnchor(Level level, BlockPos pos, Direction facing) {
        BlockState state = level.getBlockState(pos);
        return state.is(UPBlocks.ANCHOR.get())
            && state.getValue(AnchorBlock.FACING) == facing;
    }

    @Nullable
    private static CylinderBlockEntity getCylinderBE(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof CylinderBlockEntity c ? c : null;
    }

    private static int coordOnAxis(BlockPos pos, Direction.Axis axis) {
        return switch (axis) {
            case X -> pos.getX();
            case Y -> pos.getY();
            case Z -> pos.getZ();
        };
    }

    /** The four directions spanning the plane perpendicular to the given cylinder axis. */
    private static List<Direction> perpDirections(Direction.Axis axis) {
        return switch (axis) {
            case X -> List.of(Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH);
            case Y -> List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST);
            case Z -> List.of(Direction.UP, Direction.DOWN, Direction.EAST, Direction.WEST);
        };
    }

    /** Rounded square root of the cross-section size (= side length). */
    private static int sideLength(Set<BlockPos> positions) {
        // Only an exact side length for perfect squares; callers validate the shape first.
        return (int) Math.round(Math.sqrt(positions.size()));
    }

    private static boolean consecutive(TreeSet<Integer> sorted) {
        int prev = sorted.first();
        for (int v : sorted) {
            // Equal values are tolerated, so only gaps greater than 1 in the sorted set fail.
            if (v != prev && v != prev + 1) return false;
            prev = v;
        }
        return true;
    }

    /**
     * Given the facing axis, the reference cylinder, and two cross-axis values,
     * build the BlockPos at that position in the same plane as {@code ref}.
     */
    private static BlockPos cellPos(Direction.Axis facingAxis, BlockPos ref, int a, int b) {
        return switch (facingAxis) {
            case X -> new BlockPos(ref.getX(), a, b);
            case Y -> new BlockPos(a, ref.getY(), b);
            case Z -> new BlockPos(a, b, ref.getZ());
        };
    }
}
