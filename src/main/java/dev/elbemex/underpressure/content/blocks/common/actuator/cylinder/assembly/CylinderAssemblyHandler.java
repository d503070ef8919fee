/*
 * Turns a straight row of cylinder blocks lying between two anchors into a physics-driven
 * actuator, and takes it apart again. Assembly moves the row into its own barrel sub-level. It
 * joins the barrel to anchor A's wall (a sub-level or the world) with a revolute constraint, and
 * to a load at anchor B with a combined prismatic constraint. It then stores everything in a
 * CylinderAssembly held by the barrel's controller block entity. Block work on sub-levels goes
 * through one shared ActuatorSubLevelOps instance, and constraint building goes to
 * CylinderConstraints. The teardown paths disassemble, destroyAssembly and uninstall all read that
 * CylinderAssembly and end with resetFields, while assembling/disassembling flags, cleared in
 * finally blocks, make re-entrant calls return at once.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly;

import com.simibubi.create.content.contraptions.AssemblyException;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.AbstractCylinderBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.CylinderRole;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear.CylinderBlock;
import dev.elbemex.underpressure.registry.UPBlocks;
import dev.elbemex.underpressure.registry.UPItems;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity;
import dev.simulated_team.simulated.index.SimEntityTypes;
import dev.simulated_team.simulated.index.SimSoundEvents;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Handles assembly and disassembly of Cylinder multiblocks.
 */
public final class CylinderAssemblyHandler {

    /**
     * Holds only static entry points, so it is never instantiated.
     */
    private CylinderAssemblyHandler() {}

    private static final Logger LOGGER = CreateUnderPressure.LOGGER;
    /**
     * Every sub-level block operation here goes through this one shared instance: building the
     * barrel, returning a load to the world, and destroying barrel blocks.
     */
    private static final ActuatorSubLevelOps OPS = SimSubLevelOps.INSTANCE;

