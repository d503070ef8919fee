/*
 * Block base for kinetic valves that face one of six directions, are driven by a shaft
 * perpendicular to that facing, and pass flow through the two faces along the facing axis.
 * `getRotationAxis` and `hasShaftTowards` both derive the shaft from `FACING` through `shaftAxis`,
 * so the rotation axis and the shaft faces always agree, and they never share an axis with the
 * faces `isFlowFace` accepts.
 */
package dev.elbemex.underpressure.content.blocks.common.valve.kinetics;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class KineticValveBlock extends DirectionalKineticBlock implements IWrenchable {
    protected KineticValveBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState blockState) {
        final Direction facing = blockState.getValue(FACING);
        return shaftAxis(facing);
    }

    @Override
    public boolean hasShaftTowards(final LevelReader world, final BlockPos pos, final BlockState state,
                                   final Direction face) {
        final Direction facing = state.getValue(FACING);
        return face.getAxis() == shaftAxis(facing);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The collision and outline shape is the full cube, whatever the facing.
        return Shapes.block();
    }

    /**
     * Rotates the facing axis to a perpendicular one (X to Y, Y to Z, Z to X), so a valve facing
     * EAST takes its shaft on the Y axis, through its top and bottom faces.
     */
    public static Direction.Axis shaftAxis(final Direction facing) {
        return switch (facing.getAxis()) {
            case X -> Direction.Axis.Y;
            case Y -> Direction.Axis.Z;
            case Z -> Direction.Axis.X;
        };
    }

    /**
     * @return {@code true} if {@code face} is the flow-through face of a valve whose
     * {@code FACING} property is {@code valveFacing}.
     */
    public static boolean isFlowFace(final Direction valveFacing, final Direction face) {
        // Both faces on the facing axis count, so a valve facing NORTH has flow faces NORTH and
        // SOUTH.
        return face.getAxis() == valveFacing.getAxis();
    }
}
