/*
 * Declares a single creative-mode tab for the "createunderpressure" namespace through a NeoForge
 * deferred register. The tab is built lazily, ordered after Create's "base" tab, and lists three
 * mod items. The register method must be given the event bus so that the deferred entry is
 * actually registered.
 */
package dev.elbemex.underpressure.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class UPCreativeTabs {

    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "createunderpressure");

    /**
     * The supplier resolves to the tab only after registration has happened.
     */
    public static final Supplier<CreativeModeTab> UNDER_PRESSURE = CREATIVE_TABS.register(
        "under_pressure",
        () -> CreativeModeTab.builder()
            .icon(UPCreativeTabs::placeholderIcon)
            .withTabsBefore(ResourceLocation.fromNamespaceAndPath("create", "base"))
            .title(Component.translatable("itemGroup.createunderpressure.common"))
            .displayItems((params, output) -> {
                // The get calls sit inside the display lambda, so items are resolved when the tab
                // contents are built rather than when this class loads. The order of the calls
                // sets the display order.
                output.accept(UPItems.RUBBER_HOSE.get());
                output.accept(UPItems.PRESSURE_GAUGE.get());
                output.accept(UPItems.ACTUATOR_CYLINDER.get());
            })
            .build());

    /**
     * Attaches the deferred register to the supplied bus.
     */
    public static void register(IEventBus e) {
        CREATIVE_TABS.register(e);
    }

    /**
     * Passed as a method reference, so the stack is created when the icon is requested.
     */
    private static ItemStack placeholderIcon() {
        return new ItemStack(Items.PISTON);
    }
}
