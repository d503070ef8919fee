package dev.elbemex.underpressure.content.blocks.common.gauge;

import com.simibubi.create.foundation.block.IBE;

import dev.elbemex.underpressure.registry.UPBlockEntities;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A pressure gauge that sits on the face it was placed against. Its dial faces out of that face;
 * the up and down facings use the vertical gauge model, the others the wall model.
 */
public class PressureGaugeBlock extends Block implements IBE<PressureGaugeBlockEntity> {

    /**
     * All six directions are allowed, so the gauge can sit on floors, ceilings and walls.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public PressureGaugeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A gauge standing on top of a block faces UP and uses the vertical model.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face points out of the supporting block, so the dial looks away from it.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    // IBE API
    @Override
    public Class<PressureGaugeBlockEntity> getBlockEntityClass() {
        // IBE uses this class and the registered type to create and find the gauge's block entity.
        return PressureGaugeBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends PressureGaugeBlockEntity> getBlockEntityType() {
        return UPBlockEntities.PRESSURE_GAUGE.get();
    }
}
