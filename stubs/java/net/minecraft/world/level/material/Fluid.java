// Stand-in for Minecraft's Fluid: a fluid kind with its NeoForge FluidType.
package net.minecraft.world.level.material;

import net.neoforged.neoforge.fluids.FluidType;

public abstract class Fluid {
    public abstract FluidType getFluidType();
}
