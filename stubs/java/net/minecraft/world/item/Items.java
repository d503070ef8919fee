// Stand-in for Minecraft's Items: the vanilla items the mod and stand-ins refer to.
package net.minecraft.world.item;

public final class Items {
    private Items() {}

    public static final Item AIR = new Item(new Item.Properties());
    public static final Item PISTON = new Item(new Item.Properties());
    public static final Item STRING = new Item(new Item.Properties());
}
