// Stand-in for Registrate's ItemProviderEntry: a registry entry whose value is an ItemLike.
package com.tterrag.registrate.util.entry;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ItemProviderEntry<R extends ItemLike, T extends R> extends RegistryEntry<R, T> implements ItemLike {
    public ItemProviderEntry(ResourceKey<R> key) {
        super(key);
    }

    /**
     * Count is always one; Registrate also offers asStack(int count).
     */
    public ItemStack asStack() {
        return new ItemStack(get());
    }

    @Override
    public Item asItem() {
        return get().asItem();
    }
}
