/*
 * Creates, re-anchors and restores the physics joints that hold a cylinder's barrel sub-level to
 * its wall anchor and to its load. Each joint goes through createConstraint, which asks the
 * overworld's physics pipeline for a generic constraint with a chosen set of locked axes. The
 * revolute joint pins the barrel to anchor A and leaves one angular axis free, and the combined
 * joint ties the barrel to the load and leaves sliding along the facing axis free. The reattach
 * methods release the old handle before building a new one, and every path ends with
 * assembly.applyLimits once handles are stored. checkPersistence rebuilds whichever handle is
 * missing or invalid, using the UUIDs and anchor positions stored on the assembly.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.AbstractCylinderBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.CylinderRole;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

import static dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.ANGULAR_X;
import static dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.ANGULAR_Y;
import static dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.ANGULAR_Z;
import static dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.LINEAR_X;
import static dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.LINEAR_Y;
import static dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.LINEAR_Z;

public final class CylinderConstraints {

    private CylinderConstraints() {
    }

    private static final Logger LOGGER = CreateUnderPressure.LOGGER;
    /**
     * Distance in blocks that toPlotAnchor pulls an anchor back from the block centre, against the
     * facing.
     */
    private static final double ANCHOR_FACE_INSET = 
            0.002;

    /**
     * Returns null when there is no pipeline or the pipeline returns no handle, and callers store
     * that null on the assembly as is. Both anchor rotations are identity, so the locked axes are
     * those of the bodies' own frames; bodyA may be null and is passed to addConstraint unchanged.
     */
    @Nullable
    private static GenericConstraintHandle createConstraint(
            Level level,
            @Nullable ServerSubLevel bodyA,
            ServerSubLevel bodyB,
            Vector3d anchorA,
            Vector3d anchorB,
            EnumSet<ConstraintJointAxis> locked,
            boolean contactsEnabled) {

        PhysicsPipeline pipeline = getPipeline(level);
        if (pipeline == null) {
            LOGGER.warn("[UP/constraints] Pipeline unavailable, cannot create constraint");
            return null;
        }

        GenericConstraintConfiguration config = new GenericConstraintConfiguration(
                anchorA,
                anchorB,
                new Quaterniond(),
                new Quaterniond(),
                locked
        );

        GenericConstraintHandle handle = (GenericConstraintHandle) pipeline.addConstraint(bodyA, bodyB, config);

        if (handle == null) {
            LOGGER.warn("[UP/constraints] addConstraint returned null");
            return null;
        }

        handle.setContactsEnabled(contactsEnabled);

        return handle;
    }

    /**
     * Locks all three linear axes plus the facing and yaw angular axes, leaving exactly the axis
     * given by freeAngularAxis. For facing EAST (axis X) that locks ANGULAR_X and ANGULAR_Y and
     * frees ANGULAR_Z. Contacts are turned off between the joined bodies.
     */
    @Nullable
    static GenericConstraintHandle attachRevolute(Level level,
                                                  Direction facing,
                                                  @Nullable ServerSubLevel containing,
                                                  ServerSubLevel target,
                                                  Vector3d worldAnchor,
                                                  Vector3d plotAnchor) {
        return createConstraint(level, containing, target, worldAnchor, plotAnchor,
                EnumSet.of(
                        LINEAR_X, LINEAR_Y, LINEAR_Z, // PINNED
                        angularAxis(facing),                    // LOCKED
                        yawAxis(facing)                         // LOCKED
                ),
                false);
    }

    /**
     * Locks the two linear axes across the facing plus the facing and yaw angular axes, so the
     * load can slide along freeLinearAxis and turn about freeAngularAxis. For facing SOUTH (axis
     * Z) the free pair is LINEAR_Z and ANGULAR_X. Contacts stay on.
     */
    @Nullable
    static GenericConstraintHandle attachCombined(Level level,
                                                  Direction facing,
                                                  ServerSubLevel barrelSL,
                                                  ServerSubLevel loadSL,
                                                  Vector3d cylAnchor,
                                                  Vector3d loadAnchor) {
        return createConstraint(level, barrelSL, loadSL, cylAnchor, loadAnchor,
                EnumSet.of(
                        perpLinearA(facing),                    // LOCKED
                        perpLinearB(facing),                    // LOCKED
                        angularAxis(facing),                    // LOCKED
                        yawAxis(facing)                         // LOCKED
                ),
                true);
    }

    public static void reattachPrismatic(Level level,
                                         CylinderAssembly assembly,
                                         ServerSubLevel barrelSL,
                                         @Nullable ServerSubLevel newLoadSL,
                                         @Nullable UUID newLoadSLID,
                                         BlockPos newAnchorBPlot) {
        // The old handle is released first, so a null newLoadSL leaves the cylinder with no
        // prismatic joint and with its stored load UUID and anchor B unchanged.
        assembly.releasePrismatic();

        // Barrel-side anchor is the block one step ahead of the retract controller along the
        // facing, in barrel plot space.
        Vector3d cylPrismatic = toPlotAnchor(assembly.retractControllerPlot().relative(assembly.facing()), assembly.facing());
        if (newLoadSL == null) {
            return;
        }
        Vector3d loadAnchor = toPlotAnchor(newAnchorBPlot, assembly.facing());
        GenericConstraintHandle handle = attachCombined(level, assembly.facing(), barrelSL, newLoadSL, cylPrismatic, loadAnchor);

        assembly.setPrismatic(handle);
        assembly.setLoadSLID(newLoadSLID);
        assembly.setAnchorBPos(newAnchorBPlot);

        // Runs after the new handle and anchor are stored, so limits see the new joint.
        assembly.applyLimits();
    }

    public static void reattachRevolute(Level level,
                                        CylinderAssembly assembly,
                                        ServerSubLevel barrelSL,
                                        @Nullable ServerSubLevel newWallSL,
                                        @Nullable UUID newWallSLID,
                                        BlockPos newAnchorAPlot) {
        assembly.releaseRevolute();

        // Offset that carries a position from the cylinder's original world placement into barrel
        // plot space. With controllerPlot (1000,64,1000) and firstCylinderWorldPos (10,64,5) the
        // offset is (990,0,995), so anchor A at (9,64,5) maps to (999,64,1000).
        BlockPos cylOffset = assembly.controllerPlot().subtract(assembly.firstCylinderWorldPos());
        BlockPos anchorAInBarrelSpace = newAnchorAPlot.offset(cylOffset);

        Vector3d revPlot = toPlotAnchor(anchorAInBarrelSpace, assembly.facing());

        // World anchor
        Vector3d revWorld;
        if (newWallSL != null) {
            // Anchor A's centre is sent to world space through the wall's pose, snapped to the
            // block containing it, then mapped back into the wall's own frame, so the joint anchor
            // sits at a block centre relative to the wall.
            revWorld = resolveAnchorForConstraint(BlockPos.containing(
                            newWallSL.logicalPose().transformPosition(Vec3.atCenterOf(newAnchorAPlot))),
                    newWallSL);
        } else {
            // Static
            revWorld = new Vector3d(newAnchorAPlot.getX() + 0.5,
                    newAnchorAPlot.getY() + 0.5,
                    newAnchorAPlot.getZ() + 0.5);
        }

        GenericConstraintHandle handle = attachRevolute(level, assembly.facing(), newWallSL, barrelSL, revWorld, revPlot);

        assembly.setRevolveA(handle);
        assembly.setWallASLID(newWallSLID);
        assembly.setAnchorAPos(newAnchorAPlot);

        assembly.applyLimits();

        LOGGER.info("[UP/constraint] Revolute re-attached. newWallSL={} newAnchorA={}",
                newWallSLID,
                newAnchorAPlot);
    }

    /**
     * With a sub-level, the world block centre is returned in that sub-level's local frame via the
     * inverse pose; without one, the world block centre itself is returned.
     */
    static Vector3d resolveAnchorForConstraint(BlockPos worldPos, @Nullable ServerSubLevel sl) {
        if (sl != null) {
            Vec3 world = Vec3.atCenterOf(worldPos);
            Vec3 plot = sl.logicalPose().transformPositionInverse(world);
            return new Vector3d(plot.x, plot.y, plot.z);
        }
        return JOMLConversion.toJOML(worldPos.getCenter());
    }

    /**
     * Block centre shifted back against the facing by ANCHOR_FACE_INSET. For facing UP at (3,10,4)
     * the result is (3.5, 10.498, 4.5).
     */
    static Vector3d toPlotAnchor(BlockPos plotPos, Direction facing) {
        return new Vector3d(JOMLConversion.toJOML(plotPos.getCenter()))
                .sub(facing.getStepX() * ANCHOR_FACE_INSET,
                        facing.getStepY() * ANCHOR_FACE_INSET,
                        facing.getStepZ() * ANCHOR_FACE_INSET);
    }

    /**
     * Signed block distance from a to b measured along f: positive when b lies ahead in the facing
     * direction. For a=(0,0,0), b=(0,0,-3) and facing NORTH (step z -1) the result is 3.
     */
    static int primaryAxisDist(BlockPos a, BlockPos b, Direction f) {
        BlockPos d = b.subtract(a);
        return switch (f.getAxis()) {
            case X -> d.getX() * f.getStepX();
            case Y -> d.getY() * f.getStepY();
            case Z -> d.getZ() * f.getStepZ();
        };
    }

    /**
     * Only the extend controller does the rebuild, and only when the assembly reports its
     * constraints invalid. Sub-levels are always looked up in the overworld container, and nothing
     * happens without the barrel.
     */
    public static void checkPersistence(AbstractCylinderBlockEntity be) {
        if (be.role() != CylinderRole.EXTEND_CONTROLLER) return;
        CylinderAssembly assembly = be.assembly();
        if (assembly == null) return;
        if (assembly.constraintsValid()) return;

        MinecraftServer server = be.getLevel().getServer();
        if (server == null) return;
        SubLevelContainer container = SubLevelContainer.getContainer(server.overworld());

        SubLevel barrelSL = assembly.barrelSLID() != null
                ? container.getSubLevel(assembly.barrelSLID())
                : null;
        SubLevel loadSL = assembly.loadSLID() != null
                ? container.getSubLevel(assembly.loadSLID())
                : null;

        if (barrelSL == null) return;

        Direction facing = be.getFacing();

        // Revolute goes before prismatic, and limits are applied once after both.
        recreateRevolute(be, assembly, container, barrelSL, facing);
        recreatePrismatic(be, assembly, barrelSL, loadSL, facing);
        assembly.applyLimits();
    }

    private static void recreateRevolute(AbstractCylinderBlockEntity be,
                                         CylinderAssembly assembly,
                                         SubLevelContainer container,
                                         SubLevel barrelSL,
                                         Direction facing) {
        GenericConstraintHandle revolveA = assembly.revolveA();
        // A handle the engine no longer holds is cleared so that the rebuild below runs.
        if (revolveA != null && !revolveA.isValid()) {
            assembly.setRevolveA(null);
            revolveA = null;
        }
        if (revolveA != null) return;

        ServerSubLevel shipA = assembly.wallASLID() != null
                ? (ServerSubLevel) container.getSubLevel(assembly.wallASLID())
                : null;
        // Barrel-side anchor is one block behind the controller, against the facing.
        Vector3d revAPlot = toPlotAnchor(assembly.controllerPlot().relative(facing.getOpposite()), facing);
        // The stored anchor A centre is passed straight through without
        // resolveAnchorForConstraint, so it is used in whatever frame anchorAPos was saved.
        Vector3d revAPos = JOMLConversion.toJOML(assembly.anchorAPos().getCenter());

        try {
            assembly.setRevolveA(attachRevolute(be.getLevel(), facing, shipA, (ServerSubLevel) barrelSL, revAPos, revAPlot));
        } catch (IllegalArgumentException e) {
            LOGGER.error("[UP/constraints] Failed to recreate revolute: {}", e.getMessage());
        }
    }

    private static void recreatePrismatic(AbstractCylinderBlockEntity be,
                                          CylinderAssembly assembly,
                                          SubLevel barrelSL,
                                          @Nullable SubLevel loadSL,
                                          Direction facing) {
        GenericConstraintHandle prismatic = assembly.prismatic();
        if (prismatic != null && !prismatic.isValid()) {
            assembly.setPrismatic(null);
            prismatic = null;
        }
        if (prismatic != null) return;
        // Without a loaded load sub-level there is nothing to join, and any stale handle has
        // already been cleared.
        if (loadSL == null) return;

        // The barrel anchor is taken one block ahead of the retract controller, where anchor B sat
        // at assembly, as in reattachPrismatic.
        Vector3d cylPrismatic = toPlotAnchor(assembly.retractControllerPlot().relative(facing), facing);
        // Like anchor A above, anchor B's stored centre is used directly, with no face inset.
        Vector3d loadAnchor = JOMLConversion.toJOML(assembly.anchorBPos().getCenter());

        try {
            assembly.setPrismatic(attachCombined(be.getLevel(), facing,
                    (ServerSubLevel) barrelSL, (ServerSubLevel) loadSL,
                    cylPrismatic, loadAnchor));
        } catch (IllegalArgumentException e) {
            LOGGER.error("[UP/constraints] Failed to recreate prismatic: {}", e.getMessage());
        }
    }

    /**
     * The linear axis that attachCombined leaves free, which is the axis of the facing.
     */
    public static ConstraintJointAxis freeLinearAxis(Direction f) {
        return switch (f.getAxis()) {
            case X -> LINEAR_X;
            case Y -> LINEAR_Y;
            case Z -> LINEAR_Z;
        };
    }

    /**
     * First linear axis across the facing; with perpLinearB it covers the two axes other than
     * freeLinearAxis.
     */
    static ConstraintJointAxis perpLinearA(Direction f) {
        return switch (f.getAxis()) {
            case X -> LINEAR_Y;
            case Y -> LINEAR_X;
            case Z -> LINEAR_X;
        };
    }

    static ConstraintJointAxis perpLinearB(Direction f) {
        return switch (f.getAxis()) {
            case X -> LINEAR_Z;
            case Y -> LINEAR_Z;
            case Z -> LINEAR_Y;
        };
    }

    /**
     * Angular axis about the facing itself, locked by both joints.
     */
    static ConstraintJointAxis angularAxis(Direction f) {
        return switch (f.getAxis()) {
            case X -> ANGULAR_X;
            case Y -> ANGULAR_Y;
            case Z -> ANGULAR_Z;
        };
    }

    /**
     * The one angular axis that neither angularAxis nor yawAxis locks, so it is the hinge left
     * free by both joints.
     */
    public static ConstraintJointAxis freeAngularAxis(Direction f) {
        return switch (f.getAxis()) {
            case X -> ANGULAR_Z;
            case Y -> ANGULAR_X;
            case Z -> ANGULAR_X;
        };
    }

    /**
     * ANGULAR_Y for horizontal facings and ANGULAR_Z for vertical ones, always differing from
     * angularAxis.
     */
    static ConstraintJointAxis yawAxis(Direction f) {
        return switch (f.getAxis()) {
            case X, Z -> ANGULAR_Y;
            case Y -> ANGULAR_Z;
        };
    }

    /**
     * Returns null for a null level or a level with no server; the physics system is always taken
     * from the overworld, whatever dimension the level is in.
     */
    @Nullable
    public static PhysicsPipeline getPipeline(Level level) {
        if (level == null) return null;
        var server = level.getServer();
        if (server == null) return null;
        var sys = SubLevelPhysicsSystem.get(server.overworld());
        return sys != null ? sys.getPipeline() : null;
    }
}
