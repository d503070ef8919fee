// Stand-in for Minecraft's Fluids: empty, water and lava (registered by BuiltInRegistries' stand-in).
package net.minecraft.world.level.material;

import net.neoforged.neoforge.fluids.FluidType;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = of(new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air").density(0)));
    public static final Fluid WATER = of(new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.water").density(1000)));
    public static final Fluid LAVA = of(new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.lava").density(3000)));

    private static Fluid of(FluidType type) {
        return new Fluid() {
            @Override
            public FluidType getFluidType() { return type; }
        };
    }
}
