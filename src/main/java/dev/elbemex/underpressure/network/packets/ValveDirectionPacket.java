/*
 * Carries a client's request to set a directional valve's mode to the server. The codec writes the
 * block position and then the mode as an int. The server applies the mode only when the player is
 * in range and the position holds a DirectionalValveBlockEntity, converting the int through
 * ValveDirection.fromIndex.
 */
package dev.elbemex.underpressure.network.packets;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.content.blocks.common.valve.directional.DirectionalValveBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.valve.directional.ValveDirection;
import dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction;

import foundry.veil.api.network.handler.ServerPacketContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public record ValveDirectionPacket(BlockPos pos, int mode) implements CustomPacketPayload {
    public static final Type<ValveDirectionPacket> TYPE =
            new Type<>(CreateUnderPressure.rl("directional_valve_mode"));
    /**
     * composite pairs each codec with its record accessor for encoding and rebuilds the record
     * through the canonical constructor when decoding.
     */
    public static final StreamCodec<ByteBuf, ValveDirectionPacket> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ValveDirectionPacket::pos,
                    ByteBufCodecs.INT, ValveDirectionPacket::mode,
                    ValveDirectionPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(ServerPacketContext context) {
        ServerPlayer player = context.player();
        // The level comes from the player rather than the packet context, and is cast to
        // ServerLevel because handling runs on the server.
        final ServerLevel level = (ServerLevel) player.level();
        // Out-of-range requests are dropped silently.
        if (!BlockHoldInteraction.inInteractionRange(player, this.pos.getCenter(), 1.0)) {
            return;
        }
        final BlockEntity blockEntity = level.getBlockEntity(this.pos);
        // Any other block entity, or none, leaves the world unchanged.
        if (blockEntity instanceof DirectionalValveBlockEntity valve)  {
            final ValveDirection mode = ValveDirection.fromIndex(this.mode);
            valve.setMode(mode);
        }
    }
}
