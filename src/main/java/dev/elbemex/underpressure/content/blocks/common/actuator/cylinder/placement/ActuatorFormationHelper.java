package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.placement;

import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlock;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.AbstractCylinderBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear.CylinderBlock;
import dev.elbemex.underpressure.registry.UPBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Detects and assembles actuators from anchor blocks
 */
public final class ActuatorFormationHelper {
    /**
     * Largest run of cylinder blocks between anchors; the scans allow one extra step so the anchor
     * just past a full-length run is still reached.
     */
    private static final int MAX_STROKE = 16;

    private ActuatorFormationHelper() {
    }

    /**
     * Result of a formation detection scan.
     */
    public record Formation(
            BlockPos anchorAPos,
            BlockPos anchorBPos,
            Direction cylinderAxis,
            BlockPos controller,
            List<BlockPos> cylinderPositions
    ) {
    }

    /**
     * Scans outward from {@code triggerPos} along the trigger cylinder's facing in both directions,
     * looking for a matched anchor pair connected by cylinder ghost blocks.
     * <p>
     * Valid formation: Anchor(dir) -> [Cylinder x N] -> Anchor(opposite dir), N >= 1.
     * Anchor A must face along the cylinder axis; anchor B must face the opposite way on the same axis.
     *
     * @param level      the level to scan (server-side)
     * @param triggerPos the position triggering detection (a cylinder)
     * @return the detected formation, or null if no valid pair found
     */
    @Nullable
    public static Formation detect(Level level, BlockPos triggerPos) {
        // Expected to run server-side; returns null for any non-cylinder trigger.
        BlockState triggerState = level.getBlockState(triggerPos);

        // The trigger must be a cylinder ghost block.
        if (!triggerState.is(UPBlocks.CYLINDER.get())) {
            return null;
        }

        Direction facing = triggerState.getValue(CylinderBlock.FACING);

        // Scan negative direction for anchor A.
        BlockPos anchorAPos = null;
        // Walks away from the trigger against its facing; the first anchor stops the scan, and it
        // only counts if it faces the same way as the cylinders.
        for (int i = 1; i <= MAX_STROKE + 1; i++) {
            BlockPos check = triggerPos.relative(facing.getOpposite(), i);
            BlockState checkState = level.getBlockState(check);

            if (isAnchor(checkState)) {
                // Anchor A must face the trigger (matching cylinder axis).
                Direction anchorFacing = checkState.getValue(AnchorBlock.FACING);
                if (anchorFacing == facing) {
                    anchorAPos = check;
                }
                break;
            }

            // A gap or a cylinder with different facing ends the scan, so anchors beyond it are
            // never paired.
            if (!isCylinder(checkState, facing)) {
                break;
            }
        }

        // Scan positive direction for anchor B.
        BlockPos anchorBPos = null;
        // Same walk toward the facing side; here the anchor must face back along the axis.
        for (int i = 1; i <= MAX_STROKE + 1; i++) {
            BlockPos check = triggerPos.relative(facing, i);
            BlockState checkState = level.getBlockState(check);

            if (isAnchor(checkState)) {
                Direction anchorFacing = checkState.getValue(AnchorBlock.FACING);
                // Anchor B must face opposite the cylinder axis direction (toward the trigger).
                if (isValidPair(facing, anchorFacing)) {
                    anchorBPos = check;
                }
                break;
            }

            if (!isCylinder(checkState, facing)) {
                break;
            }
        }

        // Need both anchors for a valid formation.
        if (anchorAPos == null || anchorBPos == null) {
            return null;
        }

        // Verify colinearity and collect cylinder positions.
        if (!isColinear(anchorAPos, anchorBPos, facing)) {
            return null;
        }

        // Collected in order from A, so index 0 is always the cylinder next to anchor A.
        List<BlockPos> cylPositions = collectCylinders(level, anchorAPos, anchorBPos, facing);
        if (cylPositions.isEmpty()) {
            return null;
        }

        // Use the cylinder closest to the A anchor as the controller.
        BlockPos controller = cylPositions.get(0);
        return new Formation(anchorAPos, anchorBPos, facing, controller, cylPositions);
    }

    /**
     * Re-checks formation from a position.
     * Only triggers assembly if the found controller is NOT already assembled.
     *
     * @param level  the level
     * @param pos    the center position changed
     * @param facing unused
     */
    public static void recheck(Level level, BlockPos pos, Direction facing) {
        Formation formation = detect(level, pos);
        if (formation == null) {
            return;
        }

        // Check if the formation is already assembled.
        BlockState firstCyl = level.getBlockState(formation.controller());
        // An already assembled controller is left alone so repeated neighbour updates do not
        // reassemble.
        if (firstCyl.is(UPBlocks.CYLINDER.get()) && !firstCyl.getValue(CylinderBlock.ASSEMBLED)) {
            triggerAssembly(level, formation);
        }
    }

