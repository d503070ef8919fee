package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.placement;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlock;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.AbstractCylinderBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear.CylinderBlock;
import dev.elbemex.underpressure.registry.UPBlocks;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Places actuator assemblies between two anchor positions.
 */
public final class ActuatorPlacementHelper {
    private static final Logger LOGGER = CreateUnderPressure.LOGGER;
    /**
     * Kept equal to the constant in ActuatorFormationHelper so any placed assembly can later be
     * detected.
     */
    private static final int MAX_STROKE = 16;

    private ActuatorPlacementHelper() {
    }

    /**
     * Places the full cylinder assembly: two anchors + ghost cylinders between them.
     * Supports full 3D direction — the axis is derived from the anchor positions.
     *
     * @param level   the server level
     * @param player  the placing player
     * @param posA    clicked block position for anchor A (main/wall)
     * @param faceA   clicked face direction for anchor A
     * @param posB    clicked block position for anchor B (displacing side)
     * @param faceB   clicked face direction for anchor B
     * @param shipA   ship for anchor A position (null = world)
     * @param shipB   ship for anchor B position (null = world)
     * @return true if placement succeeded
     */
    public static boolean place(
            Level level,
            ServerPlayer player,
            BlockPos posA, Direction faceA,
            BlockPos posB, Direction faceB,
            @Nullable SubLevel shipA,
            @Nullable SubLevel shipB
    ) {
        // Derive the actual anchor positions (block adjacent to the clicked face).
        BlockPos anchorAPos = posA.relative(faceA);
        BlockPos anchorBPos = posB.relative(faceB);

        // Derive cylinder axis from the displacement between anchor positions.
        Direction cylinderAxis = deriveCylinderAxis(anchorAPos, anchorBPos);
        if (cylinderAxis == null) {
            LOGGER.warn("[UP/placement] Could not derive cylinder axis between {} and {}", anchorAPos, anchorBPos);

            return false;
        }

        // Validate colinearity: same perpendicular coordinates.
        if (!isColinear(anchorAPos, anchorBPos, cylinderAxis)) {
            LOGGER.warn("[UP/placement] Anchors not colinear on {} axis: {} vs {}",
                    cylinderAxis.getAxis(), anchorAPos, anchorBPos);

            return false;
        }

        int distance = axisDist(anchorAPos, anchorBPos, cylinderAxis);
        // Distance 1 would leave no slot for a cylinder; distance 17 gives 16 cylinders, the
        // maximum.
        if (distance < 2) {
            LOGGER.warn("[UP/placement] Anchors too close: distance={}", distance);

            return false;
        }

        if (distance > MAX_STROKE + 1) {
            LOGGER.warn("[UP/placement] Anchors too far: distance={}", distance);

            return false;
        }

        // Validate cylinder slots are free (between anchors).
        for (int i = 1; i < distance; i++) {
            BlockPos cylPos = anchorAPos.relative(cylinderAxis, i);
            if (!level.getBlockState(cylPos).canBeReplaced()) {
                LOGGER.warn("[UP/placement] Obstructed at {}", cylPos);

                return false;
            }
        }

        // Validate both anchor slots are free, each in the level that will hold it.
        if (!validateAnchorSlot(level, anchorAPos, shipA) || !validateAnchorSlot(level, anchorBPos, shipB)) {
            return false;
        }

        // Place anchor A.
        placeAnchor(level, anchorAPos, faceA, cylinderAxis, shipA);

        // Place ghost cylinders between anchors.
        BlockPos controllerPos = null;
        // Cylinders are placed unassembled; assembly is requested once anchors are set on the
        // controller.
        for (int i = 1; i < distance; i++) {
            BlockPos cylPos = anchorAPos.relative(cylinderAxis, i);
            level.setBlockAndUpdate(cylPos, UPBlocks.CYLINDER.get().defaultBlockState()
                    .setValue(CylinderBlock.FACING, cylinderAxis)
                    .setValue(CylinderBlock.ASSEMBLED, false));

            if (controllerPos == null) {
                controllerPos = cylPos;
            }
        }

        // Place anchor B (opposite face direction along the same cylinder axis).
        Direction anchorBFacing = cylinderAxis.getOpposite();
        placeAnchor(level, anchorBPos, faceB, anchorBFacing, shipB);

        // Store anchor positions and trigger formation on the controller BE.
        if (controllerPos != null) {
            BlockEntity be = level.getBlockEntity(controllerPos);

            if (be instanceof AbstractCylinderBlockEntity controller) {
                controller.setAnchorAPos(anchorAPos);
                controller.setAnchorBPos(anchorBPos);
                // Cleared to null when A is in the world, so a previous sub-level id does not
                // linger.
                controller.setWallASLID(shipA != null ? shipA.getUniqueId() : null);

                // Record the sub-level holding anchor B, if any.
                if (shipB != null) {
                    // Only set when B is on a sub-level; otherwise any earlier value is left as it
                    // was.
                    controller.setLoadSLID(shipB.getUniqueId());
                }

                controller.scheduleAssembly();
            }
        }

        return true;
    }

