/*
 * Holds a fluid deferred register under the createunderpressure namespace and attaches it to the
 * mod event bus; this class adds no entries to it.
 */
package dev.elbemex.underpressure.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class UPFluids {
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(Registries.FLUID, "createunderpressure");

    public static void register(IEventBus e) {
        FLUIDS.register(e);
    }
}
