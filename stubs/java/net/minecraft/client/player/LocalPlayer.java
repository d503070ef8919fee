// Stand-in for Minecraft's LocalPlayer: the client twin of a ServerPlayer, on the ClientLevel.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) { super(level, serverPlayer); }

    /** The server player this client player mirrors. */
    public ServerPlayer serverTwin() { return (ServerPlayer) twin(); }

    @Override
    public boolean isLocalPlayer() { return true; }
}
