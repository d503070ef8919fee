// Stand-in for Veil's VeilPacketManager: serverbound payloads go through their StreamCodec into a netty buffer and back, then to the handler.
package foundry.veil.api.network;

import foundry.veil.api.network.handler.ServerPacketContext;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class VeilPacketManager {
    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> SERVERBOUND = new HashMap<>();

    private final String modId;
    private final String version;

    private VeilPacketManager(String modId, String version) {
        this.modId = modId;
        this.version = version;
    }

    public static VeilPacketManager create(String modId, String version) {
        return new VeilPacketManager(modId, version);
    }

    @FunctionalInterface
    public interface PacketHandler<T, C> {
        void handle(T payload, C context);
    }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                               PacketHandler<T, ServerPacketContext> handler) {
        void send(CustomPacketPayload payload, ServerPlayer player) {
            @SuppressWarnings("unchecked") T typed = (T) payload;
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
            codec.encode(buf, typed);
            T decoded = codec.decode(buf);
            handler.handle(decoded, new ServerPacketContext(player));
        }
    }

    public <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type,
                                                                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                    PacketHandler<T, ServerPacketContext> handler) {
        SERVERBOUND.put(type, new Registration<>(codec, handler));
    }

    /** The sink for packets from the client player to the server. */
    public static PacketSink server() {
        // The stub never sends serverbound payloads over the network, unlike Veil, which delivers
        // them to the server. Here each payload is encoded and decoded through its codec in a
        // local buffer, and its handler runs at once on the calling thread.
        return payload -> {
            Registration<?> registration = SERVERBOUND.get(payload.type());
            if (registration == null) throw new IllegalStateException("Unregistered serverbound payload " + payload.type());
            registration.send(payload, Minecraft.getInstance().player.serverTwin());
        };
    }

    @FunctionalInterface
    public interface PacketSink {
        void sendPacket(CustomPacketPayload payload);
    }
}
