package dev.elbemex.underpressure.content.blocks.common.actuator;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlockEntity;
import dev.elbemex.underpressure.registry.UPBlocks;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.constraint.generic.GenericConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.simulated_team.simulated.index.SimSoundEvents;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Stateless assembly service for {@link CylinderBlockEntity}.
 *
 * <p>Handles the three terminal paths of the cylinder lifecycle:
 * <ul>
 *   <li>{@link #assemble} — collect barrel cylinder blocks, assemble into a sub-level,
 *       attach REVOLUTE (anchor-a) and PRISMATIC+COMBINED (anchor-b / load) constraints.</li>
 *   <li>{@link #disassemble} — disassemble the load (preserving its blocks in-world),
 *       notify the anchors and destroy the barrel sub-level.</li>
 *   <li>{@link #destroyAssembly} — same cleanup, but the load is disassembled with the
 *       final flag set to false and the anchors are not notified.</li>
 * </ul>
 *
 * <p>It reads and writes state on the BE passed as a parameter, but owns the logic rather
 * than the fields.
 */
public final class CylinderAssemblyHandler {

    private CylinderAssemblyHandler() {}

    private static final Logger LOGGER = CreateUnderPressure.LOGGER;

    // ── assemble ──────────────────────────────────────────────────────────────

    /**
     * Assembles the full piston barrel into a sub-level and wires up all constraints.
     *
     * @param be the block entity whose anchors bound the barrel.
     */
    static void assemble(CylinderBlockEntity be) {
        // Re-entrancy guard: block changes made during assembly can call back into this method on
        // the same BE, and this flag stops a nested run.
        if (be.assembling) return;
        LOGGER.info("[UP/assemble] called on BE at {} (class={})", be.getBlockPos(),
                be.getClass().getSimpleName());

        Level level = be.getLevel();
        if (level == null || level.isClientSide) return;
        if (SableCompanion.INSTANCE.isInPlotGrid(level, be.getBlockPos())) {
            LOGGER.warn("[UP] Attempted to assemble inside a plot grid. Aborting.");
            return;
        }

        // Set before the try so the finally below always clears it, even on the early returns and
        // on exceptions. Without this the BE could never assemble again.
        be.assembling = true;
        try {
            // Anchor positions are copied into immutable values because assembly moves blocks and
            // rewrites fields on the controller BE. Later steps must use the positions as they
            // were before assembly.
            BlockPos savedAnchorA = be.anchorAPos != null ? be.anchorAPos.immutable() : null;
            BlockPos savedAnchorB = be.anchorBPos != null ? be.anchorBPos.immutable() : null;
            // Both anchors are required. With either one missing there is no span to collect and
            // nothing is built.
            if (savedAnchorA == null || savedAnchorB == null) return;

            Direction facing = be.getFacing();
            List<BlockPos> cylPositions = collectCylinders(level, savedAnchorA, savedAnchorB, facing);
            // An empty span aborts here, before any sub-level is created. This keeps
            // BoundingBox3i.from and cylPositions.get(0) from ever seeing an empty list.
            if (cylPositions.isEmpty()) return;

            // Capture the preset wall-A SLID before assembly
            UUID savedWallA = be.wallASubLevelID;

            // The barrel is assembled using the first cylinder as the origin. Every offset below
            // rests on that choice, because plotCenter − cylPositions[0] maps world positions into
            // the barrel plot.
            ServerSubLevel barrelSL = assembleBarrel(level, cylPositions);
            if (barrelSL == null) return;

            level.playSound(null, savedAnchorA,
                    SimSoundEvents.SIMULATED_CONTRAPTION_MOVES.event(),
                    SoundSource.BLOCKS, 1.0f, 1.0f);

            // Once assembled, the controller BE lives at the plot centre, not at the original
            // world position. From here on, state goes onto that BE and not onto the BE passed in.
            CylinderBlockEntity controller = configureController(
                    level, barrelSL, cylPositions, savedAnchorA, savedAnchorB, savedWallA, facing);
            if (controller == null) return;

            // Read after configureController because this is the load ID stored on the plot-side
            // controller BE, not on the BE that started assembly.
            UUID presetLoadSLID = controller.loadSubLevelID;
            BlockPos plotCenter = barrelSL.getPlot().getCenterBlock();
            // Example: plotCenter (1024,64,1024) and first cylinder (10,70,5) give offset
            // (1014,-6,1019). Any world position plus this offset is its position in the barrel
            // plot.
            BlockPos cylOffset = plotCenter.subtract(cylPositions.get(0));

            GenericConstraintHandle revolveA = attachRevoluteAnchorA(
                    level, barrelSL, savedAnchorA, savedWallA, cylOffset, facing);

            LoadResult loadResult = attachLoadAndPrismaticB(
                    level, barrelSL, savedAnchorB, cylOffset, facing, presetLoadSLID);

            // Build the assembly and initialise motor
            BlockPos retractPlot = cylPositions.get(cylPositions.size() - 1).offset(cylOffset);
            // Falls back to the world-space anchor-b when no load was attached, so the assembly
            // record always gets a non-null position.
            BlockPos anchorBPlot = resolveAnchorBPlot(loadResult, savedAnchorB);

            // loadResult can be null here, meaning no load was attached. The assembly is still
            // built, with no load ID and loadWasAssembled = false.
            CylinderAssembly assembly = new CylinderAssembly(
                    barrelSL.getUniqueId(),
                    loadResult != null ? loadResult.loadSLID() : null,
                    savedWallA,
                    facing,
                    cylPositions.size(),
                    loadResult != null && loadResult.wasAssembled(),
                    plotCenter,
                    retractPlot,
                    savedAnchorA,
                    anchorBPlot,
                    cylPositions.get(0));

            assembly.setRevolveA(revolveA);
            if (loadResult != null) assembly.setPrismatic(loadResult.handle());

            controller.setAssembly(assembly);
            // The stroke length is the count of cylinder blocks, treated as metres at one block
            // per metre. Five cylinders give a stroke of 5.0.
            initializeMotor(controller, cylPositions.size());
            // Anchors are wired last, after setAssembly, so their callbacks receive a controller
            // that already holds its assembly record.
            wireAnchors(controller, assembly, level);

        } finally {
            be.assembling = false;
        }
    }

    // ── assemble helpers ──────────────────────────────────────────────────────

    /** Walks from anchor-a+1 to anchor-b-1 and returns all CylinderBlock positions found. */
    private static List<BlockPos> collectCylinders(Level level, BlockPos anchorA, BlockPos anchorB, Direction facing) {
        List<BlockPos> cylPositions = new ArrayList<>();
        int primaryDist = CylinderConstraints.primaryAxisDist(anchorA, anchorB, facing);
        // Only the blocks strictly between the anchors are scanned. Non-cylinder blocks in that
        // span are skipped without ending the walk, so the list can have gaps.
        for (int step = 1; step < primaryDist; step++) {
            BlockPos p = anchorA.relative(facing, step);
            if (level.getBlockState(p).is(UPBlocks.CYLINDER.get())) {
                cylPositions.add(p);
            }
        }
        return cylPositions;
    }

    @Nullable
    private static ServerSubLevel assembleBarrel(Level level, List<BlockPos> cylPositions) {
        BoundingBox3i bounds = BoundingBox3i.from(cylPositions);
        return SubLevelAssemblyHelper.assembleBlocks(
                (ServerLevel) level, cylPositions.get(0), cylPositions, bounds);
    }

    /**
     * Sets up the controller BE's world-space fields, marks each cylinder member as assembled,
     * stamps the retract controller's role, and returns the controller (or null on failure).
     */
    @Nullable
    private static CylinderBlockEntity configureController(
            Level level, ServerSubLevel barrelSL, List<BlockPos> cylPositions,
            BlockPos savedAnchorA, BlockPos savedAnchorB, UUID savedWallA, Direction facing) {

        BlockPos plotCenter = barrelSL.getPlot().getCenterBlock();
        BlockPos cylOffset = plotCenter.subtract(cylPositions.get(0));

        // The cast assumes the block at the plot centre is a cylinder BE. A null return, meaning
        // no BE there, aborts assembly, although the barrel sub-level has already been created by
        // then.
        CylinderBlockEntity controller = (CylinderBlockEntity) level.getBlockEntity(plotCenter);
        if (controller == null) return null;

        controller.extendFaceWorldPos = savedAnchorA.relative(facing);
        controller.retractFaceWorldPos = savedAnchorB.relative(facing.getOpposite());
        controller.anchorAPos = savedAnchorA;
        controller.anchorBPos = savedAnchorB;
        controller.wallASubLevelID = savedWallA;
        controller.firstCylinderWorldPos = cylPositions.get(0);
        controller.barrelSubLevelID = barrelSL.getUniqueId();

        setupCylinderMembers(level, cylPositions, cylOffset, plotCenter);

        // The plot-centre BE, which is the first cylinder, becomes the extend controller. The last
        // cylinder is set up as the retract controller in setupCylinderMembers.
        controller.setRole(CylinderRole.EXTEND_CONTROLLER);
        return controller;
    }

    /** Marks each barrel cylinder as ASSEMBLED and stamps the retract controller's role. */
    private static void setupCylinderMembers(
            Level level, List<BlockPos> cylPositions, BlockPos cylOffset, BlockPos plotCenter) {

        for (BlockPos worldPos : cylPositions) {
            BlockPos plotPos = worldPos.offset(cylOffset);
            BlockState plotState = level.getBlockState(plotPos);
            // Only blocks that are still cylinders in the plot are marked ASSEMBLED, so a position
            // that did not carry over is skipped instead of being given a cylinder property.
            if (plotState.is(UPBlocks.CYLINDER.get())) {
                level.setBlockAndUpdate(plotPos, plotState.setValue(CylinderBlock.ASSEMBLED, true));
            }
        }

        BlockPos lastCylWorld = cylPositions.get(cylPositions.size() - 1);
        BlockPos retractPlot = lastCylWorld.offset(cylOffset);
        // With a single cylinder, the first and last cylinders are the same block. That block
        // stays the extend controller and gets no retract role.
        if (!retractPlot.equals(plotCenter)
                && level.getBlockEntity(retractPlot) instanceof CylinderBlockEntity retractCtrl) {
            retractCtrl.setControllerPos(plotCenter);
            retractCtrl.setRole(CylinderRole.RETRACT_CONTROLLER);
            retractCtrl.sendData();
        }
    }

    /** Attaches the REVOLUTE constraint between anchor-a's wall block and the barrel sub-level. */
    @Nullable
    private static GenericConstraintHandle attachRevoluteAnchorA(
            Level level, ServerSubLevel barrelSL, BlockPos savedAnchorA,
            UUID savedWallA, BlockPos cylOffset, Direction facing) {

        // With no wall-A sub-level, shipA is null and the revolute constraint is attached with no
        // sub-level on anchor-a's side.
        ServerSubLevel shipA = savedWallA != null
                ? (ServerSubLevel) SubLevelContainer.getContainer((ServerLevel) level).getSubLevel(savedWallA)
                : null;

        Vector3d revAWorld = JOMLConversion.toJOML(savedAnchorA.getCenter());
        BlockPos anchorAPlot = savedAnchorA.offset(cylOffset);
        Vector3d revAPlot = CylinderConstraints.toPlotAnchor(anchorAPlot, facing);

        return CylinderConstraints.attachRevolute(level, facing, shipA, barrelSL, revAWorld, revAPlot);
    }

    // ── LoadResult ────────────────────────────────────────────────────────────

    /**
     * Bundles the four values produced by {@link #attachLoadAndPrismaticB}.
     *
     * @param handle          PRISMATIC+COMBINED constraint handle; null if attachment failed.
     * @param loadSLID        UUID of the load sub-level; null if no load was found.
     * @param wasAssembled    true when this class assembled the load (false = already a sub-level).
     * @param anchorBPlot     plot-space position of the anchor-b block on the (possibly new) load sub-level.
     */
    private record LoadResult(
            @Nullable GenericConstraintHandle handle,
            @Nullable UUID loadSLID,
            boolean wasAssembled,
            @Nullable BlockPos anchorBPlot) {

        @Nullable public GenericConstraintHandle handle()     { return handle; }
        @Nullable public UUID                    loadSLID()   { return loadSLID; }
        @Nullable public BlockPos                anchorBPlot() { return anchorBPlot; }
    }

    /**
     * Finds or creates a load sub-level for anchor-b, then attaches a PRISMATIC+COMBINED
     * constraint between the barrel and the load.
     *
     * @return a {@link LoadResult} with the handle, load SLID, was-assembled flag,
     *         and plot-space anchor-b position, or null when anchor-b is air and
     *         no existing sub-level was found, or the load could not be assembled.
     */
    @Nullable
    private static LoadResult attachLoadAndPrismaticB(
            Level level, ServerSubLevel barrelSL,
            BlockPos savedAnchorB, BlockPos cylOffset, Direction facing,
            @Nullable UUID presetLoadSLID) {

        // The barrel-side prismatic point is anchor-b mapped into the barrel plot using the same
        // cylOffset as the cylinders.
        Vector3d cylPrismatic = CylinderConstraints.toPlotAnchor(savedAnchorB.offset(cylOffset), facing);

        // ── Look for a load sub-level (preset or already-containing) ─────────
        ServerSubLevel shipB = null;

        // A stored load ID is tried first. When it does not resolve to a live server sub-level,
        // the code falls back to whatever sub-level contains anchor-b.
        if (presetLoadSLID != null) {
            // Sub-levels are looked up in the container of the BE's own level.
            SubLevel sl = SubLevelContainer.getContainer((ServerLevel) level)
                    .getSubLevel(presetLoadSLID);
            if (sl instanceof ServerSubLevel s) shipB = s;
        }

        if (shipB == null) {
            SubLevelAccess existingLoad = SableCompanion.INSTANCE.getContaining(level, savedAnchorB);
            if (existingLoad instanceof ServerSubLevel s) shipB = s;
        }

        if (shipB != null) {
            // Load is pre-assembled — locate anchor-b in its plot space
            Vec3 worldPos = Vec3.atCenterOf(savedAnchorB);
            // The anchor-b block centre is mapped through the inverse of the load's current pose
            // to find the block it sits on in the load's plot.
            Vec3 plotPos = shipB.logicalPose().transformPositionInverse(worldPos);
            BlockPos anchorBPlotPos = BlockPos.containing(plotPos);
            Vector3d loadAnchor = CylinderConstraints.toPlotAnchor(anchorBPlotPos, facing);
            GenericConstraintHandle handle = CylinderConstraints.attachCombined(
                    level, facing, barrelSL, shipB, cylPrismatic, loadAnchor);
            // wasAssembled=false: the sub-level was pre-assembled, not locally
            return new LoadResult(handle, shipB.getUniqueId(), false, anchorBPlotPos);
        }

        // Air at anchor-b with no sub-level there means there is no load to drive, so the cylinder
        // is left without a prismatic constraint.
        if (level.getBlockState(savedAnchorB).isAir()) {
            return null;
        }

        // ── Assemble the load ─────────────────────────────────────────────────
        return assembleAndAttachNewLoad(level, barrelSL, savedAnchorB, cylPrismatic, facing);
    }

    /**
     * Walks forward from {@code savedAnchorB} collecting up to 64 blocks, assembles the load blocks
     * into a new sub-level, and attaches a PRISMATIC+COMBINED constraint.
     *
     * @return a {@link LoadResult} with {@code wasAssembled=true}; null on failure.
     */
    @Nullable
    private static LoadResult assembleAndAttachNewLoad(
            Level level, ServerSubLevel barrelSL, BlockPos savedAnchorB,
            Vector3d cylPrismatic, Direction facing) {

        List<BlockPos> loadBlocks = new ArrayList<>();
        loadBlocks.add(savedAnchorB);

        BlockPos cursor = savedAnchorB.relative(facing);
        // The walk stops at the first air block or at 64 blocks. Only a straight line along the
        // facing direction is taken, not connected blocks to the side.
        while (!level.getBlockState(cursor).isAir() && loadBlocks.size() < 64) {
            loadBlocks.add(cursor);
            cursor = cursor.relative(facing);
        }

        BoundingBox3i loadBounds = BoundingBox3i.from(loadBlocks);
        ServerSubLevel loadSL = SubLevelAssemblyHelper.assembleBlocks(
                (ServerLevel) level, savedAnchorB, loadBlocks, loadBounds);

        if (loadSL != null) {
            // The load's origin is anchor-b, so the offset maps anchor-b onto the plot centre. For
            // that reason anchorBPlot equals the plot centre.
            BlockPos linOffset = loadSL.getPlot().getCenterBlock().subtract(savedAnchorB);
            BlockPos anchorBPlot = loadSL.getPlot().getCenterBlock();
            Vector3d loadAnchor = CylinderConstraints.toPlotAnchor(savedAnchorB.offset(linOffset), facing);
            GenericConstraintHandle handle = CylinderConstraints.attachCombined(
                    level, facing, barrelSL, loadSL, cylPrismatic, loadAnchor);
            return new LoadResult(handle, loadSL.getUniqueId(), true, anchorBPlot);
        }

        return null;
    }

    /**
     * Resolves the plot-space anchor-b position from a {@link LoadResult}, falling back to
     * the world-space {@code savedAnchorB} when no load was found or the lookup failed.
     */
    private static BlockPos resolveAnchorBPlot(@Nullable LoadResult result, BlockPos savedAnchorB) {
        // The anchorBPlot field can be null even when a result exists, which is why it is checked
        // separately.
        return (result != null && result.anchorBPlot() != null)
                ? result.anchorBPlot()
                : savedAnchorB;
    }

    // ── initializeMotor ───────────────────────────────────────────────────────

    /** Initialises all motor-related fields on the controller to their assembly defaults. */
    private static void initializeMotor(CylinderBlockEntity controller, int strokeLength) {
        controller.strokeLengthMeters = strokeLength;
        controller.targetPositionMeters = 0.0;
        controller.lastTargetPositionMeters = 0.0;
        controller.rodVelocityMPerTick = 0.0;
        controller.effectiveTargetMeters = 0.0;
        controller.effectiveReturnForce = 0.0;
        controller.accumulatedExtendMB = 0.0;
        controller.accumulatedRetractMB = 0.0;
    }

    // ── wireAnchors ───────────────────────────────────────────────────────────

    /**
     * Wires anchor-a and anchor-b to the assembly, including any load.
     *
     * <p>If the load was assembled by this handler, anchor-b's BE in the load sub-level is
     * looked up at the plot-space position. Otherwise anchor-b is wired through the controller.
     */
    private static void wireAnchors(
            CylinderBlockEntity controller, CylinderAssembly assembly, Level level) {

        BlockPos ctrlPlot = assembly.controllerPlot();
        UUID barrelId = assembly.barrelSLID();

        controller.withAnchorBE(assembly.anchorAPos(),
                a -> a.onCylinderAssembled(ctrlPlot, barrelId, assembly.anchorAPos(), "EXTEND"));

        // Only a load assembled here has its anchor-b moved into the load's plot. Preset or
        // pre-existing loads keep the world position, so they are reached through the controller.
        if (assembly.loadSLID() != null && assembly.loadWasAssembled()) {
            // Load was freshly assembled — wire anchor-b in plot space
            SubLevel loadSL = SubLevelContainer.getContainer((ServerLevel) level)
                    .getSubLevel(assembly.loadSLID());
            if (loadSL != null) {
                Level loadLevel = loadSL.getLevel();
                if (loadLevel != null
                        && loadLevel.getBlockEntity(assembly.anchorBPos()) instanceof AnchorBlockEntity a) {
                    a.onCylinderAssembled(ctrlPlot, barrelId, assembly.anchorBPos(), "RETRACT");
                }
            }
        } else {
            controller.withAnchorBE(assembly.anchorBPos(),
                    a -> a.onCylinderAssembled(ctrlPlot, barrelId, assembly.anchorBPos(), "RETRACT"));
        }

        // Pushes the updated controller state to clients after the anchors are wired.
        controller.sendData();
    }

    // ── disassemble ───────────────────────────────────────────────────────────

    /**
     * Disassembles the load sub-level (preserving the load's blocks in-world) and
     * destroys the barrel sub-level. Clears all assembly-related fields on the BE.
     *
     * <p>If no {@link CylinderAssembly} record is present (legacy path), removes the
     * stored {@code prismaticHandle} and {@code revolveHandleA} directly.
     */
    static void disassemble(CylinderBlockEntity be) {
        // Guard against re-entrancy: destroying blocks below can trigger removal callbacks that
        // call back into disassembly.
        if (be.disassembling) return;
        Level level = be.getLevel();
        if (level == null) return;
        be.disassembling = true;
        try {
            CylinderAssembly assembly = be.assembly;
            if (assembly != null) {
                // Constraints are removed first so the physics does not act on sub-levels that are
                // halfway torn down.
                assembly.removeConstraints();
            } else {
                removeLegacyConstraints(be);
            }

            ServerLevel serverLevel = (ServerLevel) level;
            SubLevelContainer container = SubLevelContainer.getContainer(serverLevel);

            UUID loadID = assembly != null ? assembly.loadSLID() : be.loadSubLevelID;
            boolean loadAssembled = assembly != null ? assembly.loadWasAssembled() : be.loadWasAssembled;
            BlockPos anchorB = assembly != null ? assembly.anchorBPos() : be.anchorBPos;

            // Only a load this handler assembled is turned back into world blocks. A pre-existing
            // load sub-level is left as it is.
            if (loadID != null && loadAssembled) {
                SubLevel loadSL = container.getSubLevel(loadID);
                if (loadSL != null && !loadSL.isRemoved()) {
                    SimAssemblyHelper.disassembleSubLevel(
                            serverLevel, loadSL, BlockPos.ZERO,
                            anchorB != null ? anchorB : BlockPos.ZERO,
                            Rotation.NONE, true);
                }
            }

            BlockPos anchorA = assembly != null ? assembly.anchorAPos() : be.anchorAPos;
            // The anchors are notified before the barrel blocks are destroyed and before the
            // fields are reset, while anchorA and anchorB are still known.
            be.withAnchorBE(anchorA, AnchorBlockEntity::onCylinderDisassembled);
            be.withAnchorBE(anchorB, AnchorBlockEntity::onCylinderDisassembled);

            UUID barrelID = assembly != null ? assembly.barrelSLID() : be.barrelSubLevelID;
            if (barrelID != null) {
                SubLevel barrelSL = container.getSubLevel(barrelID);
                if (barrelSL != null && !barrelSL.isRemoved()) {
                    // The barrel is destroyed, not disassembled, so the cylinder blocks are not
                    // put back into the world by this path.
                    destroySubLevelBlocks(serverLevel, barrelSL);
                }
            }

            // Reset is done last because the steps above read these fields, through the legacy
            // path, to find what to tear down.
            resetFields(be);
        } finally {
            be.disassembling = false;
        }
    }

    // ── destroyAssembly ───────────────────────────────────────────────────────

    /**
     * Disassembles the load sub-level with the final flag set to false and destroys the
     * barrel sub-level, without notifying the anchors.
     * Clears all assembly-related fields on the BE.
     */
    static void destroyAssembly(CylinderBlockEntity be) {
        // Uses the same disassembling flag as disassemble, so neither method can run inside the
        // other on the same BE.
        if (be.disassembling) return;
        Level level = be.getLevel();
        if (level == null) return;
        be.disassembling = true;
        try {
            CylinderAssembly assembly = be.assembly;
            if (assembly != null) {
                assembly.removeConstraints();
            } else {
                removeLegacyConstraints(be);
            }

            ServerLevel serverLevel = (ServerLevel) level;
            SubLevelContainer container = SubLevelContainer.getContainer(serverLevel);

            UUID loadID = assembly != null ? assembly.loadSLID() : be.loadSubLevelID;
            boolean loadAssembled = assembly != null ? assembly.loadWasAssembled() : be.loadWasAssembled;
            BlockPos anchorB = assembly != null ? assembly.anchorBPos() : be.anchorBPos;

            if (loadID != null && loadAssembled) {
                SubLevel loadSL = container.getSubLevel(loadID);
                if (loadSL != null && !loadSL.isRemoved()) {
                    SimAssemblyHelper.disassembleSubLevel(
                            serverLevel, loadSL, BlockPos.ZERO,
                            anchorB != null ? anchorB : BlockPos.ZERO,
                            Rotation.NONE, false);
                }
            }

            UUID barrelID = assembly != null ? assembly.barrelSLID() : be.barrelSubLevelID;
            if (barrelID != null) {
                SubLevel barrelSL = container.getSubLevel(barrelID);
                if (barrelSL != null && !barrelSL.isRemoved()) {
                    destroySubLevelBlocks(serverLevel, barrelSL);
                }
            }

            resetFields(be);
        } finally {
            be.disassembling = false;
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    /** Removes legacy constraint handles stored directly on the BE (pre-assembly-record path). */
    private static void removeLegacyConstraints(CylinderBlockEntity be) {
        // Each handle is set to null after removal so a second call does not remove it twice.
        if (be.prismaticHandle != null) { be.prismaticHandle.remove(); be.prismaticHandle = null; }
        if (be.revolveHandleA != null) { be.revolveHandleA.remove(); be.revolveHandleA = null; }
    }

    /** Walks every loaded plot chunk of {@code sl} and sets all non-air blocks to air. */
    private static void destroySubLevelBlocks(Level level, SubLevel sl) {
        for (PlotChunkHolder chunk : sl.getPlot().getLoadedChunks()) {
            BoundingBox3ic b = chunk.getBoundingBox();
            // Chunks without a bounding box hold no blocks to clear.
            if (b == null) continue;
            for (int x = b.minX(); x <= b.maxX(); x++)
            for (int y = b.minY(); y <= b.maxY(); y++)
            for (int z = b.minZ(); z <= b.maxZ(); z++) {
                // The bounding box is chunk-local in x and z but absolute in y, so only x and z
                // get the chunk's base added.
                BlockPos p = new BlockPos(
                        x + chunk.getPos().getMinBlockX(), y,
                        z + chunk.getPos().getMinBlockZ());
                // Flag 3 sends a block update and notifies clients. Air is skipped to avoid
                // needless updates.
                if (!level.getBlockState(p).isAir())
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /** Resets every assembly-related field on the BE to its default (disassembled) state. */
    static void resetFields(CylinderBlockEntity be) {
        be.assembly = null;
        // Every BE is returned to a plain member, which also drops any controller role it had.
        be.setRole(CylinderRole.MEMBER);
        be.primaryPlotPos = null;
        be.barrelSubLevelID = null;
        be.loadSubLevelID = null;
        be.loadWasAssembled = false;
        be.wallASubLevelID = null;
        be.anchorAPos = null;
        be.anchorBPos = null;
        be.firstCylinderWorldPos = null;
        be.extendFaceWorldPos = null;
        be.retractFaceWorldPos = null;
        be.strokeLengthMeters = 0.0;
        be.targetPositionMeters = 0.0;
        be.lastTargetPositionMeters = 0.0;
        be.rodVelocityMPerTick = 0.0;
        be.effectiveTargetMeters = 0.0;
        be.effectiveReturnForce = 0.0;
        be.accumulatedExtendMB = 0.0;
        be.accumulatedRetractMB = 0.0;
    }
}
