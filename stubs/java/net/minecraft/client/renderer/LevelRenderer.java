// Stand-in for Minecraft's LevelRenderer: only the packed light lookup renderers use.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer {
    // Height of a 1.21 world (y -64 to 320): the column above pos that can shade it from the sky.
    private static final int WORLD_HEIGHT = 384;

    /**
     * Packs sky light (15 when nothing but air stands above pos, else 0) into bits 20+ and block light
     * (the light the block at pos emits) into bits 4+, as the lightmap expects.
     */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Minecraft reads the light engine; here light from neighbours never spreads.
        int sky = 15;
        for (int dy = 1; dy <= WORLD_HEIGHT && sky > 0; dy++) {
            if (!level.getBlockState(pos.above(dy)).isAir()) sky = 0;
        }
        return sky << 20 | state.getLightEmission() << 4;
    }
}
