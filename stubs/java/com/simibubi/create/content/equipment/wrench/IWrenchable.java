// Stand-in for Create's IWrenchable: a block the wrench rotates (click) or picks up (sneak click).
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Rotates or removes blocks on wrench use; unlike Create's version, rotation plays no sound and
 * leaves blocks with an axis property unturned.
 */
public interface IWrenchable {
    /** Turns the block's facing a quarter turn around the clicked face's axis. */
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level world = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState rotated = getRotatedBlockState(state, context.getClickedFace());
        if (rotated.equals(state) || !rotated.canSurvive(world, pos))
            return InteractionResult.PASS;
        world.setBlock(pos, rotated, 3);
        return InteractionResult.SUCCESS;
    }

    /** Removes the block; a survival player gets its drops. */
    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level world = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        if (!world.isClientSide) {
            // Drops fall into the world here, whereas Create puts them straight into the player's
            // inventory.
            world.destroyBlock(pos, player == null || !player.isCreative());
            playRemoveSound(world, pos);
        }
        return InteractionResult.SUCCESS;
    }

    static void playRemoveSound(Level world, BlockPos pos) {
        // Create plays its own wrench sound here instead.
        world.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, .2f, .75f);
    }

    default BlockState getRotatedBlockState(BlockState state, Direction targetedFace) {
        Direction.Axis axis = targetedFace.getAxis();
        if (state.hasProperty(BlockStateProperties.FACING))
            return state.setValue(BlockStateProperties.FACING,
                rotateAround(state.getValue(BlockStateProperties.FACING), axis));
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && axis == Direction.Axis.Y)
            return state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                state.getValue(BlockStateProperties.HORIZONTAL_FACING).getClockWise());
        return state;
    }

    // Quarter turn of a direction around an axis: the cross product of the axis and the direction.
    private static Direction rotateAround(Direction d, Direction.Axis axis) {
        if (d.getAxis() == axis)
            return d;
        int ax = axis == Direction.Axis.X ? 1 : 0, ay = axis == Direction.Axis.Y ? 1 : 0, az = axis == Direction.Axis.Z ? 1 : 0;
        int x = d.getStepX(), y = d.getStepY(), z = d.getStepZ();
        return Direction.fromDelta(ay * z - az * y, az * x - ax * z, ax * y - ay * x);
    }
}
