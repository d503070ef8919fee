// Stand-in for Minecraft's HolderLookup: registry access handed to save/load code.
package net.minecraft.core;

public interface HolderLookup<T> {
    /** Access to all registries; saving and loading here only pass it along. */
    interface Provider {
    }
}
