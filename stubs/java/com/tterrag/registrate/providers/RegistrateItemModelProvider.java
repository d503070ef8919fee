// Stand-in for Registrate's RegistrateItemModelProvider: the item model provider handed to model callbacks.
package com.tterrag.registrate.providers;

import net.neoforged.neoforge.client.model.generators.ItemModelProvider;

public class RegistrateItemModelProvider extends ItemModelProvider {
    public RegistrateItemModelProvider(String modid) {
        super(modid);
    }
}
