package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor;

import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.CylinderRole;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderConstraints;
import dev.elbemex.underpressure.mixin_interfaces.CompressibleFluidType;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.NotNull;

/**
 * State and physics for a single hydraulic cylinder.
 *
 * <p>Queued fluid input moves the rod target each tick; the target and the
 * pressure-limited force are applied through a prismatic constraint motor.
 */
public final class CylinderMotor {
    private static final double EXTENSION_STIFFNESS = 500.0;
    private static final double EXTENSION_DAMPING = 300.0;
    private static final double APPROACH_RATE = 3.0;

    // MB of fluid per meter of stroke.
    public static final double MB_PER_METER = 1000.0;

    // PSI gained per MB of input (and lost per MB displaced).
    public static final double PSI_PER_MB = 0.05;

    // piston face area, as the newtons one PSI gives (FORCE_PER_PSI); load force divided by this
    // gives the required pressure.
    public static final double PISTON_AREA = CylinderMotor.FORCE_PER_PSI;

    // upper bound on chamber pressure.
    public static final double MAX_PRESSURE = 3000.0;

    /**
     * Example: 50 PSI lets the joint motor apply at most 5000 N.
     */
    public static final double FORCE_PER_PSI = 100.0;  // Newtons of force per PSI of pressure

    // absolute epsilon for position comparisons.
    public static final double POS_EPSILON = 1e-3;

    // upper bound on rod travel per tick, in meters.
    private static final double MAX_VELOCITY_PER_TICK = 0.1;

    private static final String KEY_TARGET = "Target";
    private static final String KEY_STROKE = "Stroke";
    private static final String KEY_EFF_TRGT = "EffTarget";
    private static final String KEY_PRESSURE = "Pressure";
    private static final String KEY_LAST_FLUID = "LastFluid";
    private static final String KEY_EXT_WET = "ExtWet";
    private static final String KEY_RET_WET = "RetWet";
    private static final String KEY_EXT_FLUID = "ExtFluidMB";
    private static final String KEY_RET_FLUID = "RetFluidMB";
    private static final String KEY_VELOCITY = "Velocity";
    private static final String KEY_ACC_EXT = "AccExtend";
    private static final String KEY_ACC_RET = "AccRetract";

    private double targetPosMeters = 0.0;
    private double lastTargetPosMeters = 0.0;
    private double strokeLengthMeters = 0.0;
    private double rodVelPerTick = 0.0;

    // eased toward targetPosMeters in applyForce; used as the joint motor goal
    private double effTargetMeters = 0.0;

    // chamber pressure in PSI: rises with new input, falls as the rod
    // displaces fluid, relaxes toward zero when idle.
    private double currPressure = 0.0;

    // cached from the last integrate() call
    private double requiredPressurePSI = 0.0;

    // queued fluid input per side: added by accumulate() and consumed as
    // the rod moves in integrate().
    private double accExtend = 0.0;
    private double accRetract = 0.0;

    // volume of fluid that arrived since the last pressure update. Used by
    // updatePressure so pressure only rises from real input.
    private double newInputThisTick = 0.0;

    // fluid pushed out of each chamber by rod motion, debited as it is drained.
    private double extendDisplacedMB = 0.0;
    private double retractDisplacedMB = 0.0;

    private boolean extendWet = false;
    private boolean retractWet = false;

    private @NotNull FluidStack lastFluidType = FluidStack.EMPTY;
    private boolean dirty = false;

    /** Advances the rod by one tick from queued input, limited by the load. */
    public void integrate(double loadMassKg, double gravity) {
        double compressibility = getCompressibility(lastFluidType);

        // Velocity comes from queued input before the load check; required pressure must be set
        // first because applyLoadResistance reads it.
        double vel = computeVelocity(compressibility);
        requiredPressurePSI = (loadMassKg * gravity) / PISTON_AREA;
        vel = applyLoadResistance(vel);

        // Caps travel at 0.1 m per tick, which is 100 MB of queued input consumed per tick.
        vel = Math.clamp(vel, -MAX_VELOCITY_PER_TICK, MAX_VELOCITY_PER_TICK);
        rodVelPerTick = Math.clamp(targetPosMeters + vel, 0.0, strokeLengthMeters) - targetPosMeters;

        targetPosMeters += rodVelPerTick;
        // The clamp keeps the target inside 0..stroke; the velocity kept for displacement,
        // pressure and input use is the target's actual change, clamped the same way above.
        targetPosMeters = Math.clamp(targetPosMeters, 0.0, strokeLengthMeters);

        // rod motion pushes fluid out of the wet chamber it moves into
        double displacement = Math.abs(rodVelPerTick) * MB_PER_METER;
        // Motion only displaces fluid into a chamber already marked wet; moving into a dry chamber
        // displaces nothing.
        if (displacement > POS_EPSILON) {
            if (rodVelPerTick > 0.0 && retractWet) {
                retractDisplacedMB += displacement;
            } else if (rodVelPerTick < 0.0 && extendWet) {
                extendDisplacedMB += displacement;
            }
        }
        // Pressure must update before input is consumed, since the idle relax branch tests whether
        // any input is still queued.
        updatePressure();
        consumeInput();
    }

