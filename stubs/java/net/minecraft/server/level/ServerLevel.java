// Stand-in for Minecraft's ServerLevel: the authoritative level; mirrors block changes and block entity updates to its client view.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ClientLevel clientView;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
        this.clientView = new ClientLevel(this);
    }

    @Override
    public MinecraftServer getServer() { return server; }

    /** The client's copy of this level (the stand-in runs server and client in one JVM). */
    public ClientLevel clientView() { return clientView; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : super.players()) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    @Override
    protected void mirrorBlockChange(BlockPos pos, BlockState state, int flags) {
        // Neighbour notifications and shape updates are the server's business; the client only copies.
        clientView.setBlock(pos, state, (flags & ~1) | 16);
    }

    /** Pushes the block entity's update tag to the client view's block entity. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (!clientView.getBlockState(pos).equals(getBlockState(pos))) clientView.setBlock(pos, getBlockState(pos), 16);
        BlockEntity be = getBlockEntity(pos);
        BlockEntity clientBe = clientView.getBlockEntity(pos);
        if (be != null && clientBe != null)
            clientBe.handleUpdateTag(be.getUpdateTag(registryAccess()), clientView.registryAccess());
    }
}
