/*
 * Checks FluidValveBlock.getPipeAxis on two states: the default state of the UPBlocks directional
 * valve must give Y, while a Create fluid valve with AXIS set to X must give X, an axis distinct
 * from that Y.
 */
package dev.elbemex.underpressure.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.pipes.valve.FluidValveBlock;

import dev.elbemex.underpressure.registry.UPBlocks;

import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

import standin.Host;

class FluidValveBlockMixinTest {
    @Test
    void pipeAxisOfAForeignStateIsYAndOfACreateValveItsAxis() {
        Host.start();
        assertEquals(Direction.Axis.Y, FluidValveBlock.getPipeAxis(UPBlocks.DIRECTIONAL_VALVE.get().defaultBlockState()));
        assertEquals(Direction.Axis.X, FluidValveBlock.getPipeAxis(AllBlocks.FLUID_VALVE.defaultBlockState().setValue(FluidValveBlock.AXIS, Direction.Axis.X)));
    }
}
