package dev.elbemex.underpressure.content.blocks.common.hose.pulley;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.elbemex.underpressure.registry.UPBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * Takes the place of Create's hose pulley once a rubber hose is attached to it, keeping its
 * HORIZONTAL_FACING, so the pulley can hold a hose strand.
 */
public class HosePulleyBlock extends Block implements IBE<HosePulleyBlockEntity> {

    public HosePulleyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Uses Create's HORIZONTAL_FACING property rather than the vanilla one, so the facing
        // value carries over unchanged from Create's pulley. NORTH applies only when nothing else
        // sets it.
        registerDefaultState(defaultBlockState().setValue(HorizontalKineticBlock.HORIZONTAL_FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HorizontalKineticBlock.HORIZONTAL_FACING);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // Rebuilds the block from its properties alone, because it has no other fields to encode.
        return simpleCodec(HosePulleyBlock::new);
    }

    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean isMoving) {
        // Destroys the behaviours first, which breaks the strand and drops the hose.
        IBE.onRemove(state, world, pos, newState);
    }

    // IBE API
    @Override public Class<HosePulleyBlockEntity> getBlockEntityClass() { return HosePulleyBlockEntity.class; }

    @Override
    public BlockEntityType<? extends HosePulleyBlockEntity> getBlockEntityType() {
        // This is the same registry entry that the block entity passes to its super constructor.
        return UPBlockEntities.HOSE_PULLEY.get();
    }
}