    private double computeVelocity(double compressibility) {
        // Example: compressibility 0.5 at 1500 of 3000 PSI gives ratio 0.75, so 100 MB queued
        // moves 0.075 m. An empty fluid counts as 1.0.
        double effectiveRatio = Math.clamp(1.0 - compressibility * (currPressure / MAX_PRESSURE), 0.0, 1.0);
        // Both queues act together; equal extend and retract input cancel to zero velocity.
        double extMeters = (accExtend * effectiveRatio) / MB_PER_METER;
        double retMeters = (accRetract * effectiveRatio) / MB_PER_METER;
        return extMeters - retMeters;
    }

    /** Reduces velocity when the piston can't support the load. */
    private double applyLoadResistance(double vel) {
        if (Math.abs(vel) < POS_EPSILON) return vel;
        if (requiredPressurePSI <= POS_EPSILON) return vel;
        if (currPressure <= POS_EPSILON) return 0.0;
        // Example: 100 PSI available against 60 PSI required keeps 40% of velocity; at or below
        // the requirement the rod stops.
        double margin = Math.max(0.0, currPressure - requiredPressurePSI);
        return vel * (margin / currPressure);
    }

    /**
     * Updates {@code currPressure}.
     *
     * three regimes (mutually exclusive): new input arrived, rod displaced
     * fluid, or idle relax toward zero when nothing is queued.
     */
    private void updatePressure() {
        double trappedMB = accExtend + accRetract;
        double displacedMB = Math.abs(rodVelPerTick) * MB_PER_METER;

        // Only one branch runs per tick; new input wins even when the rod also displaced fluid.
        if (newInputThisTick > POS_EPSILON) {
            currPressure += newInputThisTick * PSI_PER_MB;
            currPressure -= displacedMB * PSI_PER_MB;
            currPressure = Math.clamp(currPressure, 0.0, MAX_PRESSURE);
        } else if (displacedMB > POS_EPSILON) {
            currPressure = Math.max(0.0, currPressure - displacedMB * PSI_PER_MB);
        } else if (trappedMB <= POS_EPSILON) {
            // Relaxes by up to 150 PSI per tick only when the rod is still and nothing is queued;
            // queued fluid with no motion holds pressure.
            currPressure = approach(currPressure, 0.0, 150.0);
        }
        newInputThisTick = 0.0;
    }

    /** Debits the fluid this tick's motion consumed from the input queues. */
    private void consumeInput() {
        // Both queues are debited by the same full amount, so mixed input on both sides drains
        // faster than the net motion.
        double consumedMB = Math.abs(rodVelPerTick) * MB_PER_METER;
        if (accExtend > POS_EPSILON) {
            accExtend = Math.max(0.0, accExtend - consumedMB);
        }
        if (accRetract > POS_EPSILON) {
            accRetract = Math.max(0.0, accRetract - consumedMB);
        }
    }

    public double extendDisplacedMB() { return extendDisplacedMB; }
    public double retractDisplacedMB() { return retractDisplacedMB; }

    /**
     * Drainable excess on a chamber: the fluid rod motion has displaced
     * there, or zero while the chamber is dry.
     */
    public double chamberExcessMB(CylinderRole side) {
        if (side == CylinderRole.EXTEND_CONTROLLER) {
            return extendWet ? extendDisplacedMB : 0.0;
        }
        return retractWet ? retractDisplacedMB : 0.0;
    }

    /** fluid at extend = piston face = pos_m * 1000. */
    public int extendChamberGeometricMB() {
        // Truncates to whole MB; a dry chamber reads zero whatever the rod position.
        return extendWet ? (int) (targetPosMeters * MB_PER_METER) : 0;
    }

    /** fluid at retract = rod side = (stroke - pos_m) * 1000. */
    public int retractChamberGeometricMB() {
        return retractWet ? (int) ((strokeLengthMeters - targetPosMeters) * MB_PER_METER) : 0;
    }

