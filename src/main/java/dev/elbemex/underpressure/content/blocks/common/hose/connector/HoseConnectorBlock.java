package dev.elbemex.underpressure.content.blocks.common.hose.connector;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.foundation.block.IBE;

import dev.elbemex.underpressure.registry.UPBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * One end of a rubber hose, attached to the face of another block. FACING points away from that
 * block, so the back face (the opposite of FACING) is the side that meets its pipes.
 */
public class HoseConnectorBlock extends DirectionalBlock implements IBE<HoseConnectorBlockEntity> {

    public HoseConnectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Until placement sets FACING, the back face points down.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /**
     * simpleCodec rebuilds the block from its properties alone. This block has no other
     * constructor arguments to save.
     */
    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return simpleCodec(HoseConnectorBlock::new);
    }

    @Override
    public void onPlace(BlockState state, Level world, BlockPos pos, BlockState oldState, boolean isMoving) {
        // Lets the pipe behind the connector see its new neighbour.
        if (!world.isClientSide && state.getBlock() != oldState.getBlock())
            FluidPropagator.propagateChangedPipe(world, pos, state);
    }

    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean isMoving) {
        // The old state is passed, so the network is updated from the connector's last orientation
        // before it leaves.
        if (!world.isClientSide && state.getBlock() != newState.getBlock())
            FluidPropagator.propagateChangedPipe(world, pos, state);
        // Destroys the behaviours first, which breaks the strand and drops the hose.
        IBE.onRemove(state, world, pos, newState);
    }

    @Override
    public void neighborChanged(BlockState state, Level world, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
                                boolean isMoving) {
        // Pipe links are worked out on the server only.
        if (world.isClientSide) return;
        // Only direct neighbours have a side; anything else is ignored.
        for (Direction side : Direction.values()) {
            // A neighborPos that is not directly adjacent matches no side and is ignored.
            if (pos.relative(side).equals(neighborPos)) {
                if (world.getBlockEntity(pos) instanceof HoseConnectorBlockEntity conn)
                    HoseFluidTransferBehaviour.onPipeChangeNearby(conn, side);
                return;
            }
        }
    }

    // IBE API
    @Override public Class<HoseConnectorBlockEntity> getBlockEntityClass() { return HoseConnectorBlockEntity.class; }

    @Override
    public BlockEntityType<? extends HoseConnectorBlockEntity> getBlockEntityType() {
        return UPBlockEntities.HOSE_CONNECTOR.get();
    }
}