    /**
     * Assembles a Cylinder. Full pipeline:
     * <ol>
     *   <li>Read the saved anchor positions and validate inputs</li>
     *   <li>Assemble the barrel sub-level</li>
     *   <li>Configure cylinder block entities inside the barrel</li>
     *   <li>Create the revolute constraint (anchor A)</li>
     *   <li>Create or reuse the load sub-level and create the prismatic constraint (anchor B)</li>
     *   <li>Persist all constraint handles and wire anchor block entities</li>
     * </ol>
     */
    public static void assemble(AbstractCylinderBlockEntity be) {
        // A call arriving while this entity is already assembling returns at once; the flag is set
        // below and cleared in the finally block.
        if (be.isAssembling()) return;
        LOGGER.info("[UP/assemble] called on BE at {} (class={})", be.getBlockPos(), be.getClass().getSimpleName());

        Level level = be.getLevel();
        // Assembly creates sub-levels and constraints, so it runs only on the server; the later
        // casts to ServerLevel rely on this check.
        if (level == null || level.isClientSide) return;

        // Prevent assembling inside a plot grid.
        if (SableCompanion.INSTANCE.isInPlotGrid(level, be.getBlockPos())) {
            LOGGER.warn("[UP] Attempted to assemble inside a plot grid. Aborting.");
            return;
        }

        // Set before the try so the finally block clears it on every exit, including the quiet
        // returns for missing anchors, an empty row or a failed barrel.
        be.setAssembling(true);
        try {
            // --- Step 1: save anchor positions ---
            BlockPos savedAnchorA = be.anchorAPos() != null ? be.anchorAPos().immutable() : null;
            BlockPos savedAnchorB = be.anchorBPos() != null ? be.anchorBPos().immutable() : null;
            // Both anchors must be known, since together they bound the span that is scanned;
            // otherwise nothing is changed.
            if (savedAnchorA == null || savedAnchorB == null) return;

            Direction facing = be.getFacing();

            // --- Step 2: collect cylinder positions ---
            List<BlockPos> cylPositions = collectCylinders(level, savedAnchorA, savedAnchorB, facing);
            // Nothing is built unless at least one cylinder block sits strictly between the
            // anchors.
            if (cylPositions.isEmpty()) return;

            // --- Step 3+4: assemble barrel and play sound at anchor position ---
            UUID savedWallA = be.wallASLID();
            // The wall sub-level ID is read before the barrel is built; it is stored in the
            // assembly and used to find the ship that owns anchor A.
            ServerSubLevel barrelSL = assembleBarrel(level, cylPositions);
            // A null barrel means the sub-level operation produced nothing; no other objects exist
            // yet at this point.
            if (barrelSL == null) return;

            // The sound plays at anchor A's world position once the barrel exists.
            level.playSound(null, savedAnchorA,
                    SimSoundEvents.SIMULATED_CONTRAPTION_MOVES.event(),
                    SoundSource.BLOCKS, 1f, 1f);

            // --- Step 5: configure controller + members inside the barrel ---
            AbstractCylinderBlockEntity controller = configureController(level, barrelSL, cylPositions, facing);
            // Without a block entity at the plot center there is nowhere to store the assembly, so
            // the constraint and wiring steps are skipped.
            if (controller == null) return;

            // --- Step 6: load setup ---
            UUID presetLoadSLID = be.loadSLID();
            BlockPos plotCenter = barrelSL.getPlot().getCenterBlock();
            // The first collected cylinder (nearest anchor A) is treated as landing on the plot
            // center, so adding this offset maps any world position of the row into barrel plot
            // space. Example: a first cylinder at (10,64,5) and a plot center at (1000,64,2000)
            // give an offset of (990,0,1995), so a last cylinder at (13,64,5) maps to
            // (1003,64,2000).
            BlockPos cylOffset = plotCenter.subtract(cylPositions.get(0));

            // --- Step 7: revolute constraint ---
            GenericConstraintHandle revolveA = attachRevoluteAnchorA(
                    level, barrelSL, savedAnchorA, savedWallA, cylOffset, facing);

            // --- Step 8: prismatic constraint ---
            LoadResult loadResult = attachLoadAndPrismaticB(
                    level, barrelSL, savedAnchorB, cylOffset, facing, presetLoadSLID);

            // --- Step 8.5: resolve anchor A in the wall ship's plot space ---
            BlockPos anchorAForDescriptor;
            // When a wall ship was recorded, anchor A's world position is mapped back through that
            // ship's current pose into its plot coordinates; wireAnchors later looks up the anchor
            // block entity at this position inside the wall's level. If the ID no longer resolves,
            // or there is no wall, the world position is kept.
            if (savedWallA != null) {
                SubLevel wallSL = SubLevelContainer.getContainer(level).getSubLevel(savedWallA);
                if (wallSL != null) {
                    Vec3 worldPos = Vec3.atCenterOf(savedAnchorA);
                    Vec3 plotPos = wallSL.logicalPose().transformPositionInverse(worldPos);
                    anchorAForDescriptor = BlockPos.containing(plotPos);
                } else {
                    anchorAForDescriptor = savedAnchorA;
                }
            } else {
                anchorAForDescriptor = savedAnchorA;
            }

            // --- Step 9: persist assembly data ---
            BlockPos retractPlot = cylPositions.get(cylPositions.size() - 1).offset(cylOffset);
            // Uses the plot position reported by the load step; with no load result it stays the
            // world position of anchor B.
            BlockPos anchorBPlot = resolveAnchorBPlot(loadResult, savedAnchorB);

            // The wasAssembled flag stored here decides whether teardown turns the load back into
            // world blocks; a load that already existed as a sub-level is left alone.
            CylinderAssembly assembly = new CylinderAssembly(
                    barrelSL.getUniqueId(),
                    loadResult != null ? loadResult.loadSLID : null,
                    savedWallA,
                    facing,
                    cylPositions.size(),
                    loadResult != null && loadResult.wasAssembled,
                    plotCenter, retractPlot,
                    anchorAForDescriptor, anchorBPlot,
                    cylPositions.get(0)
            );
            // The revolute handle may be null; the prismatic handle is only set when the load step
            // returned a result.
            assembly.setRevolveA(revolveA);
            if (loadResult != null) {
                assembly.setPrismatic(loadResult.handle());
            }
            assembly.applyLimits();
            // The assembly is stored on the controller inside the barrel, not on the block entity
            // that started the call, so the teardown methods must be given the controller.
            controller.setAssembly(assembly);
            LOGGER.info("[UP/assemble] calling onAssemblyComplete, cylinders={}", cylPositions.size());
            controller.onAssemblyComplete(cylPositions.size());
            controller.spawnRodCollider();
            // Runs last because wireAnchors takes every position and ID from the finished
            // descriptor.
            wireAnchors(controller, assembly, level);

        } finally {
            // Cleared even when a step throws, so a failed attempt does not block later assembly
            // calls.
            be.setAssembling(false);
        }
    }

