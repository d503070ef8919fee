package dev.elbemex.underpressure.content.blocks.common.actuator.util;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.content.blocks.common.actuator.CylinderBlock;
import dev.elbemex.underpressure.content.blocks.common.actuator.CylinderBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlock;
import dev.elbemex.underpressure.registry.UPBlocks;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Places and wires a fully-formed cylinder assembly in a single player action.
 *
 * <h3>Parameter conventions</h3>
 * <ul>
 *   <li>{@code posA} / {@code faceA} — clicked position for anchor A and its clicked face
 *       (the cylinder body extends in {@code faceA} direction from {@code posA}).</li>
 *   <li>{@code posB} / {@code faceB} — clicked position for anchor B and that face.</li>
 *   <li>{@code shipA} / {@code shipB} — sub-levels for A and B respectively;
 *       {@code null} means that end is in the world at the exact position.</li>
 * </ul>
 *
 * <p>Anchor A and the cylinder blocks are always placed in {@code level}.
 */
public final class ActuatorPlacementHelper {

    /**
     * The plugin's shared logger is reused, so the placement message below appears under the
     * plugin's log source.
     */
    private static final Logger LOGGER = CreateUnderPressure.LOGGER;

    private ActuatorPlacementHelper() {}

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Validates and commits the full assembly.
     *
     * @return {@code true} if placement succeeded; {@code false} if a required
     *         position is obstructed (no blocks are modified on failure)
     */
    public static boolean place(
        Level level,
        ServerPlayer player,
        BlockPos posA, Direction faceA,
        BlockPos posB, Direction faceB,
        @Nullable SubLevel shipA,
        @Nullable SubLevel shipB
    ) {
        // ── Geometry ──────────────────────────────────────────────────────────
        // Primary axis distance between A and B along faceA
        int primary = primaryDist(posA, posB, faceA);

        // Anchor A world pos: one step from posA in faceA direction (exposed face)
        BlockPos anchorAPos = posA.relative(faceA);
        // Anchor B world pos: one step from posB in faceB direction (exposed face)
        BlockPos anchorBPos = posB.relative(faceB);

        // ── Collision check ───────────────────────────────────────────────────
        if (!level.getBlockState(anchorAPos).canBeReplaced()) return false;
        for (int step = 1; step < primary; step++) {
            // Checks every block strictly between posA and posB, including the anchor A spot at
            // step 1. For example, primary 6 checks steps 1 through 5.
            if (!level.getBlockState(posA.relative(faceA, step)).canBeReplaced()) return false;
        }
        if (shipB == null) {
            // Anchor B is only checked when it lands in the world; the cylinder steps were covered
            // above.
            if (!level.getBlockState(anchorBPos).canBeReplaced()) return false;
        } else if (shipB instanceof ServerSubLevel serverShipB) {
            // Same transform as used below, so we check the plot position we'll write to
            Vec3 worldCheck = Vec3.atCenterOf(anchorBPos);
            // A world position is mapped into the sub-level's plot coordinates through the inverse
            // of its current pose.
            Vec3 plotCheck = serverShipB.logicalPose().transformPositionInverse(worldCheck);
            BlockPos plotAnchorBCheck = BlockPos.containing(plotCheck);
            // A shipB that is not a ServerSubLevel gets no collision check, and later no anchor B
            // block either.
            if (!serverShipB.getLevel().getBlockState(plotAnchorBCheck).canBeReplaced()) return false;
        }

        // ── Place anchor A (always world) ─────────────────────────────────────
        level.setBlockAndUpdate(anchorAPos,
            UPBlocks.ANCHOR.get().defaultBlockState().setValue(AnchorBlock.FACING, faceA));

        // ── Place cylinder blocks (positions posA+2 … posA+(primary-2)) ───────
        BlockPos controllerPos = null;
        // Cylinders fill steps 2 through primary-2. With primary 5 that is steps 2 and 3; with
        // primary 3 or less no cylinder is placed, and controllerPos stays null.
        for (int step = 2; step <= primary - 2; step++) {
            BlockPos cylPos = posA.relative(faceA, step);
            level.setBlockAndUpdate(cylPos,
                UPBlocks.CYLINDER.get().defaultBlockState()
                    .setValue(CylinderBlock.FACING, faceA)
                    .setValue(CylinderBlock.ASSEMBLED, false));
            // The first cylinder placed, nearest anchor A, becomes the controller.
            if (controllerPos == null) controllerPos = cylPos;
        }

        // ── Place anchor B ────────────────────────────────────────────────────
        if (shipB == null) {
            level.setBlockAndUpdate(anchorBPos,
                UPBlocks.ANCHOR.get().defaultBlockState()
                    .setValue(AnchorBlock.FACING, faceB));
            LOGGER.info("[UP/placement] placed anchorB at {}, blockNow={}",
                anchorBPos, level.getBlockState(anchorBPos));
        } else if (shipB instanceof ServerSubLevel serverShipB) {
            // Write directly to the plot.
            Vec3 worldPos = Vec3.atCenterOf(anchorBPos);
            Vec3 plotPos = serverShipB.logicalPose().transformPositionInverse(worldPos);
            BlockPos plotAnchorB = BlockPos.containing(plotPos);
            // The block is written through the sub-level's own level at the plot position, with
            // the same transform the collision check used.
            serverShipB.getLevel().setBlockAndUpdate(plotAnchorB,
                UPBlocks.ANCHOR.get().defaultBlockState()
                    .setValue(AnchorBlock.FACING, faceB));
        }

        // ── Wire BEs ──────────────────────────────────────────────────────────
        if (controllerPos != null) {
            BlockEntity be = level.getBlockEntity(controllerPos);
            if (be instanceof CylinderBlockEntity controller) {
                // Anchor B is stored as its world-space position even when the block itself sits
                // in a sub-level plot.
                controller.setAnchors(anchorAPos, anchorBPos);
                controller.setWallSubLevels(shipA != null ? shipA.getUniqueId() : null);
                // Record the load sub-level when anchor B sits on one.
                if (shipB != null) {
                    controller.setLoadSubLevelID(shipB.getUniqueId());
                    // Resets the load flag, so the next assembly treats the load sub-level as not
                    // yet assembled.
                    controller.setLoadWasAssembled(false);
                }
                controller.assembleNextTick = true;
            }
        }

        return true;
    }

    // ── Geometry ──────────────────────────────────────────────────────────────

    /**
     * Signed distance from {@code posA} to {@code posB} along {@code faceA}'s axis.
     * Positive when B is in the {@code faceA} direction; 0 when perpendicular.
     */
    private static int primaryDist(BlockPos posA, BlockPos posB, Direction faceA) {
        // Only the component along faceA's axis counts; sideways offset between A and B is
        // ignored.
        BlockPos d = posB.subtract(posA);
        return switch (faceA.getAxis()) {
            // Multiplying by the step sign makes the distance positive when B lies ahead; for
            // example, faceA WEST with dx -4 gives 4.
            case X -> d.getX() * faceA.getStepX();
            case Y -> d.getY() * faceA.getStepY();
            case Z -> d.getZ() * faceA.getStepZ();
        };
    }
}
