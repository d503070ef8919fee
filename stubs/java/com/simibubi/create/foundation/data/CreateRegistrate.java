// Stand-in for Create's CreateRegistrate: Create's Registrate, which also tracks extra items of the mod.
package com.simibubi.create.foundation.data;

import com.tterrag.registrate.AbstractRegistrate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class CreateRegistrate extends AbstractRegistrate<CreateRegistrate> {
    private final List<ResourceLocation> extraItems = new ArrayList<>();

    protected CreateRegistrate(String modid) {
        super(modid);
    }

    public static CreateRegistrate create(String modid) {
        return new CreateRegistrate(modid);
    }

    /** Items registered outside this Registrate that still belong to the mod. */
    public void addExtraItem(ResourceLocation id) {
        extraItems.add(id);
    }

    public List<ResourceLocation> getExtraItems() {
        return List.copyOf(extraItems);
    }
}
