package dev.elbemex.underpressure.content.blocks.common.actuator.anchor;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.CenteredSideValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;
import com.simibubi.create.foundation.gui.AllIcons;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.AbstractCylinderBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.CylinderRole;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderAssembly;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderConstraints;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear.CylinderBlockEntity;
import dev.elbemex.underpressure.registry.UPBlockEntities;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Block entity for the Anchor.
 *
 * <h2>Hinge lock modes</h2>
 * <ul>
 *   <li>{@link HingeLockSetting#FREE} — no angular resistance, arm swings freely.</li>
 *   <li>{@link HingeLockSetting#LOCKED} — soft motor holds the arm at the stored
 *       target angle.</li>
 *   <li>{@link HingeLockSetting#SERVO} — arm tracks a target angle driven by Kinetic
 *       speed.</li>
 * </ul>
 *
 * <h2>Constraint fidelity-assurance model</h2>
 * <p>{@link #checkSubLevelMerge()} verifies that the SL currently containing this anchor's
 * block position matches the "expected" SL (WallA for Extend, Load for Retract).  If the
 * anchor block has been absorbed into a merged Sub Level, the anchor waits one tick
 * for the SL transform to settle, then re-attaches the constraint using the new
 * containing SL and the anchor's current plot block position as the attachment point.</p>
 */
public class AnchorBlockEntity extends KineticBlockEntity implements BlockEntitySubLevelActor {

    private static final Component HINGE_LOCK_TITLE =
            Component.translatable("title.createunderpressure.scroll_option.hinge_lock");

    // ── NBT keys ─────────────────────────────────────────────────────────────
    private static final String KEY_CYLINDER_POS      = "CylinderPos";
    private static final String KEY_CYLINDER_SLID     = "CylinderSLID";
    private static final String KEY_PLOT_ATTACH       = "PlotAttach";
    private static final String KEY_SIDE              = "Side";
    private static final String KEY_TARGET_ANGLE      = "TargetAngle";

    // ── Constraint stiffness constants (angular) ──────────────────────────────
    /**
     * Stiffness for angular LOCKED / SERVO motors.
     * Higher = arm tracks target more rigidly.
     */
    private static final double ANGULAR_STIFFNESS = 500.0;
    /**
     * Damping for angular motors.
     * Higher = less oscillation / overshoot.
     */
    private static final double ANGULAR_DAMPING = 300.0;

    /**
     * Maximum angular range in degrees (± this value from rest position).
     * The SERVO target angle is clamped to this range.
     */
    private static final double MAX_ANGLE_DEGREES = 90.0;

    // ── Assembly state ────────────────────────────────────────────────────────
    /** Plot position of the Cylinder controller block this anchor is attached to. */
    @Nullable private BlockPos cylinderPos;
    /** SL UUID of the cylinder's barrel sub-level. */
    @Nullable private UUID cylinderSubLevelID;
    /** Plot block position of this anchor on the cylinder SL (attachment anchor). */
    @Nullable private BlockPos cylinderPlotAttachPos;

    /**
     * Whether this anchor is on the RETRACT_CONTROLLER side (Load SL) or
     * EXTEND_CONTROLLER side (Wall SL).
     */
    @Nullable private String side;

    /** Target/current angle of the arm in degrees (for SERVO mode). Persisted. */
    private double targetAngleDeg = 0.0;

    // ── Servo tick state ──────────────────────────────────────────────────────
    private double lastTargetAngleDeg = 0;
    // ── Transient runtime flags ───────────────────────────────────────────────
    /** Set while this block is being moved. */
    boolean beingMoved = false;

    /**
     * Set when the assembly is found invalid. On the next tick the assembly is
     * re-checked and, if still invalid, the anchor block is destroyed.
     */
    private boolean shouldBreak = false;

    // ── Behaviours ────────────────────────────────────────────────────────────
    private ScrollOptionBehaviour<HingeLockSetting> hingeLockBehaviour;

    public AnchorBlockEntity(BlockPos pos, BlockState state) {
        super(UPBlockEntities.ANCHOR.get(), pos, state);
    }

    public AnchorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ── Behaviours setup ──────────────────────────────────────────────────────

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        hingeLockBehaviour = new ScrollOptionBehaviour<>(
                HingeLockSetting.class,
                HINGE_LOCK_TITLE,
                this,
                new HingeValueBox(this::isValidForOptionPanel)
        );
        // React to scroll wheel — rebuild the constraint immediately
        hingeLockBehaviour.withCallback(setting -> onModeChanged());
        behaviours.add(hingeLockBehaviour);
    }

    private boolean isValidForOptionPanel(BlockState state, Direction direction) {
        // Panel is on the two lateral faces of the rotated block model
        Direction facing = state.getValue(AnchorBlock.FACING);
        Direction right = facing.getClockWise();
        // The option panel appears only on the two faces perpendicular to FACING in the horizontal
        // plane.
        return direction == right || direction == right.getOpposite();
    }

    // ── BlockEntityTick ───────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) return;

        // ── Consume broken-state flag ──
        if (shouldBreak) {
            if (!isAssemblyValid()) {
                // Still invalid one tick later: drop the assembly and break the block
                shouldBreak = false;
                // The assembly fields are cleared before destroyBlock. As a result, destroy() sees
                // isAssembled() as false and does not ask an already broken controller to
                // uninstall.
                cylinderPos = null;
                cylinderSubLevelID = null;
                cylinderPlotAttachPos = null;
                side = null;
                level.destroyBlock(worldPosition, true);
                return;
            }
            // Assembly became valid again — clear the flag
            shouldBreak = false;
        }

        // ── Flag for destruction if the cylinder assembly is no longer valid ──
        if (cylinderPos != null && !isAssemblyValid()) {
            shouldBreak = true;
            // Will destroy next tick if still invalid
        }


        if (!isAssembled()) return;

        // Only SERVO mode drives angle here
        if (hingeLockBehaviour.get() != HingeLockSetting.SERVO) return;
        // Zero speed returns before the angle, physics wake-up or dirty flag are touched, so a
        // stopped shaft costs nothing per tick.
        if (getSpeed() == 0) return;

        lastTargetAngleDeg = targetAngleDeg;
        float angleDeltaDeg = convertToAngular(getSpeed());
        targetAngleDeg += angleDeltaDeg;
        // The clamp keeps the accumulated angle within ±90. At a delta of 3.84 per tick, the angle
        // reaches the limit from 0 in about 24 ticks; after that, further ticks in the same
        // direction leave it unchanged.
        targetAngleDeg = Math.clamp(targetAngleDeg, -MAX_ANGLE_DEGREES, MAX_ANGLE_DEGREES);
        // Push the new target onto the constraint motor
        applyConstraintMode();

        // The physics is woken after every angle change; otherwise sleeping sub-levels would not
        // respond to the new target.
        wakePhysics();

        // Persist the updated angle
        setChanged();
    }

    @Override
    public void lazyTick() {
        super.lazyTick();
        if (level == null || level.isClientSide) return;
        if (!isAssembled()) return;
        // Re-apply the motor state to the constraint so that if Sable or the
        // physics pipeline dropped or reset it, the arm is re-anchored within
        // one lazy-tick period.
        applyConstraintMode();
        checkSubLevelMerge();
    }

    // ── Mode-change handler ───────────────────────────────────────────────────

    /**
     * Called (via scroll-wheel callback) whenever the hinge lock mode changes.
     * Rebuilds the angular constraint immediately without requiring a disassemble/reassemble.
     */
    private void onModeChanged() {
        if (level == null || level.isClientSide) return;
        if (!isAssembled()) return;

        // When switching INTO LOCKED, capture the current target angle first.
        if (hingeLockBehaviour.get() == HingeLockSetting.LOCKED)
            captureTargetAngle();

        applyConstraintMode();
    }

    private void applyConstraintMode() {
        final CylinderAssembly assembly = getAssembly();
        if (assembly == null) return;

        final HingeLockSetting mode = hingeLockBehaviour.get();
        // Side is matched by its serialized role name. Any value other than the extend name,
        // including null, takes the retract/prismatic branch.
        final boolean isExtendSide = CylinderRole.EXTEND_CONTROLLER.getSerializedName().equals(side);
        // Extend side drives the revolute joint, retract side the prismatic joint
        final GenericConstraintHandle handle = isExtendSide ? assembly.revolveA() : assembly.prismatic();
        // A missing or invalidated handle is skipped silently. lazyTick retries the call
        // periodically, so the motor is applied once the handle exists.
        if (handle == null || !handle.isValid()) return;

        ConstraintJointAxis angularAxis = resolveAngularAxis();
        switch (mode) {
            case FREE -> {
                // Zero stiffness: arm swings freely with only light damping
                handle.setMotor(angularAxis, 0.0, 0.0, 30.0,
                        false, 0.0);
                CylinderAssembly.AngularLimit limit = CylinderAssembly.AngularLimit.FREE;
                if (isExtendSide) assembly.setExtendLimit(limit);
                else assembly.setRetractLimit(limit);
            }
            case LOCKED -> {
                // Soft motor: holds the target angle
                double angleRad = Math.toRadians(targetAngleDeg);
                handle.setMotor(angularAxis,
                        angleRad,
                        ANGULAR_STIFFNESS, ANGULAR_DAMPING,
                        false, 0.0);
                CylinderAssembly.AngularLimit limit = CylinderAssembly.AngularLimit.LOCKED;
                if (isExtendSide) assembly.setExtendLimit(limit);
                else assembly.setRetractLimit(limit);
            }
            case SERVO -> {
                // Target-angle soft motor: the target is driven by Kinetic speed in tick()
                double angleRad = Math.toRadians(targetAngleDeg);
                handle.setMotor(angularAxis,
                        angleRad,
                        ANGULAR_STIFFNESS, ANGULAR_DAMPING,
                        false, 0.0);
                // Keep FREE so the servo arm can reach anywhere within limits
                CylinderAssembly.AngularLimit limit = CylinderAssembly.AngularLimit.FREE;
                if (isExtendSide) assembly.setExtendLimit(limit);
                else assembly.setRetractLimit(limit);
            }
        }
    }
    /**
     * Maps the axis of the block's FACING direction to the matching angular joint axis.
     */
    private ConstraintJointAxis resolveAngularAxis() {
        Direction facing = getBlockState().getValue(AnchorBlock.FACING);
        // Only the axis of FACING matters, so opposite facings map to the same angular axis.
        return switch (facing.getAxis()) {
            case X -> ConstraintJointAxis.ANGULAR_X;
            case Y -> ConstraintJointAxis.ANGULAR_Y;
            case Z -> ConstraintJointAxis.ANGULAR_Z;
        };
    }
    /**
     * Called when switching into LOCKED mode: records the current target angle
     * as the last target angle.
     */
    private void captureTargetAngle() {
        lastTargetAngleDeg = targetAngleDeg;
    }

    /**
     * Wakes the physics simulation on both barrel and load SLs so that the
     * updated constraint state takes effect immediately.
     */
    private void wakePhysics() {
        if (level == null || cylinderSubLevelID == null) return;
        MinecraftServer server = level.getServer();
        if (server == null) return;

        SubLevelContainer container = SubLevelContainer.getContainer(server.overworld());
        PhysicsPipeline pipeline = ((ServerSubLevelContainer) container)
                .physicsSystem().getPipeline();

        // Wake the barrel SL
        if (container.getSubLevel(cylinderSubLevelID) instanceof ServerSubLevel ssl)
            pipeline.wakeUp(ssl);

        // Wake the load SL
        CylinderAssembly assembly = getAssembly();
        if (assembly != null && assembly.loadSLID() != null
                && container.getSubLevel(assembly.loadSLID()) instanceof ServerSubLevel loadSl)
            pipeline.wakeUp(loadSl);
    }

    // ── Conversion math ───────────────────────────────────────────────────────

    /**
     * Converts a Kinetic speed value to a target angle delta in degrees per game tick.
     */
    public static float convertToAngular(float speed) {
        // Kinetic speed is divided by 20 and scaled by 0.3 to give a per-tick delta. For example,
        // speed 32 gives 32 / 20 * 0.3 = 0.48 per tick, and speed 256 gives 3.84. Negative speed
        // gives a negative delta, which reverses the servo.
        return speed / 20 * 0.3F;
    }

    // ── Assembly write API ────────────────────────────────────────────────────

    /** Called when this anchor is successfully assembled onto the cylinder. */
    public void onCylinderAssembled(BlockPos controllerPlotPos, UUID cylinderSLID,
                                BlockPos plotAttachPos, String anchorSide) {
        this.cylinderPos           = controllerPlotPos;
        this.cylinderSubLevelID    = cylinderSLID;
        this.cylinderPlotAttachPos = plotAttachPos;
        this.side                  = anchorSide;
        // Reassembly resets the angle to 0, so a new assembly starts at rest whatever angle was
        // stored before.
        this.targetAngleDeg        = 0.0;
        this.lastTargetAngleDeg    = 0.0;
        this.shouldBreak           = false;
        setChanged();
        sendData();
    }

    /** Called when this anchor disassembles. */
    public void onCylinderDisassembled() {
        this.cylinderPos           = null;
        this.cylinderSubLevelID    = null;
        this.cylinderPlotAttachPos = null;
        this.side                  = null;
        this.shouldBreak           = false;
        setChanged();
        sendData();
    }

    @Override
    public void destroy() {
        // If still assembled when the block is physically removed, ask the
        // cylinder controller to uninstall unless it is already disassembling.
        if (level != null && !level.isClientSide && isAssembled()) {
            AbstractCylinderBlockEntity controller = getAssemblyController();
            if (controller != null && !controller.isDisassembling())
                controller.requestUninstall();
        }
        super.destroy();
    }

    // ── Assembly read API ─────────────────────────────────────────────────────

    public boolean isAssembled() {
        // Assembled status depends only on the sub-level ID, not on cylinderPos or side.
        return cylinderSubLevelID != null;
    }

    /** True if this anchor is on the Load SL side (retraction / hinge lock). */
    public boolean isLoadSide() {
        return CylinderRole.RETRACT_CONTROLLER.getSerializedName().equals(side);
    }

    @Nullable public UUID        getCylinderSubLevelID()  { return cylinderSubLevelID; }
    @Nullable public BlockPos    getCylinderPlotAttachPos() { return cylinderPlotAttachPos; }
    @Nullable public String      getSide()                { return side; }
    public double                getTargetAngleDeg()      { return targetAngleDeg; }

    /** Resolves the Cylinder controller BE from the stored plot block position. */
    @Nullable
    public CylinderBlockEntity getController() {
        if (cylinderPos == null || level == null) return null;
        BlockEntity be = level.getBlockEntity(cylinderPos);
        return be instanceof CylinderBlockEntity ctrl ? ctrl : null;
    }

    /** Resolves the live {@link CylinderAssembly} via the barrel SL → controller BE. */
    @Nullable
    public CylinderAssembly getAssembly() {
        // The controller is found through the barrel sub-level's plot centre, not through
        // cylinderPos. If the barrel sub-level is missing, this returns null even when cylinderPos
        // is set.
        if (cylinderSubLevelID == null || level == null) return null;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel barrelSL = container.getSubLevel(cylinderSubLevelID);
        if (barrelSL == null) return null;
        BlockPos ctrlPlot = barrelSL.getPlot().getCenterBlock();
        if (level.getBlockEntity(ctrlPlot) instanceof CylinderBlockEntity ctrl)
            return ctrl.assembly();
        return null;
    }

    /**
     * Resolves the Cylinder controller BE that manages this anchor's assembly.
     * Works for both Retract and Extend controllers.
     */
    @Nullable
    public AbstractCylinderBlockEntity getAssemblyController() {
        if (cylinderSubLevelID == null || level == null) return null;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel barrelSL = container.getSubLevel(cylinderSubLevelID);
        if (barrelSL == null) return null;
        BlockPos ctrlPlot = barrelSL.getPlot().getCenterBlock();
        if (level.getBlockEntity(ctrlPlot) instanceof AbstractCylinderBlockEntity ctrl)
            return ctrl;
        return null;
    }

    // ── Sable connection dependencies ─────────────────────────────────────────

    /**
     * Reports the barrel SL as a connection dependency of this block entity.
     */
    @Nullable
    public Iterable<@NotNull SubLevel> sable$getConnectionDependencies() {
        // Null, rather than an empty list, is returned when the barrel cannot be resolved.
        if (cylinderSubLevelID == null || level == null) return null;
        MinecraftServer server = level.getServer();
        if (server == null) return null;
        SubLevel barrel = SubLevelContainer.getContainer(server.overworld())
                .getSubLevel(cylinderSubLevelID);
        if (barrel == null) return null;
        return List.of(barrel);
    }

    // ── Assembly validity ─────────────────────────────────────────────────────

    /**
     * Returns {@code true} if the cylinder this anchor is assembled to still exists at
     * the expected plot position and is assembled with a live assembly.
     * An unloaded position counts as valid.
     */
    private boolean isAssemblyValid() {
        if (level == null) return false;
        if (cylinderPos == null) return false;
        Level targetLevel = resolveBarrelLevel();
        if (targetLevel == null) return false;
        // An unloaded controller position counts as valid, so chunk unloading alone never breaks
        // the anchor.
        if (!targetLevel.isLoaded(cylinderPos)) return true;
        BlockEntity be = targetLevel.getBlockEntity(cylinderPos);
        if (be instanceof AbstractCylinderBlockEntity ctrl)
            return ctrl.isAssembled() && ctrl.assembly() != null;
        return false;
    }

    private Level resolveBarrelLevel() {
        // Without a barrel sub-level ID or a level, this falls back to the anchor's own level. A
        // missing server yields null, which isAssemblyValid treats as invalid.
        if (cylinderSubLevelID == null || level == null) return level;
        MinecraftServer server = level.getServer();
        if (server == null) return null;
        SubLevel sl = SubLevelContainer.getContainer(server.overworld()).getSubLevel(cylinderSubLevelID);
        return sl != null ? sl.getLevel() : level;  // fall back to this block entity's level
    }

    // ── Fidelity assurance ────────────────────────────────────────────────────

    /**
     * Detects SL absorption of the anchor block by comparing
     * {@link SableCompanion#getContaining} against the expected SL UUID for this
     * anchor's side.
     *
     * <p>When a mismatch is seen the anchor defers action to the next tick,
     * giving the Sable physics engine one tick to settle.  It then re-reads the
     * containing SL and, if it still differs from the expected one, re-attaches
     * the constraint to that SL at the anchor's current plot position.</p>
     */
    public void checkSubLevelMerge() {
        if (!isAssembled() || level == null || level.isClientSide) return;
        CylinderAssembly assembly = getAssembly();
        if (assembly == null) return;

        SubLevel currentSL = (SubLevel) SableCompanion.INSTANCE.getContaining(level, worldPosition);
        UUID currentSLID = currentSL instanceof ServerSubLevel s ? s.getUniqueId() : null;

        boolean isWallSide = CylinderRole.EXTEND_CONTROLLER.getSerializedName().equals(side);
        UUID expectedSLID = isWallSide ? assembly.wallASLID() : assembly.loadSLID();

        // Objects.equals treats two nulls as a match. A null expected ID with no containing server
        // sub-level is therefore not counted as a merge.
        if (Objects.equals(currentSLID, expectedSLID)) return;

        // Mismatch detected — defer processing to the next tick
        CreateUnderPressure.LOGGER.info("[UP/anchor] SL merge detected on {} side. expected={} current={}",
                side, expectedSLID, currentSLID);

        // The expected ID is copied before deferring, so the comparison made next tick is against
        // the value seen now.
        final UUID capturedExpected = expectedSLID;

        // Defer one tick for the SL transform to settle
        ((ServerLevel) level).getServer().tell(new TickTask(((ServerLevel) level).getServer().getTickCount() + 1, () -> {
            // Any exception from re-attachment is caught and logged, so a failed re-attach never
            // propagates into the server task queue.
            try {
                // Re-read the containing SL after the one-tick window
                SubLevel settledSL = (SubLevel) SableCompanion.INSTANCE.getContaining(level, worldPosition);
                // A null containing sub-level means the anchor is no longer inside any sub-level,
                // so there is nothing to attach the constraint to.
                if (settledSL == null) return; // nothing to re-attach onto

                UUID settledSLID = settledSL instanceof ServerSubLevel s ? s.getUniqueId() : null;
                // If the sub-level matches the expected one after settling, the earlier mismatch
                // is treated as transient and nothing is rebuilt.
                if (Objects.equals(settledSLID, capturedExpected)) return; // already matches, spurious

                CylinderAssembly asm = getAssembly();
                if (asm == null) return;

                SubLevelContainer container = SubLevelContainer.getContainer(level.getServer().overworld());
                ServerSubLevel barrelSL = (ServerSubLevel) container.getSubLevel(asm.barrelSLID());
                if (barrelSL == null) return;

                // The anchor's own current position is used as the new attachment point. It also
                // becomes the cached plot attach position below, so later reads agree with the
                // rebuilt constraint.
                BlockPos anchorPlot = worldPosition;

                // Re-attach the constraint to the new containing SL
                if (isWallSide) {
                    // Extend side: revolute WallA ↔ Barrel at this anchor's plot position
                    ServerSubLevel newWallSL = settledSL instanceof ServerSubLevel ssl ? ssl : null;
                    CylinderConstraints.reattachRevolute(
                            level, asm, barrelSL, newWallSL, settledSLID, anchorPlot);
                } else {
                    // Retract side: prismatic Load ↔ Barrel at this anchor's plot position
                    ServerSubLevel newLoadSL = settledSL instanceof ServerSubLevel ssl ? ssl : null;
                    CylinderConstraints.reattachPrismatic(
                            level, asm, barrelSL, newLoadSL, settledSLID, anchorPlot);
                }

                // Update cached plot attach position on this BE
                cylinderPlotAttachPos = anchorPlot;
                setChanged();
                sendData();

                // Mark the controller dirty and resync it
                AbstractCylinderBlockEntity controller = getAssemblyController();
                // The controller is marked dirty and resynced as well, because re-attaching
                // changes assembly state that the controller persists and syncs.
                if (controller != null) {
                    controller.setChanged();
                    controller.sendData();
                }

                CreateUnderPressure.LOGGER.info("[UP/anchor] Constraint re-attached on {} side. SL={} plot={}",
                        side, settledSLID, anchorPlot);
            } catch (Exception e) {
                CreateUnderPressure.LOGGER.error("[UP/anchor] Constraint re-attachment failed", e);
            }
        }));
    }

    // ── NBT serialization ─────────────────────────────────────────────────────

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Only non-null assembly fields are written. Read treats a missing key as null, so an
        // unassembled anchor round-trips as unassembled.
        if (cylinderPos != null)
            tag.put(KEY_CYLINDER_POS, NbtUtils.writeBlockPos(cylinderPos));
        if (cylinderSubLevelID != null)
            tag.putUUID(KEY_CYLINDER_SLID, cylinderSubLevelID);
        if (cylinderPlotAttachPos != null)
            tag.put(KEY_PLOT_ATTACH, NbtUtils.writeBlockPos(cylinderPlotAttachPos));
        if (side != null)
            tag.putString(KEY_SIDE, side);
        tag.putDouble(KEY_TARGET_ANGLE, targetAngleDeg);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        cylinderPos = tag.contains(KEY_CYLINDER_POS)
                ? NbtUtils.readBlockPos(tag, KEY_CYLINDER_POS).orElse(null) : null;
        cylinderSubLevelID = tag.hasUUID(KEY_CYLINDER_SLID)
                ? tag.getUUID(KEY_CYLINDER_SLID) : null;
        cylinderPlotAttachPos = tag.contains(KEY_PLOT_ATTACH)
                ? NbtUtils.readBlockPos(tag, KEY_PLOT_ATTACH).orElse(null) : null;
        side = tag.contains(KEY_SIDE) ? tag.getString(KEY_SIDE) : null;
        // A missing key reads as 0.0, the rest angle.
        targetAngleDeg = tag.getDouble(KEY_TARGET_ANGLE);
        // The last target is set to the loaded target, so the first servo tick after loading
        // starts from the stored angle.
        lastTargetAngleDeg = targetAngleDeg;
        // Constraint re-application after NBT load is done via applyConstraintMode()
        // from within lazyTick
    }

    // ── HingeLockSetting enum ─────────────────────────────────────────────────

    /**
     * Angular lock modes:
     * <ul>
     *   <li>{@link #FREE} — arm swings with no restoring force.</li>
     *   <li>{@link #LOCKED} — arm holds its target angle.</li>
     *   <li>{@link #SERVO} — arm tracks a Kinetic-speed-driven angle.</li>
     * </ul>
     */
    public enum HingeLockSetting implements INamedIconOptions {
        FREE(AllIcons.I_CONFIG_UNLOCKED, "hinge_free"),
        LOCKED(AllIcons.I_CONFIG_LOCKED, "hinge_locked"),
        SERVO(AllIcons.I_SEQ_REPEAT, "hinge_servo");

        private final AllIcons icon;
        private final String translationKey;

        HingeLockSetting(final AllIcons icon, final String name) {
            this.icon = icon;
            // Each mode's translation key is built from this fixed prefix plus its short name, for
            // example createunderpressure.generic.hinge_locked.
            translationKey = "createunderpressure.generic." + name;
        }

        @Override
        public AllIcons getIcon() {
            return icon;
        }

        @Override
        public String getTranslationKey() {
            return translationKey;
        }
    }

    private static class HingeValueBox extends CenteredSideValueBoxTransform {
        public HingeValueBox(BiPredicate<BlockState, Direction> allowedDirections) {
            super(allowedDirections);
        }

        @Override
        public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
            // The box is pulled back one voxel, 0.0625 of a block, against FACING, so it sits on
            // the model's recessed face.
            return super.getLocalOffset(level, pos, state).subtract(Vec3.atLowerCornerOf(state.getValue(AnchorBlock.FACING).getNormal()).scale(0.0625));
        }

        @Override
        protected Vec3 getSouthLocation() {
            // Voxel coordinates (8, 8, 12) place the box centred at 0.5, 0.5, 0.75 of the block on
            // the south face.
            return VecHelper.voxelSpace(8, 8, 12.00);
        }

        @Override
        public float getScale() {
            return 0.5f;
        }
    }
}