    // -------------------------------------------------------------------------
    // Assembly sub-steps
    // -------------------------------------------------------------------------

    /**
     * Walks from anchorA toward anchorB along {@code facing}, collecting
     * Cylinder block positions into a list.
     */
    private static List<BlockPos> collectCylinders(Level level, BlockPos anchorA, BlockPos anchorB, Direction facing) {
        List<BlockPos> cylPositions = new ArrayList<>();
        // Only offsets strictly between the anchors are visited, from 1 to primaryDist - 1.
        // Example: anchors 5 apart along facing check offsets 1 through 4.
        int primaryDist = CylinderConstraints.primaryAxisDist(anchorA, anchorB, facing);

        // Non-cylinder blocks are skipped rather than ending the walk, so cylinders past a gap are
        // still collected. The list stays ordered from anchor A outward, which later steps rely
        // on: the first entry becomes the controller and the last the retract end.
        for (int i = 1; i < primaryDist; i++) {
            BlockPos p = anchorA.relative(facing, i);
            if (level.getBlockState(p).is(UPBlocks.CYLINDER.get())) {
                cylPositions.add(p);
            }
        }
        return cylPositions;
    }

    /**
     * Assembles the barrel sub-level from the given cylinder positions.
     * Returns the newly created {@link ServerSubLevel}, or {@code null} on failure.
     */
    private static ServerSubLevel assembleBarrel(Level level, List<BlockPos> cylPositions) {
        // The box spans every collected position; the first position is passed as the origin, the
        // block expected to land on the plot center.
        BoundingBox3i bounds = BoundingBox3i.from(cylPositions);

        return OPS.assembleBlocks(
                (ServerLevel) level,
                cylPositions.get(0),
                cylPositions,
                bounds
        );
    }

    /**
     * Sets up the controller and member cylinder block entities inside the barrel sub-level.
     * Returns the controller BE, or {@code null} if there is no block entity at the plot center.
     */
    private static AbstractCylinderBlockEntity configureController(
            Level level,
            ServerSubLevel barrelSL,
            List<BlockPos> cylPositions,
            Direction facing) {
        BlockPos plotCenter = barrelSL.getPlot().getCenterBlock();
        // Same offset that assemble computes, derived again from the same plot center and first
        // cylinder.
        BlockPos cylOffset = plotCenter.subtract(cylPositions.get(0));

        AbstractCylinderBlockEntity controller =
                (AbstractCylinderBlockEntity) level.getBlockEntity(plotCenter);
        if (controller == null) return null;

        // Members are set up before the controller role is assigned; in a single-cylinder row the
        // retract step is skipped, so the block at the plot center ends as EXTEND_CONTROLLER.
        setupCylinderMembers(level, cylPositions, cylOffset, plotCenter);
        controller.setRole(CylinderRole.EXTEND_CONTROLLER);
        return controller;
    }

