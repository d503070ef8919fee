package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.PipeConnection;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.CylinderRole;

import java.util.function.Supplier;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Create pipe-network behaviour for one end of a cylinder. Extends
 * {@link FluidTransportBehaviour} to take part in the standard Create pipe
 * network, publishing the chamber's displaced fluid as outward pressure and
 * as provided fluid.
 */
public class CylinderFluidTransferBehaviour extends FluidTransportBehaviour {

    private final CylinderRole role;
    private final Supplier<CylinderMotor> motor;
    private final Supplier<Direction> facing;

    public CylinderFluidTransferBehaviour(SmartBlockEntity be, CylinderRole role,
                                          Supplier<CylinderMotor> motor,
                                          Supplier<Direction> facing) {
        super(be);
        this.role = role;
        this.motor = motor;
        this.facing = facing;
    }

    /** No face reports flow toward it. */
    @Override
    public boolean canHaveFlowToward(BlockState state, Direction direction) {
        // Because this is always false, every face is skipped in tick and getProvidedOutwardFluid,
        // and rim attachments always render as NONE.
        return false;
    }

    public AttachmentTypes getRenderedRimAttachment(BlockAndTintGetter world, BlockPos pos,
                                                    BlockState state, Direction direction) {
        // Leaves only faces that can carry flow; neighbours on other faces get no rim.
        if (!canHaveFlowToward(state, direction)) return AttachmentTypes.NONE;

        BlockPos offsetPos = pos.relative(direction);
        BlockState facingState = world.getBlockState(offsetPos);
        var neighbor = BlockEntityBehaviour.get(world, offsetPos, FluidTransportBehaviour.TYPE);

        // A neighbour pipe that accepts flow back toward this face gets the full connection rim.
        if (neighbor != null && neighbor.canHaveFlowToward(facingState, direction.getOpposite()))
            return AttachmentTypes.DETAILED_CONNECTION;
        // A non-pipe block with a fluid capability on the facing side is drawn as a drain.
        if (FluidPropagator.hasFluidCapability(world, offsetPos, direction.getOpposite()))
            return AttachmentTypes.DRAIN;
        return AttachmentTypes.NONE;
    }

    /**
     * After the base class tick, writes a pressure derived from the chamber's
     * drainable excess into each connection on a face that can carry flow,
     * as outward pressure (inward pressure is zeroed while it is positive).
     */
    @Override
    public void tick() {
        // The base tick runs first so the pressure written below replaces whatever it computed
        // this tick.
        super.tick();
        // Interfaces may still be null before the first network update; there is then nothing to
        // write.
        if (interfaces == null) return;
        CylinderMotor m = motor.get();
        if (m == null) return;

        double excess = m.chamberExcessMB(role);
        // Example: 20 MB excess gives 20 × 0.05 × 100 = 100; values are clamped to 0..256.
        float pressure = (float) Math.clamp(excess * CylinderMotor.PSI_PER_MB * 100.0, 0, 256);

        for (var entry : interfaces.entrySet()) {
            if (!canHaveFlowToward(blockEntity.getBlockState(), entry.getKey())) continue;
            PipeConnection connection = entry.getValue();
            if (connection == null) continue;
            Couple<Float> couple = connection.getPressure();
            if (couple == null) continue;
            // The false slot carries outward pressure; it is set even to zero, so a drained
            // chamber stops pushing.
            couple.set(false, pressure);
            // Inward pressure is cleared only while pushing out, so the two directions never act
            // at once.
            if (pressure > 0) couple.set(true, 0f);
            if (pressure > 0) {
                // This logs once per connection per tick while there is excess.
                CreateUnderPressure.LOGGER.info(
                    "[UP/behaviour] role={} excess={} pressure={}", role, excess, pressure);
            }
        }
    }

    /**
     * Returns the fluid this side can provide toward {@code side}: the
     * chamber's drainable excess, capped at 256 MB.
     */
    @Override
    public FluidStack getProvidedOutwardFluid(Direction side) {
        CylinderMotor m = motor.get();
        if (m == null) return FluidStack.EMPTY;
        if (!canHaveFlowToward(blockEntity.getBlockState(), side)) return FluidStack.EMPTY;

        double excess = m.chamberExcessMB(role);
        // A dry chamber reports zero excess, so it never offers fluid.
        if (excess <= 0) return FluidStack.EMPTY;

        // Example: 300.4 MB excess offers 256 MB; 12.8 MB offers 12 MB.
        int drain = (int) Math.min(
            excess,
            256.0
        );
        return m.lastFluidType().copyWithAmount(drain);
    }

}