    /**
     * Drives the prismatic joint toward the target position.
     */
    public void applyForce(GenericConstraintHandle prismatic, Direction facing) {
        double dt = 1.0 / 60.0;
        // The joint goal moves at most 0.05 m per call, smoothing jumps in the target.
        effTargetMeters = approach(effTargetMeters, targetPosMeters, 0.05);
        // ramp the motor's force limit toward what the pressure supports
        double availableForce = currPressure * FORCE_PER_PSI;
        // The force limit ramps at twice the larger of its current and the available force per
        // second at dt 1/60, so it rises to a new level in about half a second and still falls
        // when the pressure is gone.
        effReturnForce = approach(effReturnForce, availableForce, Math.max(effReturnForce, availableForce) * 2.0 * dt);
        // The constraint axis is signed, so facings pointing along a negative axis negate the
        // goal.
        double signedGoal = (facing.getAxisDirection() == Direction.AxisDirection.NEGATIVE)
            ? -effTargetMeters : effTargetMeters;
        prismatic.setMotor(CylinderConstraints.freeLinearAxis(facing), signedGoal,
                EXTENSION_STIFFNESS, EXTENSION_DAMPING, true, effReturnForce);
        prismatic.setContactsEnabled(true);
    }

    private double effReturnForce = 0.0;

    public void initialize(int strokeLengthBlocks) {
        // One block of stroke is taken as one meter, i.e. 1000 MB of capacity.
        strokeLengthMeters = strokeLengthBlocks;
        targetPosMeters = 0.0;
        lastTargetPosMeters = 0.0;
        rodVelPerTick = 0.0;
        effTargetMeters = 0.0;
        effReturnForce = 0.0;
        currPressure = 0.0;
        requiredPressurePSI = 0.0;
        accExtend = 0.0;
        accRetract = 0.0;
        newInputThisTick = 0.0;
        extendDisplacedMB = 0.0;
        retractDisplacedMB = 0.0;
        extendWet = false;
        retractWet = false;
        // Clears every state field, including wetness and fluid type, so a re-initialised cylinder
        // behaves as new.
        lastFluidType = FluidStack.EMPTY;
    }

    /**
     * A zero stroke leaves no fillable capacity on either side.
     */
    public void reset() { initialize(0); }

    public double targetPositionMeters() { return targetPosMeters; }
    public double lastTargetPositionMeters() { return lastTargetPosMeters; }
    public double strokeLengthMeters() { return strokeLengthMeters; }
    public double rodVelocityMPerTick() { return rodVelPerTick; }
    public double currentPressurePSI() { return currPressure; }
    public double requiredPressurePSI() { return requiredPressurePSI; }
    public @NotNull FluidStack lastFluidType() { return lastFluidType; }

    public boolean hasFlow() { return newInputThisTick > POS_EPSILON; }
    public double extensionProgress() {
        if (strokeLengthMeters <= 0) return 0.0;
        return Math.clamp(targetPosMeters / strokeLengthMeters, 0.0, 1.0);
    }

    public float interpolatedExtension(float partialTicks) {
        return (float) (lastTargetPosMeters + (targetPosMeters - lastTargetPosMeters) * partialTicks);
    }

    public boolean extendChamberWet() { return extendWet; }
    public boolean retractChamberWet() { return retractWet; }

    public double pendingExtendMB() { return accExtend; }
    public double pendingRetractMB() { return accRetract; }

    public boolean isDirty() { return dirty; }
    public void clearDirty() { dirty = false; }

    /**
     * Adds {@code extendMB} (toward extend) and {@code retractMB} (toward retract)
     * to the pending-input queues. {@link #integrate} turns that queued volume
     * into rod motion over the next tick(s), and {@link #updatePressure} raises
     * pressure from the new input.
     *
     * <p>One side (or both) may be non-zero. Any input marks both chambers wet.
     */
    public void accumulate(double extendMB, double retractMB, @NotNull FluidStack fluidType) {
        accExtend += extendMB;
        accRetract += retractMB;
        // track this tick's arrival separately so updatePressure only
        // raises pressure when real input showed up.
        newInputThisTick += extendMB + retractMB;
        // Any input wets both chambers, so later motion in either direction counts as
        // displacement.
        if (extendMB > 0) { extendWet = true; retractWet = true; }
        if (retractMB > 0) { retractWet = true; extendWet = true; }
        // Only the type is kept, as a one-unit copy; an empty stack leaves the previous type.
        if (!fluidType.isEmpty()) lastFluidType = fluidType.copyWithAmount(1);
        dirty = true;
    }

    /**
     * Debits the displaced-fluid buckets when fluid leaves a chamber.
     */
    public void drainDisplaced(int amount, CylinderRole side) {
        if (side == CylinderRole.EXTEND_CONTROLLER) {
            // Draining more than is recorded floors at zero and never goes negative.
            extendDisplacedMB = Math.max(0.0, extendDisplacedMB - amount);
        } else {
            retractDisplacedMB = Math.max(0.0, retractDisplacedMB - amount);
        }
        dirty = true;
    }

    public void flushAccumulators() {
        accExtend = 0.0;
        accRetract = 0.0;
        // Clears queued input and this tick's arrival, but not pressure, so pressure then relaxes
        // on later idle ticks.
        newInputThisTick = 0.0;
        dirty = true;
    }

