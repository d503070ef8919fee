// Stand-in for Minecraft's Minecraft client: the client's level, player and hit result.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.HitResult;
import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    @Nullable public ClientLevel level;
    @Nullable public LocalPlayer player;
    @Nullable public HitResult hitResult;
    public final Options options = new Options();

    public static Minecraft getInstance() { return INSTANCE; }
}
