/*
 * Runs every registry setup with the mod event bus in a fixed sequence: models, blocks, block
 * entities, fluids, items, data components, packets and then entities.
 */
package dev.elbemex.underpressure.registry;

import dev.elbemex.underpressure.network.UPPacketManager;

import net.neoforged.bus.api.IEventBus;

public class UPRegistry {
    public static void register(IEventBus e){
        // Triggers UPModels' static initializers, creating its model locations and partial models
        // before any other registration call.
        UPModels.init();
        UPBlocks.register(e);
        UPBlockEntities.register(e);
        UPFluids.register(e);
        UPItems.register(e);
        UPDataComponents.register(e);
        UPPacketManager.register();
        UPEntities.register(e);
    }
}
