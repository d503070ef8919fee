// Stand-in for Create's CenteredSideValueBoxTransform: a value panel centred on the allowed sides of a block.
package com.simibubi.create.foundation.blockEntity.behaviour;

import java.util.function.BiPredicate;

import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class CenteredSideValueBoxTransform extends ValueBoxTransform.Sided {
    /**
     * The predicate is ignored here, unlike Create, which uses it to decide which sides show the
     * panel.
     */
    public CenteredSideValueBoxTransform(BiPredicate<BlockState, Direction> allowedDirections) {
    }

    @Override
    protected Vec3 getSouthLocation() {
        return VecHelper.voxelSpace(8, 8, 15.5);
    }
}
