// Stand-in for NeoForge's ItemModelProvider: keeps the item model builders of one mod by path.
package net.neoforged.neoforge.client.model.generators;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ItemModelProvider {
    protected final String modid;
    protected final Map<ResourceLocation, ItemModelBuilder> generatedModels = new LinkedHashMap<>();

    public ItemModelProvider(String modid) {
        this.modid = modid;
    }

    /** The builder for item/<path> (a path with a slash or namespace is taken as given). */
    public ItemModelBuilder getBuilder(String path) {
        // A namespaced path without a slash stays as given; NeoForge also puts it under item/.
        ResourceLocation loc = path.contains(":") ? ResourceLocation.parse(path)
                : modLoc(path.contains("/") ? path : "item/" + path);
        return generatedModels.computeIfAbsent(loc, ItemModelBuilder::new);
    }

    public ResourceLocation modLoc(String name) {
        return ResourceLocation.fromNamespaceAndPath(modid, name);
    }

    public Map<ResourceLocation, ItemModelBuilder> getGeneratedModels() {
        return generatedModels;
    }
}
