/*
 * Declares the mod's items. Two block items and the rubber hose come from a NeoForge deferred
 * register. The actuator cylinder is created through the shared Registrate instance, with a
 * generated model whose parent is item/common/cylinder_actuator. register attaches the deferred
 * register to the bus and reports each of its ids to Registrate as an extra item.
 */
package dev.elbemex.underpressure.registry;

import com.tterrag.registrate.util.entry.ItemEntry;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.content.items.actuator.ActuatorCylinderItem;
import dev.elbemex.underpressure.content.items.hose.RubberHoseItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.model.generators.ModelFile;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class UPItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("createunderpressure");

    public static final DeferredItem<BlockItem> DIRECTIONAL_VALVE = ITEMS.registerSimpleBlockItem(UPBlocks.DIRECTIONAL_VALVE);
    public static final DeferredItem<BlockItem> PRESSURE_GAUGE = ITEMS.registerSimpleBlockItem(UPBlocks.PRESSURE_GAUGE);
    /**
     * Rubber hose stacks are capped at 16.
     */
    public static final DeferredItem<RubberHoseItem> RUBBER_HOSE = ITEMS.register("rubber_hose", () -> new RubberHoseItem(new Item.Properties().stacksTo(16)));
    /**
     * Registrate creates this entry itself, so it is not part of ITEMS and is not reached by the
     * forEach in register.
     */
    public static final ItemEntry<ActuatorCylinderItem> ACTUATOR_CYLINDER = CreateUnderPressure.REGISTRATE.get().item("cylinder_actuator", ActuatorCylinderItem::new)
            .model(((dataGenContext, registrateItemModelProvider) ->
                    registrateItemModelProvider.getBuilder(dataGenContext.getName())
                            .parent(new ModelFile.UncheckedModelFile(registrateItemModelProvider.modLoc("item/common/cylinder_actuator")))
            ))
            .register();

    public static void register(IEventBus e){
        ITEMS.register(e);

        // getEntries holds only the holders created through ITEMS above. Each of their ids is
        // passed to Registrate's addExtraItem.
        ITEMS.getEntries().forEach(itemDeferredHolder -> CreateUnderPressure.REGISTRATE.get().addExtraItem(itemDeferredHolder.getId()));
    }
}