    /**
     * Iterates cylinder members inside the barrel sub-level and marks them assembled.
     */
    private static void setupCylinderMembers(Level level, List<BlockPos> cylPositions, BlockPos cylOffset, BlockPos plotCenter) {
        // Each member gets the ASSEMBLED state and the controller's plot position, including the
        // controller itself at the plot center; positions that no longer hold a cylinder in the
        // barrel are skipped.
        for (BlockPos worldPos : cylPositions) {
            BlockPos plotPos = worldPos.offset(cylOffset);
            BlockState plotState = level.getBlockState(plotPos);
            if (plotState.is(UPBlocks.CYLINDER.get())) {
                // The state is changed first, and the block entity at that position is fetched
                // afterwards.
                level.setBlockAndUpdate(plotPos, plotState.setValue(CylinderBlock.ASSEMBLED, true));
                if (level.getBlockEntity(plotPos) instanceof AbstractCylinderBlockEntity member) member.setControllerPos(plotCenter);
            }
        }

        BlockPos lastCylWorld = cylPositions.get(cylPositions.size() - 1);
        BlockPos retractPlot = lastCylWorld.offset(cylOffset);
        // With one cylinder the last position is the plot center itself, so no retract controller
        // is made. Example: with three cylinders the retract controller sits two blocks past the
        // center along facing.
        if (!retractPlot.equals(plotCenter)
                && level.getBlockEntity(retractPlot) instanceof AbstractCylinderBlockEntity retractCtrl) {
            retractCtrl.setControllerPos(plotCenter);
            retractCtrl.setRole(CylinderRole.RETRACT_CONTROLLER);
            // Syncs the retract controller's new role and controller position.
            retractCtrl.sendData();
        }
    }

    /**
     * Resolves the ship for anchor A and attaches the revolute constraint.
     */
    @Nullable
    private static GenericConstraintHandle attachRevoluteAnchorA(
            Level level,
            ServerSubLevel barrelSL,
            BlockPos savedAnchorA,
            UUID savedWallA,
            BlockPos cylOffset,
            Direction facing) {
        // A null ship, whether no wall was saved or the ID no longer resolves, makes the revolute
        // constraint attach to the world, as the log line reflects.
        ServerSubLevel shipA = savedWallA != null
                ? (ServerSubLevel) SubLevelContainer.getContainer((ServerLevel) level).getSubLevel(savedWallA)
                : null;
        Vector3d revAPos  = CylinderConstraints.resolveAnchorForConstraint(savedAnchorA, shipA);
        // Anchor A moved into barrel plot space by the cylinder offset; when the first cylinder is
        // directly next to anchor A, this lies one block behind the plot center, against facing.
        Vector3d revAPlot = CylinderConstraints.toPlotAnchor(savedAnchorA.offset(cylOffset), facing);

        LOGGER.info("[UP/revolute] shipA={} revAPos={} revAPlot={}",
                shipA != null ? shipA.getUniqueId() : "world", revAPos, revAPlot);

        return CylinderConstraints.attachRevolute(level, facing, shipA, barrelSL, revAPos, revAPlot);
    }

    // -------------------------------------------------------------------------
    // Load helpers
    // -------------------------------------------------------------------------

    /**
     * Result bundle from the load/prismatic attachment step.
     */
    private record LoadResult(
            @Nullable GenericConstraintHandle handle,
            @Nullable UUID loadSLID,
            boolean wasAssembled,
            @Nullable BlockPos anchorBPlot
    ) {}

