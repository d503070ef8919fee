/*
 * Builds the mod's creative tab, found by id in the creative-tab registry, and checks that it
 * displays exactly the rubber hose, the pressure gauge and the actuator cylinder, in that order.
 */
package dev.elbemex.underpressure.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.elbemex.underpressure.CreateUnderPressure;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.Host;

class UPCreativeTabsTest {

    @Test
    void theTabListsTheHoseTheGaugeAndTheActuator() {
        Host.start();
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(CreateUnderPressure.rl("under_pressure"));
        // Contents are built before getDisplayItems is read below.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        assertEquals(List.of(UPItems.RUBBER_HOSE.get(), UPItems.PRESSURE_GAUGE.get(), UPItems.ACTUATOR_CYLINDER.get()),
                tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
    }
}
