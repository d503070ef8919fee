// Stand-in for Create's AllBlocks: the Create blocks the tests place (plain instances instead of Registrate entries).
package com.simibubi.create;

import com.simibubi.create.content.fluids.hosePulley.HosePulleyBlock;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.fluids.pipes.valve.FluidValveBlock;
import com.simibubi.create.content.fluids.pump.PumpBlock;

import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public class AllBlocks {
    public static final FluidPipeBlock FLUID_PIPE = new FluidPipeBlock(Properties.of());
    public static final PumpBlock MECHANICAL_PUMP = new PumpBlock(Properties.of());
    public static final HosePulleyBlock HOSE_PULLEY = new HosePulleyBlock(Properties.of());
    public static final FluidValveBlock FLUID_VALVE = new FluidValveBlock(Properties.of());
}
