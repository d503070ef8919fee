// Stand-in for Minecraft's Inventory: a player's 36 main slots, selected hotbar slot and off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public final List<ItemStack> items = new ArrayList<>(java.util.Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(List.of(ItemStack.EMPTY));
    public int selected;

    /**
     * Minecraft returns EMPTY beyond hotbar slot 8; this doesn't.
     */
    public ItemStack getSelected() { return items.get(selected); }
}
