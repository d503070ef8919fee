/*
 * Gives every NeoForge FluidType a compressibility value derived from its density, exposed through
 * CompressibleFluidType so other code can ask any fluid type for it.
 */
package dev.elbemex.underpressure.mixin.fluid;

import dev.elbemex.underpressure.mixin_interfaces.CompressibleFluidType;

import net.neoforged.neoforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = FluidType.class, remap = false)
public abstract class FluidTypeMixin implements CompressibleFluidType {

    @Unique
    private static final double REF_DENSITY = 1000.0;

    @Override
    public double underpressure$getCompressibility() {
        FluidType self = (FluidType) (Object) this;
        int density = self.getDensity();
        if (density <= 0) {
            return 1.0;
        }
        // Density 800 gives 1 - 800/1000 = 0.2, and a density of 1000 or more clamps to 0.
        return Math.clamp(1.0 - density / REF_DENSITY, 0.0, 1.0);
    }
}
