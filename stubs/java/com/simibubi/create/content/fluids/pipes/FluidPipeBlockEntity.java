// Stand-in for Create's FluidPipeBlockEntity: a pipe whose transport behaviour is open where the pipe block connects.
package com.simibubi.create.content.fluids.pipes;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Faces open by looking at neighbouring blocks, unlike Create, which reads the pipe block's
 * per-direction state properties.
 */
public class FluidPipeBlockEntity extends SmartBlockEntity {
    public FluidPipeBlockEntity(BlockPos pos, BlockState state) {
        super(AllBlockEntityTypes.FLUID_PIPE, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(new FluidTransportBehaviour(this) {
            @Override
            public boolean canHaveFlowToward(BlockState state, Direction direction) {
                return state.getBlock() instanceof FluidPipeBlock && level != null
                    && FluidPipeBlock.isOpenAt(level, getBlockPos(), direction);
            }
        });
    }
}