    public void savePreviousTarget() {
        // Call once per tick before integrate so interpolatedExtension blends from the previous
        // target.
        lastTargetPosMeters = targetPosMeters;
    }

    /**
     * Snapshot of the motor's operating mode.
     */
    public MotorState getState() {
        boolean moving = Math.abs(rodVelPerTick) > POS_EPSILON;
        boolean hasPressure = currPressure > POS_EPSILON;
        if (moving) {
            return rodVelPerTick > 0 ? MotorState.EXTENDING : MotorState.RETRACTING;
        }
        if (!hasPressure) return MotorState.IDLE;

        // at rest with nonzero pressure: IDLE at either end of the stroke.
        boolean atLimit = targetPosMeters <= POS_EPSILON
            || targetPosMeters >= strokeLengthMeters - POS_EPSILON;
        if (atLimit) return MotorState.IDLE;

        // stalled mid-stroke when the opposing chamber holds fluid
        boolean opposingWet = (rodVelPerTick >= 0) ? retractWet : extendWet;
        return opposingWet ? MotorState.STALLED : MotorState.IDLE;
    }

    /** Rod speed in meters per real second (20 ticks/sec). Signed. */
    public double speedMPerSec() { return rodVelPerTick * 20.0; }

    /**
     * Pressure held at the piston face, accounting for fluid compressibility.
     * More compressible fluids hold less of it.
     */
    public double effectivePressurePSI() {
        double c = getCompressibility(lastFluidType);
        // Uses the same ratio as computeVelocity, e.g. compressibility 1 at 3000 PSI holds zero
        // effective pressure.
        double ratio = Math.clamp(1.0 - c * (currPressure / MAX_PRESSURE), 0.0, 1.0);
        return currPressure * ratio;
    }

    public CompoundTag write(HolderLookup.Provider reg) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble(KEY_TARGET, targetPosMeters);
        tag.putDouble(KEY_STROKE, strokeLengthMeters);
        tag.putDouble(KEY_EFF_TRGT, effTargetMeters);
        tag.putDouble(KEY_PRESSURE, currPressure);
        // Fluid type is stored only when present; read falls back to empty when the key is
        // missing.
        if (!lastFluidType.isEmpty()) tag.put(KEY_LAST_FLUID, lastFluidType.save(reg));
        tag.putBoolean(KEY_EXT_WET, extendWet);
        tag.putBoolean(KEY_RET_WET, retractWet);
        tag.putDouble(KEY_EXT_FLUID, extendDisplacedMB);
        tag.putDouble(KEY_RET_FLUID, retractDisplacedMB);
        tag.putDouble(KEY_VELOCITY, rodVelPerTick);
        tag.putDouble(KEY_ACC_EXT, accExtend);
        tag.putDouble(KEY_ACC_RET, accRetract);
        return tag;
    }

    public void read(CompoundTag tag, HolderLookup.Provider reg) {
        targetPosMeters = tag.getDouble(KEY_TARGET);
        // Previous target is reset to the loaded target, so the first frame after loading does not
        // interpolate from a stale position.
        lastTargetPosMeters = targetPosMeters;
        strokeLengthMeters = tag.getDouble(KEY_STROKE);
        // Older tags without an eased target start at the target position instead of at zero.
        effTargetMeters = tag.contains(KEY_EFF_TRGT) ? tag.getDouble(KEY_EFF_TRGT) : targetPosMeters;
        currPressure = tag.getDouble(KEY_PRESSURE);
        lastFluidType = tag.contains(KEY_LAST_FLUID)
            ? FluidStack.parse(reg, tag.getCompound(KEY_LAST_FLUID)).orElse(FluidStack.EMPTY)
            : FluidStack.EMPTY;
        extendWet = tag.getBoolean(KEY_EXT_WET);
        retractWet = tag.getBoolean(KEY_RET_WET);
        extendDisplacedMB = tag.getDouble(KEY_EXT_FLUID);
        retractDisplacedMB = tag.getDouble(KEY_RET_FLUID);
        rodVelPerTick = tag.getDouble(KEY_VELOCITY);
        accExtend = tag.getDouble(KEY_ACC_EXT);
        accRetract = tag.getDouble(KEY_ACC_RET);
    }


    private static double getCompressibility(FluidStack fluid) {
        if (fluid.isEmpty()) return 1.0;
        // The cast assumes every fluid type implements CompressibleFluidType.
        return ((CompressibleFluidType) fluid.getFluidType()).underpressure$getCompressibility();
    }

    private static double approach(double curr, double trgt, double maxStep) {
        // Steps toward the goal by at most maxStep and never overshoots; a zero step leaves the
        // value unchanged.
        return curr < trgt
            ? Math.min(curr + maxStep, trgt)
            : Math.max(curr - maxStep, trgt);
    }
}
