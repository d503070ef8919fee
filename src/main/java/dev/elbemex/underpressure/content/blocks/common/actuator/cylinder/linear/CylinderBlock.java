package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.CylinderRole;
import dev.elbemex.underpressure.content.blocks.common.actuator.util.ActuatorUtils;
import dev.elbemex.underpressure.registry.UPBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * One segment of a linear actuator barrel, placed between two anchors by the actuator item.
 * FACING is the cylinder axis from anchor A toward anchor B, ROLE mirrors the block entity's
 * {@link CylinderRole}, and ASSEMBLED is set once the barrel has become a sub-level.
 */
public class CylinderBlock extends Block implements IBE<CylinderBlockEntity>, IWrenchable {

    /**
     * This is the same FACING as vanilla directional blocks, so all six directions are allowed.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Saved in the block state as "role", with one value per CylinderRole constant.
     */
    public static final EnumProperty<CylinderRole> ROLE = EnumProperty.create("role", CylinderRole.class);
    /**
     * False on a fresh segment. The block entity's assembly sets it later, and the segment keeps
     * its block entity when it changes.
     */
    public static final BooleanProperty ASSEMBLED = BooleanProperty.create("assembled");

    public CylinderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new segment is an unassembled member; placement sets FACING, assembly the rest.
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ROLE, CylinderRole.MEMBER)
                .setValue(ASSEMBLED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // This class extends Block directly, so no parent adds any of these. Each property used in
        // the default state must be listed here, or setValue fails.
        builder.add(FACING, ROLE, ASSEMBLED);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Role and ASSEMBLED updates keep the block entity; a real removal reaches
        // AbstractCylinderBlockEntity.destroy, which uninstalls the whole assembly.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // FACING is fixed by the line between the two anchors; turning one part would break it.
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        // Removing the block runs the same destroy path as breaking it, so no extra hook is needed.
        return ActuatorUtils.wrenchRemove(context);
    }

    // IBE API
    @Override
    public Class<CylinderBlockEntity> getBlockEntityClass() {
        // Together with getBlockEntityType, this lets IBE create and find the segment's block
        // entity.
        return CylinderBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends CylinderBlockEntity> getBlockEntityType() {
        return UPBlockEntities.CYLINDER.get();
    }
}
