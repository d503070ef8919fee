// Stand-in for Minecraft's ClientLevel: the client's mirror of a server level.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(true, server.dimension());
        this.server = server;
    }

    /** The server level this view mirrors. */
    public ServerLevel serverLevel() { return server; }
}
