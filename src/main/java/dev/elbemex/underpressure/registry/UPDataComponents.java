package dev.elbemex.underpressure.registry;

import dev.elbemex.underpressure.data.records.LinkedPositionPair;

import net.minecraft.core.component.DataComponentType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Data component types of the mod, in the same namespace as the blocks.
 */
public class UPDataComponents {
    public static final DeferredRegister.DataComponents DATA_COMPONENTS = DeferredRegister.createDataComponents("createunderpressure");

    /**
     * The first end picked with a rubber hose, kept on the held stack until the second click. Always
     * a partial pair: posB stays the origin.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<LinkedPositionPair>> HOSE_LINK =
            DATA_COMPONENTS.registerComponentType("hose_link", builder -> builder
                    .persistent(LinkedPositionPair.CODEC)
                    .networkSynchronized(LinkedPositionPair.STREAM_CODEC));

    /**
     * Like UPBlocks.register, this must get the mod event bus, or HOSE_LINK never resolves.
     */
    public static void register(IEventBus e) {
        DATA_COMPONENTS.register(e);
    }
}
