// Stand-in for Minecraft's BlockAndTintGetter: block access used by renderers.
package net.minecraft.world.level;

/**
 * Declares no tint or light lookups, unlike Minecraft.
 */
public interface BlockAndTintGetter extends BlockGetter {
}
