/*
 * Checks that a pressure gauge item used on the north face of a Create fluid pipe places a gauge
 * facing north in the next block, takes one item from the stack, and that the gauge's block entity
 * data comes back unchanged after saving it and loading it into a second host's level.
 */
package dev.elbemex.underpressure.content.blocks.common.gauge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.simibubi.create.AllBlocks;

import dev.elbemex.underpressure.registry.UPItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.Host;

class PressureGaugeTest {
    @Test
    void gaugePlacesOnTheClickedFaceAndSavesAndLoads() {
        Host host = Host.start();
        // The gauge cell is one block north of the pipe, the cell a click on the pipe's north face
        // should fill.
        BlockPos pipe = new BlockPos(0, 64, 0), gauge = pipe.relative(Direction.NORTH);
        host.level.setBlockAndUpdate(pipe, AllBlocks.FLUID_PIPE.defaultBlockState());
        // A stack of two, so a count of 1 afterwards shows exactly one item was used, neither none
        // nor the whole stack.
        ItemStack gauges = new ItemStack(UPItems.PRESSURE_GAUGE.get(), 2);
        host.hold(gauges);
        host.useItemOn(pipe, Direction.NORTH);

        assertEquals(Direction.NORTH, host.level.getBlockState(gauge).getValue(PressureGaugeBlock.FACING));
        assertEquals(1, gauges.getCount());
        PressureGaugeBlockEntity placed = assertInstanceOf(PressureGaugeBlockEntity.class, host.level.getBlockEntity(gauge));
        // saveWithoutMetadata leaves out the id and position, so this tag can be compared directly
        // with what the loaded copy saves.
        CompoundTag saved = placed.saveWithoutMetadata(host.level.registryAccess());

        Host other = Host.start();
        // Copying the placed block state into the second level is what creates a gauge block
        // entity there to load into.
        other.level.setBlockAndUpdate(gauge, host.level.getBlockState(gauge));
        PressureGaugeBlockEntity loaded = assertInstanceOf(PressureGaugeBlockEntity.class, other.level.getBlockEntity(gauge));
        loaded.loadWithComponents(saved, other.level.registryAccess());
        // The re-saved tag must equal the original, so every saved field has to be read back.
        assertEquals(saved, loaded.saveWithoutMetadata(other.level.registryAccess()));
    }
}
