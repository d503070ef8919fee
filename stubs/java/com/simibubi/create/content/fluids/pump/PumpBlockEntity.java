// Stand-in for Create's PumpBlockEntity: a kinetic pump; a speed change re-propagates pressure into its pipes.
package com.simibubi.create.content.fluids.pump;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class PumpBlockEntity extends KineticBlockEntity {
    public PumpBlockEntity(BlockPos pos, BlockState state) {
        super(AllBlockEntityTypes.MECHANICAL_PUMP, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // Pipes connect to the pump's two ends, along its facing.
        behaviours.add(new FluidTransportBehaviour(this) {
            @Override
            public boolean canHaveFlowToward(BlockState state, Direction direction) {
                return state.getBlock() instanceof PumpBlock && direction.getAxis() == state.getValue(PumpBlock.FACING).getAxis();
            }
        });
    }

    /** The face fluid leaves by: the facing for a positive speed, the back for a negative one. */
    public Direction getPushFace() {
        Direction facing = getBlockState().getValue(PumpBlock.FACING);
        return speed < 0 ? facing.getOpposite() : facing;
    }

    @Override
    public void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        if (level != null && !level.isClientSide)
            FluidPropagator.propagateChangedPipe(level, getBlockPos(), getBlockState());
    }
}
