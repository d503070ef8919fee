// Stand-in for Registrate's ItemBuilder: configures one item and registers it with its Registrate.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.providers.DataGenContext;
import com.tterrag.registrate.providers.RegistrateItemModelProvider;
import com.tterrag.registrate.util.entry.ItemEntry;
import com.tterrag.registrate.util.nullness.NonNullBiConsumer;
import com.tterrag.registrate.util.nullness.NonNullFunction;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemBuilder<T extends Item, P> {
    private final AbstractRegistrate<?> owner;
    private final String name;
    private final NonNullFunction<Item.Properties, T> factory;
    private NonNullBiConsumer<DataGenContext<Item, T>, RegistrateItemModelProvider> model;

    public ItemBuilder(AbstractRegistrate<?> owner, P parent, String name, NonNullFunction<Item.Properties, T> factory) {
        this.owner = owner;
        this.name = name;
        this.factory = factory;
    }

    /** Keeps the item model callback for data generation. */
    public ItemBuilder<T, P> model(NonNullBiConsumer<DataGenContext<Item, T>, RegistrateItemModelProvider> cons) {
        this.model = cons;
        return this;
    }

    public ItemEntry<T> register() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(owner.getModid(), name);
        ItemEntry<T> entry = new ItemEntry<>(ResourceKey.create(Registries.ITEM, id));
        owner.addRegistration(Registries.ITEM, id, () -> factory.apply(new Item.Properties()));
        // Registrate gives an item without model() a default generated model and a lang entry;
        // this stub adds neither.
        if (model != null) owner.addItemModel(prov -> model.accept(new DataGenContext<>(entry::get, id), prov));
        return entry;
    }
}