    /**
     * Triggers assembly of the formation: sets anchor positions on the controller, links all other
     * cylinders to it, then schedules assembly.
     *
     * @param level     the level
     * @param formation the detected formation
     */
    public static void triggerAssembly(Level level, Formation formation) {
        // If the controller has no cylinder block entity, nothing is linked or scheduled.
        AbstractCylinderBlockEntity controllerBE = getCylinderBE(level, formation.controller());
        if (controllerBE == null) {
            return;
        }

        // Set fields on controller first.
        controllerBE.setAnchorAPos(formation.anchorAPos());
        controllerBE.setAnchorBPos(formation.anchorBPos());

        // Link all non-controller cylinders to the controller.
        for (BlockPos p : formation.cylinderPositions()) {
            if (p.equals(formation.controller())) {
                continue; // Controller already has its fields set above.
            }

            AbstractCylinderBlockEntity be = getCylinderBE(level, p);
            if (be != null) {
                be.setControllerPos(formation.controller());
            }
        }

        // Schedule assembly on the controller.
        controllerBE.scheduleAssembly();
    }

    /**
     * Checks that two directions form a valid anchor pair — opposite directions along same axis.
     *
     * @param cylinderAxis the cylinder axis direction (A->B, positive)
     * @param b            B's attach-face direction (must be opposite cylinderAxis)
     * @return true if B.opposite() equals cylinderAxis, i.e., the pair points at each other
     */
    static boolean isValidPair(Direction cylinderAxis, Direction b) {
        // Same axis and not equal means exactly opposite directions, e.g. EAST with WEST.
        return cylinderAxis.getAxis() == b.getAxis() && cylinderAxis != b;
    }

    /**
     * Returns true if the state is an anchor block.
     */
    private static boolean isAnchor(BlockState state) {
        return state.getBlock() instanceof AnchorBlock;
    }

    /**
     * Returns true if the state is a cylinder ghost block with matching FACING.
     */
    private static boolean isCylinder(BlockState state, Direction expectedFacing) {
        if (!state.is(UPBlocks.CYLINDER.get())) {
            return false;
        }

        return state.getValue(CylinderBlock.FACING) == expectedFacing;
    }

    /**
     * Checks that two positions are colinear along the given cylinder axis.
     * Two positions are colinear if they share the same perpendicular coordinates.
     *
     * @param a    first anchor position
     * @param b    second anchor position
     * @param axis cylinder axis direction (used to determine which axis to align)
     * @return true if a and b are colinear along the axis
     */
    private static boolean isColinear(BlockPos a, BlockPos b, Direction axis) {
        return switch (axis.getAxis()) {
            case X -> a.getY() == b.getY() && a.getZ() == b.getZ();
            case Y -> a.getX() == b.getX() && a.getZ() == b.getZ();
            case Z -> a.getX() == b.getX() && a.getY() == b.getY();
        };
    }

    /**
     * Collects all cylinder ghost block positions between the two anchors.
     *
     * @param level   the level
     * @param anchorA first anchor position
     * @param anchorB second anchor position
     * @param axis    cylinder axis direction
     * @return list of positions (A-end to B-end)
     */
    private static List<BlockPos> collectCylinders(Level level, BlockPos anchorA, BlockPos anchorB, Direction axis) {
        List<BlockPos> positions = new ArrayList<>();
        int dist = axisDist(anchorA, anchorB, axis);

        // Non-cylinder blocks between the anchors are skipped, not treated as a break, so the list
        // may have gaps.
        for (int i = 1; i < dist; i++) {
            BlockPos pos = anchorA.relative(axis, i);
            BlockState state = level.getBlockState(pos);

            if (state.is(UPBlocks.CYLINDER.get())) {
                positions.add(pos);
            }
        }

        return positions;
    }

    /**
     * Computes the axis-aligned distance between two positions along a direction.
     *
     * @param a    first position
     * @param b    second position
     * @param axis direction along which to measure
     * @return absolute distance along the axis
     */
    private static int axisDist(BlockPos a, BlockPos b, Direction axis) {
        BlockPos delta = b.subtract(a);
        return switch (axis.getAxis()) {
            case X -> Math.abs(delta.getX());
            case Y -> Math.abs(delta.getY());
            case Z -> Math.abs(delta.getZ());
        };
    }

    /**
     * Safely gets the AbstractCylinderBlockEntity at the given position.
     *
     * @param level the level
     * @param pos   block position
     * @return the AbstractCylinderBlockEntity, or null
     */
    @Nullable
    private static AbstractCylinderBlockEntity getCylinderBE(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof AbstractCylinderBlockEntity be ? be : null;
    }

    /**
     * Gets all cylinder positions from a formation.
     */
    static List<BlockPos> allCylinders(Level level, Formation formation) {
        // Level is not read; the list comes straight from the formation.
        return formation.cylinderPositions();
    }
}
