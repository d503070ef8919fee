// Stand-in for FML's FMLEnvironment: the stand-in host plays the client (with an integrated server).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Always CLIENT in this stub; FML sets it from the side the game launched on.
     */
    public static Dist dist = Dist.CLIENT;
}
