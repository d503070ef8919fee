/*
 * Runs the controller side of a linear fluid cylinder. Extend and retract controllers route fluid
 * into one CylinderMotor, because a retract controller with a primary uses the primary's motor.
 * Each server tick the motor is integrated against the load's effective mass and the dimension's
 * gravity, and the rod collider is sized to the extension. The tick then picks the chamber being
 * squeezed and pushes its excess into the pipes as pressure, wakes the barrel and load sub-levels
 * while there is motion, and syncs the motor when it is dirty. The physics step applies the
 * motor's force through the assembly's prismatic constraint, and assembly completion and reset
 * reinitialise the motor and the cached state.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.AbstractCylinderBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.CylinderRole;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderAssemblyHandler;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderConstraints;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor.CylinderFluidHandler;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor.CylinderFluidTransferBehaviour;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor.CylinderMotor;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor.CylinderReport;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor.FluidDisplacementHandler;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor.MotorState;
import dev.elbemex.underpressure.registry.UPBlockEntities;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class CylinderBlockEntity extends AbstractCylinderBlockEntity implements IHaveGoggleInformation  {

    private static final String KEY_MOTOR = "Motor";
    /**
     * This block's own motor. On a retract controller that has a primary, fluid transfer, the
     * fluid handler and the tooltip use the primary's motor instead.
     */
    private final CylinderMotor motor = new CylinderMotor();
    /**
     * Built on the first capability query and then cached. It is set back to null on assembly
     * completion and on reset, so the next query binds it again to the current role and motor.
     */
    @Nullable
    private CylinderFluidHandler fluidHandler;

    /**
     * Plot and role of the chamber last chosen for displacement. A stalled rod keeps pushing from
     * this side, and comparing against it detects a change of side.
     */
    @Nullable private BlockPos lastDisplacingPlot = null;
    @Nullable private CylinderRole lastDisplacingRole = null;
    /**
     * True while the last push found excess. It makes a push fire once, when excess first appears,
     * rather than on every tick.
     */
    private boolean wasDisplacing = false;

    //Registered constructor, uses the cylinder block entity type
    public CylinderBlockEntity(BlockPos pos, BlockState state) {
        super(UPBlockEntities.CYLINDER.get(), pos, state);
    }


    //Constructor for subclasses with their own block entity type
    public CylinderBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // Only the two controller roles get a transfer behaviour. Motor and facing are given as
        // lambdas, so they are read again on each use and follow assembly or primary changes.
        if(role() == CylinderRole.EXTEND_CONTROLLER || role() == CylinderRole.RETRACT_CONTROLLER) {
            behaviours.add(new CylinderFluidTransferBehaviour(
                    this,
                    role(),
                    () -> {
                        // The retract controller uses the primary controller's motor when there is one.
                        if (role() == CylinderRole.RETRACT_CONTROLLER) {
                            AbstractCylinderBlockEntity primary = getPrimaryController();
                            if (primary != null)
                                return primary.motor();
                        }
                        return motor();
                    },
                    () -> assembly() != null ? assembly().facing() : null
            ));
        }
    }

    @Override
    public CylinderMotor motor() {
        return motor;
    }

    @Override
    @Nullable
    public IFluidHandler getFluidHandler(@Nullable Direction side) {
        // Only controllers expose a fluid capability; any other block returns null for every side.
        if (!isController()) return null;
        if (fluidHandler == null) {
            // Retract controller routes to the primary's motor.
            CylinderMotor targetMotor;
            if (role() == CylinderRole.RETRACT_CONTROLLER) {
                AbstractCylinderBlockEntity primary = getPrimaryController();
                // Falls back to this block's own motor when the primary is missing or is not a
                // CylinderBlockEntity.
                targetMotor = primary instanceof CylinderBlockEntity cyl ? cyl.motor() : motor;
            } else {
                targetMotor = motor;
            }
            // isAssembled is passed as a method reference, so the handler checks assembly state
            // each time it is called rather than once at creation.
            fluidHandler = new CylinderFluidHandler(targetMotor, role(), this::isAssembled);
        }
        return fluidHandler;
    }

    // Server tick only

    @Override
    protected void tickController() {
        motor.savePreviousTarget();

        double loadMass = getEffectiveMass();
        Vector3d gravity = DimensionPhysicsData.getGravity(level);
        motor.integrate(loadMass, gravity.length());
        // The rod collider follows the extension, in whole blocks.
        updateRodCollider((int) Math.ceil(motor.targetPositionMeters()), assembly().facing());

        // Determine which side is being displaced and distribute that side's excess.
        // When stalled, hold on the last side that was doing work so pressure stays on.
        boolean extending  = motor.rodVelocityMPerTick() >  0.001;
        // Speeds within ±0.001 m per tick count as stalled. For example, 0.0005 is neither
        // extending nor retracting.
        boolean retracting = motor.rodVelocityMPerTick() < -0.001;
        BlockPos displacingPlot;
        CylinderRole displacingRole;
        if (extending) {
            // Rod goes out — retract chamber is being squeezed.
            displacingPlot = assembly().retractControllerPlot();
            displacingRole = CylinderRole.RETRACT_CONTROLLER;
        } else if (retracting) {
            // Rod retracts — extend chamber is being squeezed.
            displacingPlot = assembly().controllerPlot();
            displacingRole = CylinderRole.EXTEND_CONTROLLER;
        } else {
            // Stalled — keep the last side that was active.
            displacingPlot = lastDisplacingPlot != null ? lastDisplacingPlot : assembly().retractControllerPlot();
            displacingRole = lastDisplacingRole != null ? lastDisplacingRole : CylinderRole.RETRACT_CONTROLLER;
        }

        // Excess fill, in mB, of the chamber picked above.
        double excess      = motor.chamberExcessMB(displacingRole);
        boolean hasExcess  = excess > 0.001;
        boolean sideChanged = !displacingPlot.equals(lastDisplacingPlot);
        // A push happens when excess first appears, when the side changes, or when the pipe
        // network is marked dirty. The side counts as changed on the first tick after a reset,
        // because lastDisplacingPlot is null.
        if ((hasExcess && !wasDisplacing) || sideChanged || isPipeNetworkDirty()) {
            lastDisplacingPlot = displacingPlot;
            lastDisplacingRole = displacingRole;
            wasDisplacing = hasExcess;
            setDistributing(true);
            FluidDisplacementHandler.distributePressure(
                    level, displacingPlot, assembly().facing(),
                    (float) Math.clamp(excess * 0.05 * 100, 0, 256));
            setDistributing(false);
            // Cleared after the push, so the notice its own network reset raises is not read.
            setPipeNetworkDirty(false);
        } else if (!hasExcess && wasDisplacing) {
            // Clearing this lets the next appearance of excess trigger a new push.
            wasDisplacing = false;
        }

        // Wake the barrel and load sub-levels while the motor has any flow or velocity.
        if (motor.hasFlow() || motor.rodVelocityMPerTick() != 0.0) {
            // If no physics pipeline is found, nothing is woken this tick.
            PhysicsPipeline pipeline = CylinderConstraints.getPipeline(level);
            if (pipeline != null) {
                wakeSubLevel(pipeline, getBarrelSubLevel());
                wakeSubLevel(pipeline, getLoadSubLevel());
            }
        }

        // Clients are synced only when the motor reports a change, and the flag is cleared so the
        // same state is not sent again.
        if (motor.isDirty()) {
            sendData();
            motor.clearDirty();
        }
    }

    // Physics force application

    @Override
    protected void applyPhysicsForce(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (assembly() == null) return;
        GenericConstraintHandle prismatic = assembly().prismatic();
        // No force is applied until an assembly with a valid prismatic constraint exists.
        if (prismatic == null || !prismatic.isValid()) return;
        motor.applyForce(prismatic, getFacing());
    }

    // Assembly / disassembly

    @Override
    public void assemble() {
        CylinderAssemblyHandler.assemble(this);
    }

    @Override
    public void disassemble() {
        CylinderAssemblyHandler.disassemble(this);
    }

    @Override
    public void onAssemblyComplete(int strokeLengthBlocks) {
        motor.initialize(strokeLengthBlocks);
        // Dropped so the handler is rebuilt against the motor and role of the new assembly.
        fluidHandler = null;
        // Marking the network dirty makes the next controller tick push pressure even if there is
        // no excess.
        setPipeNetworkDirty(true);
    }

    @Override
    public void onReset() {
        motor.reset();
        fluidHandler = null;
        lastDisplacingPlot = null;
        lastDisplacingRole = null;
        wasDisplacing = false;
        removeRodCollider();
    }

    // NBT

    @Override
    protected void writeExtra(CompoundTag tag, HolderLookup.Provider reg, boolean client) {
        // Motor state is always saved, and the derived report is added only to client syncs.
        tag.put(KEY_MOTOR, motor.write(reg));
        if (client)
            tag.put("Report", CylinderReport.from(motor).write(reg));
    }

    @Override
    protected void readExtra(CompoundTag tag, HolderLookup.Provider reg, boolean client) {
        // A tag without motor data leaves the current motor state unchanged.
        if (tag.contains(KEY_MOTOR))
            motor.read(tag.getCompound(KEY_MOTOR), reg);
        if (client && tag.contains("Report"))
            setReport(CylinderReport.read(tag.getCompound("Report"), reg));
    }

    // IHaveGoggleInformation

    private static final boolean JADE_LOADED =
            ModList.get().isLoaded("jade");

    /**
     * Builds gauge lines from the synced report: a title, the motor state (red when stalled, green
     * otherwise), the extension percentage, this controller's own chamber fill, combined pending
     * fluid and the medium. It returns false when no report has arrived.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // The retract controller shows the report of the primary's motor, which its fluid handler uses.
        AbstractCylinderBlockEntity primary = role() == CylinderRole.RETRACT_CONTROLLER ? getPrimaryController() : null;
        CylinderReport r = primary != null ? primary.report() : report();
        if (r == null) return false;
        tooltip.add(Component.literal("    ")
                .append(Component.translatable("tooltip.createunderpressure.gauge_title"))
                .withStyle(ChatFormatting.GRAY));

        String stateKey = switch (r.state()) {
            case IDLE -> "tooltip.createunderpressure.motor_idle";
            case EXTENDING -> "tooltip.createunderpressure.motor_extending";
            case RETRACTING -> "tooltip.createunderpressure.motor_retracting";
            case STALLED -> "tooltip.createunderpressure.motor_stalled";
        };
        tooltip.add(Component.literal("      ")
                .append(Component.translatable(stateKey))
                .withStyle(r.state() == MotorState.STALLED
                        ? ChatFormatting.RED : ChatFormatting.GREEN));

        // extensionProgress is a fraction, so 0.42 is shown as "Extension: 42%".
        tooltip.add(Component.literal("    ")
                .append(Component.literal(String.format("Extension: %.0f%%", r.extensionProgress() * 100.0))
                        .withStyle(ChatFormatting.GRAY)));

        // Show only this controller's own chamber
        if (role() == CylinderRole.EXTEND_CONTROLLER) {
            tooltip.add(Component.literal("    ")
                    .append(Component.translatable("tooltip.createunderpressure.extend_chamber"))
                    .append(Component.literal(r.extendFillMB() + " / " + r.extendCapacityMB() + " mB")
                            .withStyle(r.extendWet() ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY)));
        } else if (role() == CylinderRole.RETRACT_CONTROLLER) {
            tooltip.add(Component.literal("    ")
                    .append(Component.translatable("tooltip.createunderpressure.retract_chamber"))
                    .append(Component.literal(r.retractFillMB() + " / " + r.retractCapacityMB() + " mB")
                            .withStyle(r.retractWet() ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY)));
        }
        // Pending fluid is summed over both chambers even though only one chamber's fill is shown.
        // For example, 100 + 25 is shown as "Pending: 125 mB".
        int totalPending = r.pendingExtendMB() + r.pendingRetractMB();
        if (totalPending > 0) {
            tooltip.add(Component.literal("    ")
                    .append(Component.literal("Pending: " + totalPending + " mB")
                            .withStyle(ChatFormatting.YELLOW)));
        }

        if (!r.fluidType().isEmpty()) {
            tooltip.add(Component.literal("    ")
                    .append(Component.translatable("tooltip.createunderpressure.medium"))
                    .append(Component.literal(" ").append(r.fluidType().getHoverName())
                            .withStyle(ChatFormatting.GRAY)));
        }
        // Without Jade the default contained-fluid lines are added from the cached fluid handler;
        // with Jade the method returns true after the gauge lines.
        if (!JADE_LOADED) {return IHaveGoggleInformation.super.containedFluidTooltip(tooltip, isPlayerSneaking, fluidHandler);}
        return true;
    }
}
