// Stand-in for Create's AllBlockEntityTypes: block entity types of the Create blocks in AllBlocks.
package com.simibubi.create;

import com.simibubi.create.content.fluids.hosePulley.HosePulleyBlockEntity;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlockEntity;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;

public class AllBlockEntityTypes {
    /**
     * Built directly as plain types, where Create's fields are Registrate BlockEntityEntry objects
     * read through get().
     */
    public static final BlockEntityType<FluidPipeBlockEntity> FLUID_PIPE =
        BlockEntityType.Builder.of(FluidPipeBlockEntity::new, AllBlocks.FLUID_PIPE).build(null);
    public static final BlockEntityType<PumpBlockEntity> MECHANICAL_PUMP =
        BlockEntityType.Builder.of(PumpBlockEntity::new, AllBlocks.MECHANICAL_PUMP).build(null);
    public static final BlockEntityType<HosePulleyBlockEntity> HOSE_PULLEY =
        BlockEntityType.Builder.of(HosePulleyBlockEntity::new, AllBlocks.HOSE_PULLEY).build(null);
}