    /**
     * Resolves or fresh-assembles the load ship for anchor B and attaches the prismatic combined constraint.
     * Returns a {@link LoadResult}, or {@code null} if the load could not be resolved.
     */
    @Nullable
    private static LoadResult attachLoadAndPrismaticB(
            Level level,
            ServerSubLevel barrelSL,
            BlockPos savedAnchorB,
            BlockPos cylOffset,
            Direction facing,
            @Nullable UUID presetLoadSLID) {
        // Anchor B moved into barrel plot space; this barrel-side point of the prismatic
        // constraint is shared by the reuse and fresh-load paths.
        Vector3d cylPrismatic = CylinderConstraints.toPlotAnchor(savedAnchorB.offset(cylOffset), facing);

        // --- Attempt to reuse an existing load sub-level ---
        ServerSubLevel shipB = null;

        // A load ID saved on the block entity takes priority; if it does not resolve to a server
        // sub-level, the lookup falls back to whichever sub-level contains anchor B.
        if (presetLoadSLID != null) {
            SubLevel sl = SubLevelContainer.getContainer(level)
                    .getSubLevel(presetLoadSLID);
            if (sl instanceof ServerSubLevel s) shipB = s;
        }

        if (shipB == null) {
            SubLevelAccess existingLoad = SableCompanion.INSTANCE.getContaining(level, savedAnchorB);
            if (existingLoad instanceof ServerSubLevel s) shipB = s;
        }

        if (shipB != null) {
            // The load-side point of the constraint, resolved against the load ship.
            Vector3d loadAnchor = CylinderConstraints.resolveAnchorForConstraint(savedAnchorB, shipB);

            // Convert live-world anchorBPos → plot-space for block-position logic
            Vec3 worldPos = Vec3.atCenterOf(savedAnchorB);
            // Anchor B's world position is mapped through the load ship's current pose into its
            // plot space, for the later block-entity lookups.
            Vec3 plotPos = shipB.logicalPose().transformPositionInverse(worldPos);
            BlockPos anchorBPlotPos = BlockPos.containing(plotPos);

            GenericConstraintHandle handle = CylinderConstraints.attachCombined(
                    level, facing, barrelSL, shipB, cylPrismatic, loadAnchor);
            LOGGER.info("[UP/prismatic] shipB={} cylPrismatic={} loadAnchor={}",
                    shipB.getUniqueId(), cylPrismatic, loadAnchor);
            // A reused load is marked wasAssembled false, so teardown never turns this existing
            // sub-level back into world blocks.
            return new LoadResult(handle, shipB.getUniqueId(), false, anchorBPlotPos);
        }

        // --- No existing load; assemble a fresh one if there is a block there ---
        if (!level.getBlockState(savedAnchorB).isAir()) {
            // With no sub-level at anchor B, a non-air block there becomes a new load; air means
            // there is nothing to push and no prismatic constraint is made.
            return assembleAndAttachNewLoad(level, barrelSL, savedAnchorB, cylPrismatic, facing);
        }

        // A null result leaves the assembly with no load ID and no prismatic handle, so only the
        // revolute constraint is created.
        return null;
    }

    /**
     * Assembles a brand-new load sub-level at {@code savedAnchorB} and attaches
     * the prismatic constraint to the barrel.
     */
    @Nullable
    private static LoadResult assembleAndAttachNewLoad(
            Level level,
            ServerSubLevel barrelSL,
            BlockPos savedAnchorB,
            Vector3d cylPrismatic,
            Direction facing) {
        // The block one step past anchor B along facing, away from the barrel.
        BlockPos loadStart = savedAnchorB.relative(facing);

        HoneyGlueEntity entity = SimEntityTypes.HONEY_GLUE.create(level);
        assert entity != null;
        // The honey glue entity covers anchor B and the block beyond it, and is added before the
        // assembler runs.
        AABB bounds = AABB.encapsulatingFullBlocks(savedAnchorB, loadStart);
        entity.setBounds(bounds);
        level.addFreshEntity(entity);

        SimAssemblyHelper.AssemblyResult result;
        try {
            result = SimAssemblyHelper.assembleFromSingleBlock(level, savedAnchorB, savedAnchorB.relative(facing), true, true);
        } catch (AssemblyException e) {
            // A failed load assembly is logged and yields no load; the barrel and revolute
            // constraint made earlier remain.
            LOGGER.warn("[UP/assembly] Load assembly failed. Reason: {}", e.getMessage());
            return null; // TODO: Handle failure
        }
        if (result == null) return null;

        ServerSubLevel loadSL = (ServerSubLevel) result.subLevel();
        // The load-side anchor is resolved against the new sub-level, and its rounded coordinates
        // also become the stored anchor B position.
        Vector3d loadAnchor = CylinderConstraints.resolveAnchorForConstraint(savedAnchorB, loadSL);

        GenericConstraintHandle handle = CylinderConstraints.attachCombined(
                level, facing, barrelSL, loadSL, cylPrismatic, loadAnchor);
        // wasAssembled is true here, so teardown later returns this load's blocks to the world.
        return new LoadResult(handle, loadSL.getUniqueId(), true,
                BlockPos.containing(loadAnchor.x(), loadAnchor.y(), loadAnchor.z()));
    }

