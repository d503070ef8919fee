/*
 * Applies to RopeHolderBlock as a mixin that adds no members or injections.
 */
package dev.elbemex.underpressure.mixin.hose;

import dev.simulated_team.simulated.content.blocks.rope.RopeHolderBlock;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(RopeHolderBlock.class)
public interface RopeHolderBlockMixin {
}
