// Stand-in for Veil's ServerPacketContext: the server-side context a serverbound packet is handled in.
package foundry.veil.api.network.handler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public record ServerPacketContext(ServerPlayer player) {
    public ServerLevel level() {
        return (ServerLevel) player.level();
    }
}
