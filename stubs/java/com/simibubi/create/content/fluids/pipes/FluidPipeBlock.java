// Stand-in for Create's FluidPipeBlock: a pipe that connects toward fluid-carrying neighbours and updates the network.
package com.simibubi.create.content.fluids.pipes;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FluidPipeBlock extends Block implements IBE<FluidPipeBlockEntity> {
    public FluidPipeBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(FluidPipeBlock::new);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        if (!level.isClientSide && state.getBlock() != oldState.getBlock())
            FluidPropagator.propagateChangedPipe(level, pos, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        IBE.onRemove(state, level, pos, newState);
        if (!level.isClientSide && state.getBlock() != newState.getBlock())
            FluidPropagator.propagateChangedPipe(level, pos, state);
    }

    // A changed neighbour may open or close a face: the network is rebuilt from here on the next tick.
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide)
            level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        FluidPropagator.propagateChangedPipe(level, pos, state);
    }

    /**
     * A pipe connects toward neighbours that carry fluid (pipes, pumps, fluid handlers); a pipe with a
     * single connection is straight, so it is also open (an open end) on the opposite face.
     */
    public static boolean isOpenAt(BlockGetter level, BlockPos pos, Direction side) {
        if (connectsTo(level, pos, side))
            return true;
        Direction only = null;
        for (Direction d : Direction.values()) {
            if (!connectsTo(level, pos, d))
                continue;
            if (only != null)
                return false;
            only = d;
        }
        return only == side.getOpposite();
    }

    private static boolean connectsTo(BlockGetter level, BlockPos pos, Direction side) {
        BlockPos target = pos.relative(side);
        return FluidPropagator.getPipe(level, target) != null
            || FluidPropagator.hasFluidCapability(level, target, side.getOpposite());
    }

    @Override
    public Class<FluidPipeBlockEntity> getBlockEntityClass() {
        return FluidPipeBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FluidPipeBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.FLUID_PIPE;
    }
}
