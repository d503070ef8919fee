// Stand-in for Minecraft's SoundEvent: a sound identified by its id.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Has no fixed range, unlike Minecraft's record.
 */
public record SoundEvent(ResourceLocation location) {
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location); }
}
