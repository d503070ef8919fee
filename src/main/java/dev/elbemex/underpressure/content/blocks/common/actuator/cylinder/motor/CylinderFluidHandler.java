package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor;

import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.CylinderRole;

import java.util.function.Supplier;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@link IFluidHandler} for one end of a hydraulic cylinder.
 *
 * <p>
 * Role determines which piston direction fluid pushes.
 * {@link CylinderRole#EXTEND_CONTROLLER} fills extend the piston
 * (capacity: the portion of the stroke not yet extended); the other role
 * retracts it (capacity: the currently-extended portion). Each handler
 * exposes exactly that one direction as a single tank.
 *
 * <p>
 * Fills go through
 * {@link CylinderMotor#accumulate(double, double, net.neoforged.neoforge.fluids.FluidStack)}
 * and drains through {@link CylinderMotor#drainDisplaced(int, CylinderRole)};
 * this class never writes rod position directly.
 */
public final class CylinderFluidHandler implements IFluidHandler {
    private final CylinderMotor motor;
    private final CylinderRole role;
    private final Supplier<Boolean> assembledCheck;

    public CylinderFluidHandler(CylinderMotor motor, CylinderRole role,
                                Supplier<Boolean> assembledCheck) {
        this.motor = motor;
        this.role = role;
        this.assembledCheck = assembledCheck;
    }

    @Override
    public int fill(@NotNull FluidStack resource, @NotNull FluidAction action) {
        // Empty input and an unassembled cylinder accept nothing, in both simulate and execute, so
        // a simulated fill always predicts the executed one.
        if (resource.isEmpty() || !assembledCheck.get()) return 0;

        // The cast truncates toward zero, so a budget of 12.7 MB accepts at most 12 MB; fractional
        // remainders are never offered.
        int capacity = (int) remainingFillCapacity();
        int accepted = Math.min(resource.getAmount(), Math.max(0, capacity));
        if (accepted <= 0) return 0;

        // Simulation returns the same amount but leaves the motor untouched; only execute queues
        // the fluid.
        if (action.execute()) {
            // The role alone picks the queue: extend-controller input goes to the extend side,
            // every other role to the retract side.
            if (role == CylinderRole.EXTEND_CONTROLLER) {
                motor.accumulate(accepted, 0.0, resource);
            } else {
                motor.accumulate(0.0, accepted, resource);
            }
        }
        return accepted;
    }

    @Override
    public @NotNull FluidStack drain(@NotNull FluidStack resource, @NotNull FluidAction action) {
        // A stack-specific drain only matches the last fluid the motor accepted, including its
        // components; any other fluid gets nothing.
        if (!FluidStack.isSameFluidSameComponents(motor.lastFluidType(), resource))
            return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public @NotNull FluidStack drain(int maxDrain, @NotNull FluidAction action) {
        if (!assembledCheck.get()) return FluidStack.EMPTY;
        if (motor.lastFluidType().isEmpty())
            return FluidStack.EMPTY;

        // Only displaced fluid can be drained, not the geometric chamber contents, so a full but
        // motionless chamber yields nothing.
        double excess = motor.chamberExcessMB(role);
        if (excess <= CylinderMotor.POS_EPSILON)
            return FluidStack.EMPTY;

        // Truncation means an excess of 0.9 MB passes the epsilon check yet drains 0 and returns
        // empty.
        int drained = Math.min(maxDrain, (int) excess);
        if (drained <= 0)
            return FluidStack.EMPTY;

        if (action.execute()) {
            motor.drainDisplaced(drained, role);
        }
        // The returned stack is a fresh copy of the motor's fluid type, so changing it never
        // alters the motor.
        return motor.lastFluidType().copyWithAmount(drained);
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public @NotNull FluidStack getFluidInTank(int tank) {
        FluidStack type = motor.lastFluidType();
        if (type.isEmpty()) return FluidStack.EMPTY;
        // Tank contents come from rod position, not from queued input; fluid accepted this tick
        // shows up only after the rod moves.
        int amount = chamberFluidMB();
        return amount > 0 ? type.copyWithAmount(amount) : FluidStack.EMPTY;
    }

    @Override
    public int getTankCapacity(int tank) {
        // Capacity is the whole stroke for either role, e.g. a 3 m stroke reports 3000 MB, even
        // though only part of it is fillable at once.
        return (int) (motor.strokeLengthMeters() * CylinderMotor.MB_PER_METER);
    }

    @Override
    public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
        // Any fluid is accepted; the motor then records it as its last fluid type.
        return true;
    }

    /**
     * Remaining accept budget in MB: the stroke volume still available on this
     * side minus input that is already queued but not yet turned into motion.
     */
    private double remainingFillCapacity() {
        // Measured from the target position, not from the physical joint, so the budget matches
        // the motor's own bookkeeping.
        double geometric;
        if (role == CylinderRole.EXTEND_CONTROLLER) {
            // Example: stroke 4 m, target 1.5 m, gives 2500 MB still fillable on the extend side.
            geometric = (motor.strokeLengthMeters() - motor.targetPositionMeters()) * CylinderMotor.MB_PER_METER;
        } else {
            geometric = motor.targetPositionMeters() * CylinderMotor.MB_PER_METER;
        }
        double pending = (role == CylinderRole.EXTEND_CONTROLLER)
            ? motor.pendingExtendMB()
            : motor.pendingRetractMB();
        // Subtracting queued input stops repeated fills in one tick from overbooking the stroke;
        // the result never goes below zero.
        return Math.max(0.0, geometric - pending);
    }

    /**
     * Geometric chamber fluid reported as the tank contents.
     * Uses role-specific geometry.
     */
    private int chamberFluidMB() {
        if (role == CylinderRole.EXTEND_CONTROLLER) {
            return motor.extendChamberGeometricMB();
        } else {
            return motor.retractChamberGeometricMB();
        }
    }
}
