// Stand-in for Create's IBE: a block that owns one block entity type, creates it and ticks SmartBlockEntities.
package com.simibubi.create.foundation.block;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface IBE<T extends BlockEntity> extends EntityBlock {
    Class<T> getBlockEntityClass();

    BlockEntityType<? extends T> getBlockEntityType();

    default InteractionResult onBlockEntityUse(BlockGetter world, BlockPos pos, Function<T, InteractionResult> action) {
        T be = getBlockEntity(world, pos);
        return be == null ? InteractionResult.PASS : action.apply(be);
    }

    @Override
    default BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return getBlockEntityType().create(pos, state);
    }

    @Override
    default <S extends BlockEntity> BlockEntityTicker<S> getTicker(Level level, BlockState state, BlockEntityType<S> type) {
        if (!SmartBlockEntity.class.isAssignableFrom(getBlockEntityClass()))
            return null;
        return (l, pos, s, be) -> {
            if (be instanceof SmartBlockEntity sbe && !sbe.isRemoved())
                sbe.tick();
        };
    }

    @SuppressWarnings("unchecked")
    default T getBlockEntity(BlockGetter world, BlockPos pos) {
        BlockEntity be = world.getBlockEntity(pos);
        return getBlockEntityClass().isInstance(be) ? (T) be : null;
    }

    /** Blocks call this from onRemove so the SmartBlockEntity gets its destroy hook. */
    static void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState) {
        if (!state.hasBlockEntity())
            return;
        if (state.is(newState.getBlock()) && newState.hasBlockEntity())
            return;
        if (level.getBlockEntity(pos) instanceof SmartBlockEntity sbe)
            sbe.destroy();
        level.removeBlockEntity(pos);
    }
}
