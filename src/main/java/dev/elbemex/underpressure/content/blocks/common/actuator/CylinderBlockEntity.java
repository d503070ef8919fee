package dev.elbemex.underpressure.content.blocks.common.actuator;

import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.IDisplayAssemblyExceptions;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlockEntity;
import dev.elbemex.underpressure.registry.UPBlockEntities;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.generic.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Block entity for a hydraulic cylinder member block.
 *
 * <h2>Physics model</h2>
 * Each game tick the controller reads the fluid accumulated by {@link CylinderFluidHandler#fill}, converts it into a
 * rod displacement and advances the target position. Each physics tick the prismatic constraint is driven toward
 * that target via {@link GenericConstraintHandle#setMotor}, with a force cap derived from the current pressure.
 */
public class CylinderBlockEntity extends SmartBlockEntity implements BlockEntitySubLevelActor, IDisplayAssemblyExceptions {

    private static final Logger LOGGER = CreateUnderPressure.LOGGER;

    // --- Constraint solver params ---
    private static final double EXTENSION_STIFFNESS = 500.0;
    private static final double EXTENSION_DAMPING = 200.0;
    /**
     * At the fixed 1/60 s physics step this ramps the motor target by 0.05 m per step.
     */
    private static final double APPROACH_RATE = 3.0;   // target ramp rate, metres per second
    /**
     * Also the drain threshold: a rod displacement under 0.001 m, which is 1 mB, offers no fluid.
     */
    private static final double POSITION_EPSILON = 0.001;   // metres

    // --- Hydraulic constants ---
    // 1 m of stroke travel = 1000 mB of fluid.
    public static final double MB_PER_METER = 1000.0;
    // Each mB injected raises the target chamber pressure by 0.5 PSI.
    private static final double PSI_PER_MB = 0.5;
    // Effective piston cross-section area in m².
    private static final double PISTON_AREA_SQ_M = 0.25;
    // Passive pressure decay rate in PSI per second.
    private static final double PRESSURE_DECAY_RATE = 50.0;
    // Maximum system pressure in PSI.
    private static final double MAX_SYSTEM_PRESSURE = 3000.0;
    // Reference density (water). Fluids with a higher density are treated as less compressible:
    // ratio = clamp(1 - (REFERENCE_DENSITY / density) * (P / MAX_P), 0, 1).
    private static final double REFERENCE_DENSITY = 1000.0;
    // Motor force cap per PSI of current pressure.
    private static final double FORCE_PER_PSI = 1.7237;

    // --- NBT keys ---
    public static final String KEY_ROLE = "Role";
    /**
     * These strings are the saved field names. Renaming one makes existing saves read that field's
     * default.
     */
    public static final String KEY_TARGET_POS = "TargetPos";
    public static final String KEY_STROKE_LEN = "StrokeLen";
    public static final String KEY_EFFECTIVE_TARGET = "EffectiveTarget";
    public static final String KEY_LOAD_ASSEMBLED = "LoadAssembled";
    public static final String KEY_LAST_FLUID = "LastFluid";
    public static final String KEY_BARREL_SLID = "BarrelSLID";
    public static final String KEY_LOAD_SLID = "LoadSLID";
    public static final String KEY_WALL_ASLID = "WallASLID";
    public static final String KEY_ANCHOR_A = "AnchorA";
    public static final String KEY_ANCHOR_B = "AnchorB";
    public static final String KEY_PRIMARY_PLOT = "PrimaryPlot";
    public static final String KEY_FIRST_CYL_WORLD = "FirstCylWorld";
    public static final String KEY_EXTEND_FACE_WORLD = "ExtendFaceWorld";
    public static final String KEY_RETRACT_FACE_WORLD = "RetractFaceWorld";
    public static final String KEY_ASSEMBLY = "Assembly";
    public static final String KEY_PRESSURE = "Pressure";

    // --- Configuration (set during assembly, persisted to NBT) ---
    CylinderRole role = CylinderRole.MEMBER;
    @Nullable
    BlockPos primaryPlotPos;

    // Anchor block positions
    @Nullable
    BlockPos anchorAPos;
    @Nullable
    BlockPos anchorBPos;

    // SubLevel UUIDs
    @Nullable
    UUID wallASubLevelID;
    @Nullable
    UUID barrelSubLevelID;
    @Nullable
    UUID loadSubLevelID;

    // Whether the load was assembled as a separate SubLevel
    boolean loadWasAssembled = false;

    // Physics constraints (transient — not persisted)
    @Nullable
    GenericConstraintHandle revolveHandleA;
    @Nullable
    GenericConstraintHandle prismaticHandle;

    // --- Extension state ---
    double targetPositionMeters = 0;   // how far we've already moved (authoritative, persisted)
    double lastTargetPositionMeters = 0;   // previous tick's position, for render interpolation
    double strokeLengthMeters = 0;   // travel range (controller only; persisted)

    // Motor state, advanced in physicsTick. Target ramps toward targetPositionMeters; the motor
    // force cap ramps toward the current hydraulic force.
    double rodVelocityMPerTick = 0;
    double effectiveTargetMeters = 0;
    double effectiveReturnForce = 0;

    // Hydraulic pressure state (pressure is persisted; accumulators are per-tick)
    double currentPressurePSI = 0;
    /**
     * Added by CylinderFluidHandler.fill on the primary and zeroed in integrateMotor, so they hold
     * only what arrived since the last controller tick.
     */
    double accumulatedExtendMB = 0;   // mB received into extend chamber this tick
    double accumulatedRetractMB = 0;   // mB received into retract chamber this tick

    @NotNull
    FluidStack lastFluidType = FluidStack.EMPTY;

    // World-space position of first cylinder block
    @Nullable
    BlockPos firstCylinderWorldPos;

    // World-space positions of the outermost cylinder blocks on each face of the barrel.
    @Nullable
    BlockPos extendFaceWorldPos;
    @Nullable
    BlockPos retractFaceWorldPos;

    // Assembly lifecycle (controller only; the assembly itself is persisted to NBT)
    boolean assembling = false;
    boolean disassembling = false;
    public boolean assembleNextTick = false;
    @Nullable
    private AssemblyException lastException;
    @Nullable
    CylinderAssembly assembly;

    @Nullable
    private CylinderFluidHandler fluidHandler;

    public CylinderBlockEntity(BlockPos pos, BlockState state) {
        super(UPBlockEntities.CYLINDER.get(), pos, state);
    }

    public CylinderBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    // --- Role ---

    public CylinderRole getRole() {
        return role;
    }

    public void setRole(CylinderRole newRole) {
        // Returning early skips the block update and setChanged when the role is unchanged.
        if (this.role == newRole) return;
        this.role = newRole;
        // Keep BlockState.ROLE in sync so renderers/models can read it from the BlockState directly.
        if (level != null && !level.isClientSide) {
            BlockState current = getBlockState();
            // Compares first so an unchanged state triggers no block update.
            if (current.getValue(CylinderBlock.ROLE) != newRole) {
                level.setBlockAndUpdate(worldPosition, current.setValue(CylinderBlock.ROLE, newRole));
            }
        }
        setChanged();
    }

    @Nullable
    public CylinderBlockEntity getPrimaryController() {
        // Only the extend controller is its own primary. The retract controller and members look
        // it up through primaryPlotPos, and get null when that position holds no cylinder block
        // entity.
        if (role == CylinderRole.EXTEND_CONTROLLER) return this;
        if (primaryPlotPos == null || level == null) return null;
        BlockEntity be = level.getBlockEntity(primaryPlotPos);
        return be instanceof CylinderBlockEntity c ? c : null;
    }

    // --- Setup (set during assembly) ---

    public void setAnchors(BlockPos anchorA, BlockPos anchorB) {
        this.anchorAPos = anchorA;
        this.anchorBPos = anchorB;
        setChanged();
    }

    public void setWallSubLevels(@Nullable UUID wallA) {
        this.wallASubLevelID = wallA;
        setChanged();
    }

    public void setControllerPos(@Nullable BlockPos pos) {
        this.primaryPlotPos = pos;
        setChanged();
    }

    public void setLoadSubLevelID(@Nullable UUID slID) {
        this.loadSubLevelID = slID;
    }

    /**
     * Returns true if this block is part of an assembled hydraulic ring (controller or member).
     */
    public boolean isAssembled() {
        return getBlockState().getValue(CylinderBlock.ASSEMBLED);
    }

    public void setLoadWasAssembled(boolean assembled) {
        this.loadWasAssembled = assembled;
    }

    Direction getFacing() {
        return getBlockState().getValue(CylinderBlock.FACING);
    }

    // --- Extension position (controller) ---

    public double getStrokeLengthMeters() {
        return strokeLengthMeters;
    }

    public double getTargetPositionMeters() {
        return targetPositionMeters;
    }

    public double getLastTargetPositionMeters() {
        return lastTargetPositionMeters;
    }

    /**
     * Returns the interpolated extension position for smooth rendering between ticks.
     * Only meaningful on the controller; interpolates between {@link #lastTargetPositionMeters} and
     * {@link #targetPositionMeters} using the partial tick (0–1).
     */
    public float getInterpolatedExtension(float partialTicks) {
        // Example: last 1.0 m, target 1.2 m and partial tick 0.5 give 1.1 m.
        return (float) (lastTargetPositionMeters + (targetPositionMeters - lastTargetPositionMeters) * partialTicks);
    }

    public double getExtensionProgress() {
        // A zero or negative stroke reports 0 instead of dividing by it.
        return strokeLengthMeters <= 0 ? 0.0 : Math.clamp(targetPositionMeters / strokeLengthMeters, 0.0, 1.0);
    }

    /**
     * World-space position of the outermost extend-side cylinder block.
     * Null if not set.
     */
    @Nullable
    public BlockPos getExtendFaceWorldPos() {
        return extendFaceWorldPos;
    }

    /**
     * World-space position of the outermost retract-side cylinder block.
     * Null if not set.
     */
    @Nullable
    public BlockPos getRetractFaceWorldPos() {
        return retractFaceWorldPos;
    }

    private boolean isController() {
        return role == CylinderRole.EXTEND_CONTROLLER || role == CylinderRole.RETRACT_CONTROLLER;
    }

    public CylinderAssembly assembly() {
        return assembly;
    }

    public void setAssembly(CylinderAssembly assembly) {
        this.assembly = assembly;
        setChanged();
    }

    @Nullable
    public IFluidHandler getFluidHandler(@Nullable Direction side) {
        // Members expose no handler. Each controller creates one on first request and keeps it.
        // The side argument is ignored.
        if (!isController()) {
            return null;
        }
        if (fluidHandler == null) {
            fluidHandler = new CylinderFluidHandler(this);
        }
        return fluidHandler;
    }

    // --- Lifecycle ---

    @Override
    public void destroy() {
        // If any block in the ring is broken, disassemble the whole assembly.
        // Resolve controller so we can call disassemble() — guard against re-entrancy (bulk
        // destruction may fire destroy() on every block that is part of this assembly).
        if (level != null && !level.isClientSide && !disassembling) {
            CylinderBlockEntity controller = getPrimaryController();
            if (controller != null && !controller.disassembling) {
                CylinderAssemblyHandler.disassemble(controller);
            }
        }
        super.destroy();
    }

    @Override
    public void remove() {
        super.remove();
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) return;
        // Deferred toggle: the flag is cleared first, then the block assembles if unassembled and
        // disassembles otherwise. This runs on the server only.
        if (assembleNextTick) {
            assembleNextTick = false;
            if (!isAssembled())
                CylinderAssemblyHandler.assemble(this);
            else
                CylinderAssemblyHandler.disassemble(this);
        }
        // Only the extend controller runs the hydraulics and motor. The retract controller and
        // members only forward fluid into it.
        if (role != CylinderRole.EXTEND_CONTROLLER || assembly == null) return;
        MinecraftServer server = level.getServer();
        if (server != null) {
            SubLevelContainer container = SubLevelContainer.getContainer(server.overworld());
            container.getAllSubLevels().size();
        }
        CylinderConstraints.checkPersistence(this);

        // Snapshot last-tick position for render interpolation.
        lastTargetPositionMeters = targetPositionMeters;

        // Remember whether fluid was injected before the accumulators are reset.
        boolean fluidInjected = accumulatedExtendMB > 0 || accumulatedRetractMB > 0;

        integrateMotor();

        // Wake both sub-levels whenever fluid was injected so the physics solver runs their constraints.
        if (fluidInjected) {
            PhysicsPipeline pipeline = CylinderConstraints.getPipeline(level);
            if (pipeline != null) {
                wakeSubLevel(pipeline, getBarrelSubLevel());
                wakeSubLevel(pipeline, getLoadSubLevel());
            }
        }

    }

    /**
     * Per-physics-tick motor drive.  Advances {@link #effectiveTargetMeters} and
     * {@link #effectiveReturnForce} toward their targets and calls {@link GenericConstraintHandle#setMotor}
     * on the prismatic constraint.
     */
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (role != CylinderRole.EXTEND_CONTROLLER || assembly == null) return;
        GenericConstraintHandle prismatic = assembly.prismatic();
        if (prismatic == null || !prismatic.isValid()) return;

        // The timeStep argument is not read. Ramp rates assume 60 steps per second, so
        // APPROACH_RATE gives 0.05 m per step.
        final double dt = 1.0 / 60.0; // physics step duration

        // 1. Ramp target toward goal
        effectiveTargetMeters = approach(effectiveTargetMeters, targetPositionMeters, APPROACH_RATE * dt);

        // 2. Ramp force cap toward current hydraulic maximum. Symmetric with the target ramp —
        //    if pressure drops, the cap slowly relaxes downward.
        double availableForce = currentPressurePSI * FORCE_PER_PSI;
        // The step is twice the larger of the current cap and the available force, per second.
        // Rising from 0 toward 1000 PSI (force 1723.7) moves 57.46 per step and arrives after 30
        // steps, half a second. Falling toward zero, each step removes one thirtieth of the
        // current cap, so the cap shrinks by a factor of 29/30 per step rather than linearly.
        effectiveReturnForce = approach(effectiveReturnForce, availableForce, Math.max(effectiveReturnForce, availableForce) * 2.0 * dt);

        // 3. Drive the prismatic constraint via setMotor.  Goal is signed along the facing axis.
        Direction facing = getFacing();
        // Extension is stored as an unsigned distance. The sign follows the facing's axis
        // direction, so a cylinder facing a negative axis receives a negative goal.
        double signedGoal = facing.getAxisDirection() == Direction.AxisDirection.NEGATIVE
                ? -effectiveTargetMeters
                : effectiveTargetMeters;

        prismatic.setMotor(
                CylinderConstraints.freeLinearAxis(facing),
                signedGoal,
                EXTENSION_STIFFNESS,
                EXTENSION_DAMPING,
                true,
                effectiveReturnForce);
        prismatic.setContactsEnabled(true);
    }

    /**
     * Converts the fluid accumulated this tick into rod displacement, updates {@link #targetPositionMeters}
     * (clamped to the stroke), updates the chamber pressure and resets the accumulators.
     */
    private void integrateMotor() {
        // Used only for the pressure ramps. Displacement is applied per tick with no time scaling.
        double dt = 1.0 / 20.0; // MC tick duration

        // Effective displacement ratio: scaled down by fluid compressibility and current pressure fraction.
        double compressibility = getFluidCompressibility(lastFluidType);
        // Example: water (factor 1.0) at 1500 of 3000 PSI gives a ratio of 0.5, so only half the
        // injected fluid moves the rod. A fluid of density 3000 (factor 0.333) at the same
        // pressure gives 0.833. With factor 1.0 at full pressure the ratio reaches 0, and injected
        // fluid no longer moves the rod.
        double effectiveRatio = Math.clamp(1.0 - compressibility * (currentPressurePSI / MAX_SYSTEM_PRESSURE), 0.0, 1.0);

        double effectiveExtendMB = accumulatedExtendMB * effectiveRatio;
        double effectiveRetractMB = accumulatedRetractMB * effectiveRatio;

        // Move rod position directly. mB injected into the extend chamber advances the rod outward;
        // mB injected into the retract chamber moves it inward. Net velocity is the signed difference.

        double extMeters  = effectiveExtendMB / MB_PER_METER;
        double retMeters = effectiveRetractMB / MB_PER_METER;
        double velocity = extMeters - retMeters;
        // Records the movement actually applied this tick after clamping, not the requested one,
        // so drains offer no fluid for travel stopped at either end. With the target at 1.9 m, a
        // 2.0 m stroke and 0.5 m requested, this is 0.1 m. It must be computed before
        // targetPositionMeters changes.
        rodVelocityMPerTick = Math.clamp(targetPositionMeters + velocity, 0.0, strokeLengthMeters) - targetPositionMeters;
        targetPositionMeters += velocity;
        targetPositionMeters = Math.clamp(targetPositionMeters, 0.0, strokeLengthMeters);

        // Pressure follows the injected flow; without flow it decays passively.
        double totalEffectiveMB = effectiveExtendMB + effectiveRetractMB;
        // Target pressure is 0.5 PSI per effective mB this tick, capped at 3000, so 200 mB gives
        // 100 PSI. With flow, pressure moves toward that target by up to 150 PSI per tick in
        // either direction, so a small flow pulls a high pressure down quickly. Without flow it
        // falls by 2.5 PSI per tick.
        double targetPressure = Math.min(totalEffectiveMB * PSI_PER_MB, MAX_SYSTEM_PRESSURE);
        if (totalEffectiveMB > 0.001) {
            currentPressurePSI = approach(currentPressurePSI, targetPressure, MAX_SYSTEM_PRESSURE * dt);
        } else {
            currentPressurePSI = approach(currentPressurePSI, 0.0, PRESSURE_DECAY_RATE * dt);
        }

        // Reset accumulators
        accumulatedExtendMB = 0.0;
        accumulatedRetractMB = 0.0;
    }

    /**
     * Returns the compressibility scaling factor for a fluid stack, based on REFERENCE_DENSITY.
     * Empty fluid or density ≤ 0 returns 1.0.  Water returns 1.0.  Higher-density fluids return less.
     */
    private static double getFluidCompressibility(FluidStack fluid) {
        if (fluid.isEmpty()) return 1.0;
        int density = fluid.getFluidType().getDensity();
        if (density <= 0) return 1.0;           // unknown
        return REFERENCE_DENSITY / density;     // water (1000) → 1.0; density 3000 → 0.333
    }

    /**
     * Pushes displaced fluid of the last observed type into the fluid handler next to the requested
     * chamber's outward face.  Returns the amount the neighbour accepted.
     */
    private int pushDisplacedFluid(double deltaMB, CylinderRole drainSide) {
        LOGGER.info("[UP/fluid] deltaMB={}, drainSide={}, lastFluidType={}", deltaMB, drainSide, lastFluidType.getFluid().getFluidType());
        if (deltaMB <= 0.0 || lastFluidType.isEmpty()) return 0;

        // Pick the face of the requested side.
        BlockPos drainPos;
        Direction outwardFace;
        if (drainSide == CylinderRole.RETRACT_CONTROLLER && assembly != null) {
            drainPos = assembly.retractControllerPlot();
            outwardFace = getFacing();
        } else {
            drainPos = worldPosition;
            outwardFace = getFacing().getOpposite();
        }

        BlockPos neighborPos = drainPos.relative(outwardFace);
        if (level == null) {
            return 0;
        }
        BlockEntity neighborBE = level.getBlockEntity(neighborPos);
        if (neighborBE == null) {
            return 0;
        }

        IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, neighborPos, outwardFace.getOpposite());
        if (handler == null) return 0;

        int toPush = (int) Math.ceil(deltaMB);
        FluidStack toInsert = lastFluidType.copyWithAmount(toPush);
        return handler.fill(toInsert, IFluidHandler.FluidAction.EXECUTE);
    }

    private static double approach(double current, double target, double maxStep) {
        // Moves by at most maxStep without overshooting: approach(0.9, 1.0, 0.05) gives 0.95.
        // maxStep must be non-negative.
        return current < target ? Math.min(current + maxStep, target) : Math.max(current - maxStep, target);
    }

    private static double clampImpulse(double impulse, double maxMagnitude) {
        return Math.clamp(impulse, -maxMagnitude, maxMagnitude);
    }

    // --- Assembly ---

    public void assemble() {
        CylinderAssemblyHandler.assemble(this);
    }

    public void disassemble() {
        CylinderAssemblyHandler.disassemble(this);
    }

    @Nullable
    public Iterable<@NotNull SubLevel> sable$getConnectionDependencies() {
        if (role != CylinderRole.EXTEND_CONTROLLER) return null;
        CylinderAssembly asm = assembly;
        if (asm == null) return null;
        MinecraftServer server = level != null ? level.getServer() : null;
        if (server == null) return null;
        SubLevelContainer container = SubLevelContainer.getContainer(server.overworld());
        List<SubLevel> deps = new ArrayList<>();
        // Holds whichever barrel, load and wall sub-levels currently resolve. Returns null rather
        // than an empty list when none do.
        SubLevel barrel = container.getSubLevel(asm.barrelSLID());
        if (barrel != null) deps.add(barrel);
        if (asm.loadSLID() != null) {
            SubLevel load = container.getSubLevel(asm.loadSLID());
            if (load != null) deps.add(load);
        }
        if (asm.wallASLID() != null) {
            SubLevel wall = container.getSubLevel(asm.wallASLID());
            if (wall != null) deps.add(wall);
        }
        return deps.isEmpty() ? null : deps;
    }

    // ================================================================================
    // IDisplayAssemblyExceptions
    // ================================================================================

    public AssemblyException getLastAssemblyException() {
        return lastException;
    }

    // ================================================================================
    // Serialisation
    // ================================================================================

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider reg, boolean client) {
        super.write(tag, reg, client);
        tag.putString(KEY_ROLE, role.name());
        tag.putDouble(KEY_TARGET_POS, targetPositionMeters);
        tag.putDouble(KEY_STROKE_LEN, strokeLengthMeters);
        tag.putDouble(KEY_EFFECTIVE_TARGET, effectiveTargetMeters);
        tag.putDouble(KEY_PRESSURE, currentPressurePSI);
        tag.putBoolean(KEY_LOAD_ASSEMBLED, loadWasAssembled);

        if (!lastFluidType.isEmpty()) tag.put(KEY_LAST_FLUID, lastFluidType.save(reg));
        if (barrelSubLevelID != null) tag.putUUID(KEY_BARREL_SLID, barrelSubLevelID);
        if (loadSubLevelID != null) tag.putUUID(KEY_LOAD_SLID, loadSubLevelID);
        if (wallASubLevelID != null) tag.putUUID(KEY_WALL_ASLID, wallASubLevelID);
        if (anchorAPos != null) tag.put(KEY_ANCHOR_A, NbtUtils.writeBlockPos(anchorAPos));
        if (anchorBPos != null) tag.put(KEY_ANCHOR_B, NbtUtils.writeBlockPos(anchorBPos));
        if (primaryPlotPos != null) tag.put(KEY_PRIMARY_PLOT, NbtUtils.writeBlockPos(primaryPlotPos));
        if (firstCylinderWorldPos != null) tag.put(KEY_FIRST_CYL_WORLD, NbtUtils.writeBlockPos(firstCylinderWorldPos));
        if (extendFaceWorldPos != null) tag.put(KEY_EXTEND_FACE_WORLD, NbtUtils.writeBlockPos(extendFaceWorldPos));
        if (retractFaceWorldPos != null) tag.put(KEY_RETRACT_FACE_WORLD, NbtUtils.writeBlockPos(retractFaceWorldPos));
        if (assembly != null) tag.put(KEY_ASSEMBLY, assembly.write());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider reg, boolean client) {
        super.read(tag, reg, client);
        // Roles are saved by enum name, so renaming a CylinderRole constant makes valueOf throw
        // when older data is read.
        role = tag.contains(KEY_ROLE) ? CylinderRole.valueOf(tag.getString(KEY_ROLE)) : CylinderRole.MEMBER;
        targetPositionMeters = tag.getDouble(KEY_TARGET_POS);
        lastTargetPositionMeters = targetPositionMeters; // snap render position on load to avoid lerp from 0
        strokeLengthMeters = tag.getDouble(KEY_STROKE_LEN);
        // Saves without this key start the motor at the stored position rather than ramping from
        // zero.
        effectiveTargetMeters = tag.contains(KEY_EFFECTIVE_TARGET)
                ? tag.getDouble(KEY_EFFECTIVE_TARGET)
                : targetPositionMeters;
        currentPressurePSI = tag.getDouble(KEY_PRESSURE);
        loadWasAssembled = tag.getBoolean(KEY_LOAD_ASSEMBLED);
        // A missing or unparsable fluid reads back as empty, matching write, which omits an empty
        // fluid.
        lastFluidType = tag.contains(KEY_LAST_FLUID) ? FluidStack.parse(reg, tag.getCompound(KEY_LAST_FLUID)).orElse(FluidStack.EMPTY) : FluidStack.EMPTY;
        barrelSubLevelID = tag.hasUUID(KEY_BARREL_SLID) ? tag.getUUID(KEY_BARREL_SLID) : null;
        loadSubLevelID = tag.hasUUID(KEY_LOAD_SLID) ? tag.getUUID(KEY_LOAD_SLID) : null;
        wallASubLevelID = tag.hasUUID(KEY_WALL_ASLID) ? tag.getUUID(KEY_WALL_ASLID) : null;
        anchorAPos = readPos(tag, KEY_ANCHOR_A);
        anchorBPos = readPos(tag, KEY_ANCHOR_B);
        primaryPlotPos = readPos(tag, KEY_PRIMARY_PLOT);
        firstCylinderWorldPos = readPos(tag, KEY_FIRST_CYL_WORLD);
        extendFaceWorldPos = readPos(tag, KEY_EXTEND_FACE_WORLD);
        retractFaceWorldPos = readPos(tag, KEY_RETRACT_FACE_WORLD);
        // Only the assembly is restored. Constraint handles are not saved and start null.
        assembly = tag.contains(KEY_ASSEMBLY) ? CylinderAssembly.read(tag.getCompound(KEY_ASSEMBLY)) : null;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    // ================================================================================
    // Helpers
    // ================================================================================

    @Nullable
    private SubLevel resolveSubLevel(@Nullable UUID slId) {
        if (slId == null || level == null) return null;
        MinecraftServer server = level.getServer();
        if (server == null) return null;
        return SubLevelContainer.getContainer(server.overworld()).getSubLevel(slId);
    }

    @Nullable
    SubLevel getBarrelSubLevel() {
        // Sub-level IDs from the assembly take precedence over this block's own fields.
        return assembly != null ? resolveSubLevel(assembly.barrelSLID()) : resolveSubLevel(barrelSubLevelID);
    }

    @Nullable
    SubLevel getLoadSubLevel() {
        return assembly != null && assembly.loadSLID() != null ? resolveSubLevel(assembly.loadSLID()) : resolveSubLevel(loadSubLevelID);
    }

    /**
     * Returns the effective mass of the load + barrel.
     * Falls back to 1.0 if neither sub-level has a computed mass yet.
     */
    private double getEffectiveMass() {
        double barrelMass = Double.MAX_VALUE;
        double loadMass = Double.MAX_VALUE;

        SubLevel barrel = getBarrelSubLevel();
        SubLevel load = getLoadSubLevel();

        if (barrel instanceof ServerSubLevel barrelSub) {
            Double m = barrelSub.getMassTracker().getMass();
            if (m != null)
                barrelMass = m;
        }
        if (load instanceof ServerSubLevel loadSub) {
            Double m = loadSub.getMassTracker().getMass();
            if (m != null)
                loadMass = m;
        }

        // Use the lighter of (barrel, load), at least 1.0.
        double eff = Math.min(barrelMass, loadMass);
        return eff == Double.MAX_VALUE ? 1.0 : Math.max(1.0, eff);
    }

    void withAnchorBE(BlockPos pos, Consumer<AnchorBlockEntity> action) {
        if (pos == null || level == null) return;
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof AnchorBlockEntity anchor) {
            action.accept(anchor);
        }
    }

    private static void wakeSubLevel(@NotNull PhysicsPipeline pipeline, @Nullable SubLevel s) {
        if (s instanceof ServerSubLevel serverSubLevel) {
            pipeline.wakeUp(serverSubLevel);
        }
    }

    @Nullable
    private static BlockPos readPos(CompoundTag tag, String key) {
        // A missing or malformed entry gives null.
        return tag.contains(key) ? NbtUtils.readBlockPos(tag, key).orElse(null) : null;
    }

    // ================================================================================
    // CylinderFluidHandler
    // ================================================================================

    static class CylinderFluidHandler implements IFluidHandler {
        /**
         * One handler per controller. Every read and write goes through the primary controller, so
         * both faces share one state. Tank capacity is the full stroke at 1000 mB per metre.
         */
        private final CylinderBlockEntity be;

        CylinderFluidHandler(CylinderBlockEntity be) {
            this.be = be;
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        @NotNull
        public FluidStack getFluidInTank(int tank) {
            CylinderBlockEntity primary = be.getPrimaryController();
            if (primary == null || primary.lastFluidType.isEmpty()) return FluidStack.EMPTY;
            // Reports the filled part of this face's chamber. With a 2 m stroke and 0.5 m of
            // extension, the extend face shows 500 mB and the retract face 1500 mB.
            int amount = (int) (primary.strokeLengthMeters * MB_PER_METER - remainingCapacityMB(primary));
            return amount > 0 ? primary.lastFluidType.copyWithAmount(amount) : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            CylinderBlockEntity primary = be.getPrimaryController();
            // A 2 m stroke gives 2000 mB, and no primary gives 0.
            return primary != null ? (int) (primary.strokeLengthMeters * MB_PER_METER) : 0;
        }

        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return true;
        }

        @Override
        public int fill(@NotNull FluidStack resource, @NotNull FluidAction action) {
            if (resource.isEmpty()) return 0;
            CylinderBlockEntity primary = be.getPrimaryController();
            // Fills are refused until the primary's block state is marked assembled, so an
            // unassembled ring takes no fluid.
            if (primary == null || !primary.isAssembled()) return 0;

            // Cap fill at remaining stroke capacity
            int capacity = (int) remainingCapacityMB(primary);
            int accepted = Math.min(resource.getAmount(), Math.max(0, capacity));
            if (accepted <= 0) return 0;

            if (action.execute()) {
                // The face that was filled selects the chamber: the extend controller feeds the
                // extend chamber and the retract controller feeds the retract chamber. The state
                // always lands on the primary controller.
                if (be.role == CylinderRole.EXTEND_CONTROLLER) {
                    primary.accumulatedExtendMB += accepted;
                } else {
                    primary.accumulatedRetractMB += accepted;
                }
                // The stored amount is always 1. Reads take only the fluid and components from it
                // and set their own amounts. Each executed fill replaces it with the latest fluid
                // received, of any kind.
                primary.lastFluidType = resource.copyWithAmount(1);
                primary.setChanged();
            }
            return accepted;
        }

        @Override
        @NotNull
        public FluidStack drain(@NotNull FluidStack resource, @NotNull FluidAction action) {
            // Draining by stack requires the same fluid and components as the last fill.
            if (!FluidStack.isSameFluidSameComponents(be.getPrimaryController() != null ? be.getPrimaryController().lastFluidType : FluidStack.EMPTY, resource)) {
                return FluidStack.EMPTY;
            }
            return drain(resource.getAmount(), action);
        }

        @Override
        @NotNull
        public FluidStack drain(int maxDrain, @NotNull FluidAction action) {
            CylinderBlockEntity primary = be.getPrimaryController();
            if (primary == null || primary.lastFluidType.isEmpty()) return FluidStack.EMPTY;

            // Only allow drain when this face is the one being displaced.
            // Positive rodVelocity → retract chamber shrinking; negative → extend chamber shrinking.
            double vel = primary.rodVelocityMPerTick;
            boolean displacing = be.role == CylinderRole.EXTEND_CONTROLLER
                    ? vel < -POSITION_EPSILON
                    : vel > POSITION_EPSILON;
            if (!displacing) return FluidStack.EMPTY;

            // A displacement of 0.05 m this tick makes 50 mB available. A simulated drain leaves
            // the displacement untouched.
            int available = (int) (Math.abs(vel) * MB_PER_METER);
            int drained = Math.min(maxDrain, available);
            // An executed drain uses up that much of this tick's displacement.
            if (action.execute()) primary.rodVelocityMPerTick -= Math.signum(vel) * drained / MB_PER_METER;
            return drained > 0 ? primary.lastFluidType.copyWithAmount(drained) : FluidStack.EMPTY;
        }

        private double remainingCapacityMB(CylinderBlockEntity primary) {
            if (be.role == CylinderRole.EXTEND_CONTROLLER) {
                // The extend side takes fluid until full extension, and the retract side until
                // full retraction. With a 2 m stroke at 0.5 m, that leaves 1500 mB and 500 mB.
                return (primary.strokeLengthMeters - primary.targetPositionMeters) * MB_PER_METER;
            } else {
                // retract side: capacity = current extension
                return primary.targetPositionMeters * MB_PER_METER;
            }
        }
    }
}