    // -------------------------------------------------------------------------
    // Anchor wiring
    // -------------------------------------------------------------------------

    /**
     * Resolves the plot-space position of anchorB for use in the {@link CylinderAssembly} descriptor.
     */
    private static BlockPos resolveAnchorBPlot(@Nullable LoadResult result, BlockPos savedAnchorB) {
        if (result != null && result.anchorBPlot != null) {
            return result.anchorBPlot;
        }
        return savedAnchorB;
    }

    /**
     * Notifies the two anchor blocks of successful assembly.
     * <p>
     * Called once per assembly.
     */
    private static void wireAnchors(
            AbstractCylinderBlockEntity controller,
            CylinderAssembly assembly,
            Level level) {
        // Both anchors receive the controller's plot position and the barrel ID; anchor A gets the
        // extend role name and anchor B the retract role name.
        BlockPos ctrlPlot = assembly.controllerPlot();
        UUID barrelId     = assembly.barrelSLID();

        // With a wall ship, anchor A is looked up directly in that ship's level at its plot
        // position; without one, the controller's withAnchorBE helper is used.
        if (assembly.wallASLID() != null) {
            SubLevel wallSL = SubLevelContainer.getContainer(level)
                    .getSubLevel(assembly.wallASLID());
            if (wallSL != null) {
                Level wallLevel = wallSL.getLevel();
                if (wallLevel != null && wallLevel.getBlockEntity(assembly.anchorAPos()) instanceof AnchorBlockEntity anchor) {
                    anchor.onCylinderAssembled(ctrlPlot, barrelId, assembly.anchorAPos(), CylinderRole.EXTEND_CONTROLLER.getSerializedName());
                }
            }
        } else {
            controller.withAnchorBE(assembly.anchorAPos(),
                    anchor -> anchor.onCylinderAssembled(ctrlPlot, barrelId, assembly.anchorAPos(), CylinderRole.EXTEND_CONTROLLER.getSerializedName()));
        }

        // Only a load built by this assembly is searched directly inside its sub-level; a reused
        // load, or no load, goes through withAnchorBE instead.
        if (assembly.loadSLID() != null && assembly.loadWasAssembled()) {
            SubLevel loadSL = SubLevelContainer.getContainer(level)
                    .getSubLevel(assembly.loadSLID());
            if (loadSL != null) {
                Level loadLevel = loadSL.getLevel();
                if (loadLevel != null && loadLevel.getBlockEntity(assembly.anchorBPos()) instanceof AnchorBlockEntity anchor) {
                    anchor.onCylinderAssembled(ctrlPlot, barrelId, assembly.anchorBPos(), CylinderRole.RETRACT_CONTROLLER.getSerializedName());
                }
            }
        } else {
            controller.withAnchorBE(assembly.anchorBPos(),
                    anchor -> anchor.onCylinderAssembled(ctrlPlot, barrelId, assembly.anchorBPos(), CylinderRole.RETRACT_CONTROLLER.getSerializedName()));
        }

        // Syncs the controller after both anchors have been notified.
        controller.sendData();
    }

