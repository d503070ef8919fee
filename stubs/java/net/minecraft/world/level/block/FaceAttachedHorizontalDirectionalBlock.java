// Stand-in for Minecraft's FaceAttachedHorizontalDirectionalBlock: a block on a floor, wall or ceiling, facing horizontally.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public abstract class FaceAttachedHorizontalDirectionalBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;

    protected FaceAttachedHorizontalDirectionalBlock(Properties properties) { super(properties); }

    @Override
    protected abstract MapCodec<? extends FaceAttachedHorizontalDirectionalBlock> codec();

    /** Attaches to the clicked face; floor/ceiling blocks face the way the player looks. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Takes the clicked face only, never checks survival or returns null; Minecraft tries the
        // player's nearest looking directions until one placement survives.
        Direction clicked = context.getClickedFace();
        BlockState state = defaultBlockState();
        if (clicked == Direction.UP)
            return state.setValue(FACE, AttachFace.FLOOR).setValue(FACING, context.getHorizontalDirection());
        if (clicked == Direction.DOWN)
            return state.setValue(FACE, AttachFace.CEILING).setValue(FACING, context.getHorizontalDirection());
        return state.setValue(FACE, AttachFace.WALL).setValue(FACING, clicked);
    }
}
