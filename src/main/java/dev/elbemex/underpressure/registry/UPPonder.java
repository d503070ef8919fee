/*
 * Registers the mod's Ponder storyboards. It rekeys the ResourceLocation-based helper to accept
 * item entries and adds the actuator intro scene.
 */
package dev.elbemex.underpressure.registry;

import com.tterrag.registrate.util.entry.ItemProviderEntry;

import dev.elbemex.underpressure.ponder.content.ActuatorScenes;

import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;

public class UPPonder {
    public static void registerScene(PonderSceneRegistrationHelper<ResourceLocation> registry) {
        // DeferredHolder::getId turns an item entry into its registry id, so the scene below is
        // keyed by the cylinder item's id.
        PonderSceneRegistrationHelper<ItemProviderEntry<?, ?>> helper = registry.withKeyFunction(DeferredHolder::getId);

        // actuator/intro is the storyboard's schematic path, and ActuatorScenes::intro builds its
        // steps.
        helper.addStoryBoard(UPItems.ACTUATOR_CYLINDER, "actuator/intro", ActuatorScenes::intro);
    }
}