    /**
     * Tears the assembly down but keeps the load. Constraints are removed, both anchors are told
     * they are free, a load built during assembly is turned back into world blocks, and the
     * barrel's blocks are destroyed. A load that existed before assembly stays a sub-level. On an
     * entity without an assembly it returns with nothing done.
     */
    public static void disassemble(AbstractCylinderBlockEntity be) {
        if (be.isDisassembling()) return;
        Level lvl = be.getLevel();
        if (lvl == null) return;

        be.setDisassembling(true);
        try {
            CylinderAssembly assembly = be.assembly();
            if (assembly == null) return;

            // Constraints are removed first, before the sub-levels they join are dissolved or
            // destroyed.
            assembly.removeConstraints();
            ServerLevel serverLevel = (ServerLevel) lvl;
            SubLevelContainer container = SubLevelContainer.getContainer(serverLevel);

            // Anchors are notified while the load and barrel sub-levels still exist.
            be.withAnchorBE(assembly.anchorAPos(), AnchorBlockEntity::onCylinderDisassembled);
            be.withAnchorBE(assembly.anchorBPos(), AnchorBlockEntity::onCylinderDisassembled);

            if (assembly.loadSLID() != null && assembly.loadWasAssembled()) {
                SubLevel loadSL = container.getSubLevel(assembly.loadSLID());
                if (loadSL != null && !loadSL.isRemoved()) {
                    // The trailing true is the only argument that differs from the same call in
                    // destroyAssembly.
                    OPS.disassembleToWorld(serverLevel, loadSL, BlockPos.ZERO, assembly.anchorBPos(), Rotation.NONE, true);
                }
            }

            SubLevel barrelSL = container.getSubLevel(assembly.barrelSLID());
            if (barrelSL != null && !barrelSL.isRemoved()) {
                // The barrel's blocks are passed to destroyBlocks; nothing is placed back into the
                // world for them here.
                OPS.destroyBlocks(serverLevel, barrelSL);
            }

            // Reached only when an assembly was present; the early return above skips it.
            resetFields(be);
        } finally {
            be.setDisassembling(false);
        }
    }

    /**
     * Like disassemble, except that the anchors are not notified and a load built during assembly
     * is dissolved with the final flag false. Package-private, so only code in this package can
     * call it.
     */
    static void destroyAssembly(AbstractCylinderBlockEntity be) {
        if (be.isDisassembling()) return;
        Level lvl = be.getLevel();
        if (lvl == null) return;

        be.setDisassembling(true);
        try {
            CylinderAssembly assembly = be.assembly();
            if (assembly == null) return;

            assembly.removeConstraints();
            ServerLevel serverLevel = (ServerLevel) lvl;
            SubLevelContainer container = SubLevelContainer.getContainer(serverLevel);

            if (assembly.loadSLID() != null && assembly.loadWasAssembled()) {
                SubLevel loadSL = container.getSubLevel(assembly.loadSLID());
                if (loadSL != null && !loadSL.isRemoved()) {
                    OPS.disassembleToWorld(serverLevel, loadSL, BlockPos.ZERO, assembly.anchorBPos(), Rotation.NONE, false);
                }
            }

            SubLevel barrelSL = container.getSubLevel(assembly.barrelSLID());
            if (barrelSL != null && !barrelSL.isRemoved()) {
                OPS.destroyBlocks(serverLevel, barrelSL);
            }

            resetFields(be);
        } finally {
            be.setDisassembling(false);
        }
    }

    // -------------------------------------------------------------------------
    // Disassembly helpers
    // -------------------------------------------------------------------------

    /** Clears all assembly fields on the BE and notifies its callback. */
    static void resetFields(AbstractCylinderBlockEntity be) {
        // onReset runs last, so it sees every field already cleared.
        be.setAssembly(null);
        be.setRole(CylinderRole.MEMBER);
        be.setControllerPos(null);
        be.setAnchorAPos(null);
        be.setAnchorBPos(null);
        be.setWallASLID(null);
        be.setLoadSLID(null);
        be.onReset();
    }

