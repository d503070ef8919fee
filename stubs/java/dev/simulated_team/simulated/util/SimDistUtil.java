// Stand-in for Simulated's SimDistUtil: client-only accessors.
package dev.simulated_team.simulated.util;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class SimDistUtil {
    private SimDistUtil() {}

    public static Player getClientPlayer() {
        return Minecraft.getInstance().player;
    }
}
