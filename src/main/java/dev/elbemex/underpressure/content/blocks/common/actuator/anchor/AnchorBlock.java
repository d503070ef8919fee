package dev.elbemex.underpressure.content.blocks.common.actuator.anchor;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.elbemex.underpressure.content.blocks.common.actuator.util.ActuatorUtils;
import dev.elbemex.underpressure.registry.UPBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * End mount of a linear actuator. FACING points along the cylinder axis toward the barrel; FACE is
 * set from the clicked face at placement (up gives FLOOR, down CEILING, the sides WALL). The hinge
 * pin runs along FACING, so a shaft entering from the supporting block behind drives the servo
 * angle.
 */
public class AnchorBlock extends DirectionalKineticBlock implements IBE<AnchorBlockEntity>, IWrenchable {

    /**
     * Vanilla ATTACH_FACE. It stays WALL until placement sets it.
     */
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;

    public AnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACE, AttachFace.WALL));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE);
        // The parent adds FACING.
        super.createBlockStateDefinition(builder);
    }

    /**
     * The rotation axis is the cylinder axis, so only a shaft lying along FACING can drive the
     * anchor.
     */
    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Only the back face, against the supporting block; the front belongs to the barrel.
        return face == state.getValue(FACING).getOpposite();
    }

    /**
     * super.onRemove is not called. IBE.onRemove handles both the block entity and a real removal.
     */
    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // A real removal reaches AnchorBlockEntity.destroy, which asks the controller to uninstall.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // FACING is fixed by the line between the two anchors; turning one part would break it.
        return InteractionResult.PASS;
    }

    /**
     * Sneak-wrenching takes the whole block away through ActuatorUtils. That removal then goes
     * through onRemove, just as breaking the block does.
     */
    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        return ActuatorUtils.wrenchRemove(context);
    }

    // IBE API
    @Override
    public Class<AnchorBlockEntity> getBlockEntityClass() {
        // Together with getBlockEntityType, this lets IBE create the block entity and look it up
        // for this block.
        return AnchorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends AnchorBlockEntity> getBlockEntityType() {
        return UPBlockEntities.ANCHOR.get();
    }
}
