// Stand-in for Minecraft's LevelReader: block access plus loaded checks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();

    boolean isLoaded(BlockPos pos);
}
