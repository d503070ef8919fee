// Stand-in for Minecraft's Blocks: the vanilla blocks the mod refers to.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = new Block(BlockBehaviour.Properties.of().noCollission().replaceable());
}