    /**
     * Removes the actuator as an item. It releases both constraints, drops one actuator cylinder
     * item at the controller's world position, destroys the barrel blocks and, on the next tick,
     * breaks both anchor blocks with drops. Unlike disassemble it does nothing on the client, and
     * it checks for an assembly before setting the flag. The load sub-level, fresh or reused, is
     * left in place.
     */
    public static void uninstall(AbstractCylinderBlockEntity be) {
        if (be.isDisassembling()) return;
        Level lvl = be.getLevel();
        if (lvl == null || lvl.isClientSide) return;

        CylinderAssembly assembly = be.assembly();
        if (assembly == null) return;

        be.setDisassembling(true);
        try {
            ServerLevel serverLevel = (ServerLevel) lvl;
            SubLevelContainer container = SubLevelContainer.getContainer(serverLevel);

            // 1. Release constraints before touching blocks
            assembly.releasePrismatic();
            // Uses the release calls, not the removeConstraints call used by the other two
            // teardown paths.
            assembly.releaseRevolute();

            // 2. Remove and drop cylinder members + controller as item entities
            SubLevel barrelSL = container.getSubLevel(assembly.barrelSLID());
            if (barrelSL != null && !barrelSL.isRemoved()) {
                // Drop the actuator cylinder item the blocks were placed from
                Vec3 dropPos = CylinderAssembly.projectToWorld(lvl, assembly.barrelSLID(), assembly.controllerPlot(), 0f);
                // projectToWorld maps the controller's plot position out of the barrel into world
                // coordinates; a null result drops no item, but the blocks are still destroyed.
                if (dropPos != null) {
                    ItemStack cylinderItem = new ItemStack(UPItems.ACTUATOR_CYLINDER.get());
                    // Exactly one item is dropped, however many cylinder blocks the barrel held.
                    Block.popResource(lvl, BlockPos.containing(dropPos), cylinderItem);
                }

                OPS.destroyBlocks(serverLevel, barrelSL);
            }

            // 3. Capture anchor data before resetFields() nulls it.
            //    Anchors are broken on the next server tick.
            BlockPos anchorA = assembly.anchorAPos();
            // Anchor B is then searched in the load sub-level whenever a load ID exists, whether
            // the load was reused or built.
            BlockPos anchorB = assembly.anchorBPos();
            UUID wallASLID = assembly.wallASLID();
            UUID loadSLID = assembly.loadSLID();

            // Schedule a block tick for this block one tick from now.
            lvl.scheduleTick(be.getBlockPos(), lvl.getBlockState(be.getBlockPos()).getBlock(), 1);

            // Enqueue anchor breaking to the server task queue for the next tick.
            serverLevel.getServer().tell(
                    new TickTask(serverLevel.getServer().getTickCount() + 1, () -> {
                        // The task carries the next tick number, so the anchors break only after
                        // this call and resetFields have finished.
                        breakAnchor(lvl, anchorA, wallASLID, container);
                        breakAnchor(lvl, anchorB, loadSLID, container);
                    }));

            // 4. Reset all fields on BE.
            resetFields(be);
        } finally {
            be.setDisassembling(false);
        }
    }

    /** Destroys the anchor block entity at {@code pos} in the appropriate level (world or ship). */
    private static void breakAnchor(Level lvl, @Nullable BlockPos pos, @Nullable UUID slID, SubLevelContainer container) {
        // A null position, meaning the anchor was never recorded, is ignored.
        if (pos == null) return;
        Level target;
        // A sub-level ID that no longer resolves leaves no target, so the anchor is skipped rather
        // than searched for in the world.
        if (slID != null) {
            SubLevel sl = container.getSubLevel(slID);
            target = sl != null ? sl.getLevel() : null;
        } else {
            target = lvl;
        }
        // Unloaded positions are skipped, so no block entity lookup is done there.
        if (target == null || !target.isLoaded(pos)) return;
        // Only an anchor block entity is destroyed, with drops; any other block now at that
        // position is left alone.
        if (target.getBlockEntity(pos) instanceof AnchorBlockEntity) {
            target.destroyBlock(pos, true);
        }
    }
}
