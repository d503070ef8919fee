// Stand-in for Create's HosePulleyBlockEntity: the block entity of Create's hose pulley.
package com.simibubi.create.content.fluids.hosePulley;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Has no tank, draining or filling behaviour, unlike Create's hose pulley.
 */
public class HosePulleyBlockEntity extends KineticBlockEntity {
    public HosePulleyBlockEntity(BlockPos pos, BlockState state) {
        super(AllBlockEntityTypes.HOSE_PULLEY, pos, state);
    }
}