    /**
     * Places an anchor block at the given world position — routing through the sub-level
     * when the target is on a ship.
     *
     * @param level        the server level
     * @param worldPos     intended world position
     * @param clickedFace  face of the block the player clicked
     * @param anchorFacing facing for the anchor along the cylinder axis
     * @param ship         ship containing the target (null = world)
     */
    private static void placeAnchor(
            Level level,
            BlockPos worldPos,
            Direction clickedFace,
            Direction anchorFacing,
            @Nullable SubLevel ship
    ) {
        BlockState anchorState = anchorStateFor(clickedFace, anchorFacing);

        if (ship == null) {
            level.setBlockAndUpdate(worldPos, anchorState);
            LOGGER.info("[UP/placement] anchor at {} facing={} face={}",
                    worldPos,
                    anchorState.getValue(AnchorBlock.FACING),
                    anchorState.getValue(AnchorBlock.FACE));

            return;
        }

        // A non-server sub-level gets no anchor at all, and placement still reports success.
        if (!(ship instanceof ServerSubLevel serverShip)) {
            return;
        }

        // World-space position → SL plot-grid block position.
        Vec3 worldVec = Vec3.atCenterOf(worldPos);
        // The world position is mapped back into the sub-level's own block grid using its current
        // pose.
        Vec3 plotVec = serverShip.logicalPose().transformPositionInverse(worldVec);
        BlockPos plotPos = BlockPos.containing(plotVec);

        serverShip.getLevel().setBlockAndUpdate(plotPos, anchorState);
        LOGGER.info("[UP/placement] anchor in SL at {} (plot={}) facing={} face={}",
                worldPos, plotPos,
                anchorState.getValue(AnchorBlock.FACING),
                anchorState.getValue(AnchorBlock.FACE));
    }

    /**
     * Returns the AnchorBlock state with the correct {@link AnchorBlock#FACE} and
     * {@link AnchorBlock#FACING} for the given click face and anchor facing.
     */
    private static BlockState anchorStateFor(Direction clickedFace, Direction anchorFacing) {
        // UP means the clicked block is below, so the anchor rests on it (FLOOR); DOWN means it
        // hangs from it (CEILING); all horizontal faces give WALL.
        AttachFace face = switch (clickedFace) {
            case UP -> AttachFace.FLOOR;
            case DOWN -> AttachFace.CEILING;
            default -> AttachFace.WALL;
        };

        return UPBlocks.ANCHOR.get().defaultBlockState()
                .setValue(AnchorBlock.FACE, face)
                .setValue(AnchorBlock.FACING, anchorFacing);
    }

    /**
     * Returns true if the anchor slot is free, checking the ship level when applicable.
     */
    private static boolean validateAnchorSlot(Level level, BlockPos anchorPos, @Nullable SubLevel ship) {
        if (ship == null) {
            if (!level.getBlockState(anchorPos).canBeReplaced()) {
                LOGGER.warn("[UP/placement] Anchor slot occupied at {}", anchorPos);
                return false;
            }
            return true;
        }

        if (!(ship instanceof ServerSubLevel serverShip)) {
            // Non-server sub-levels pass without any check.
            return true; // not a server sub-level — skip check
        }

        Vec3 worldCheck = Vec3.atCenterOf(anchorPos);
        Vec3 plotCheck = serverShip.logicalPose().transformPositionInverse(worldCheck);
        if (!serverShip.getLevel().getBlockState(BlockPos.containing(plotCheck)).canBeReplaced()) {
            LOGGER.warn("[UP/placement] Anchor slot occupied in SL at {}", anchorPos);
            return false;
        }

        return true;
    }

    /**
     * Derives the actuator cylinder axis (direction of travel, positive A->B) from the two anchor positions.
     * The axis is the dominant component of the displacement vector.
     *
     * @return the cylinder axis direction, or null if positions are coincident
     */
    @Nullable
    private static Direction deriveCylinderAxis(BlockPos anchorA, BlockPos anchorB) {
        BlockPos delta = anchorB.subtract(anchorA);
        int ax = Math.abs(delta.getX());
        int ay = Math.abs(delta.getY());
        int az = Math.abs(delta.getZ());

        // Coincident anchors have no direction.
        if (ax == 0 && ay == 0 && az == 0) {
            return null;
        }

        // Ties favour X, then Y, e.g. delta (3, 3, 0) gives EAST or WEST.
        if (ax >= ay && ax >= az) {
            return delta.getX() > 0 ? Direction.EAST : Direction.WEST;
        }

        if (ay >= ax && ay >= az) {
            return delta.getY() > 0 ? Direction.UP : Direction.DOWN;
        }

        return delta.getZ() > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Returns true if positions a and b share the same perpendicular coordinates along the given axis.
     */
    private static boolean isColinear(BlockPos a, BlockPos b, Direction axis) {
        return switch (axis.getAxis()) {
            case X -> a.getY() == b.getY() && a.getZ() == b.getZ();
            case Y -> a.getX() == b.getX() && a.getZ() == b.getZ();
            case Z -> a.getX() == b.getX() && a.getY() == b.getY();
        };
    }

    /**
     * Returns the absolute distance between two positions along the given direction's axis.
     */
    private static int axisDist(BlockPos a, BlockPos b, Direction axis) {
        BlockPos delta = b.subtract(a);

        return switch (axis.getAxis()) {
            case X -> Math.abs(delta.getX());
            case Y -> Math.abs(delta.getY());
            case Z -> Math.abs(delta.getZ());
        };
    }
}
