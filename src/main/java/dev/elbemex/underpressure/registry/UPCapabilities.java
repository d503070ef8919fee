/*
 * Exposes the NeoForge block fluid-handler capability on three block entity types, forwarding each
 * query with its side to a method on the block entity.
 */
package dev.elbemex.underpressure.registry;

import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class UPCapabilities {
    private UPCapabilities() {
    }

    /**
     * Runs when the capability event fires, so the block entity holders are already filled and
     * get() is valid here. Whatever a provider returns for a side is the query's answer.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                UPBlockEntities.CYLINDER.get(),
                (be, side) -> be.getFluidHandler(side)
        );

        // The hose connector answers through getCapabilityHandler, not getFluidHandler like the
        // other two.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                UPBlockEntities.HOSE_CONNECTOR.get(),
                (be, side) -> be.getCapabilityHandler(side)
        );

        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                UPBlockEntities.HOSE_PULLEY.get(),
                (be, side) -> be.getFluidHandler(side)
        );
    }
}
