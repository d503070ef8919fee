/*
 * Checks the compressibility that the mixin adds to every FluidType, read through
 * CompressibleFluidType. The expected values run from 1.0 at density 0 to 0.25 at density 750, and
 * are 0.0 for both water and lava.
 */
package dev.elbemex.underpressure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.elbemex.underpressure.mixin_interfaces.CompressibleFluidType;

import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidType;

import org.junit.jupiter.api.Test;

class FluidCompressibilityTest {
    @Test
    void everyFluidTypeReportsCompressibilityFromItsDensity() {
        assertEquals(0.0, compressibility(Fluids.WATER.getFluidType()));
        assertEquals(1.0, compressibility(new FluidType(FluidType.Properties.create().density(0))));
        // A tolerance is given because 0.25 comes out of floating-point arithmetic; the other
        // cases compare exactly.
        assertEquals(0.25, compressibility(new FluidType(FluidType.Properties.create().density(750))), 1e-9);
        // Denser than water is clamped to incompressible.
        assertEquals(0.0, compressibility(Fluids.LAVA.getFluidType()));
    }

    private static double compressibility(FluidType type) {
        // The mixin makes every FluidType a CompressibleFluidType.
        return ((CompressibleFluidType) (Object) type).underpressure$getCompressibility();
    }
}
