/*
 * Carries a client's two-point actuator cylinder placement to the server and carries it out there.
 * The packet holds both clicked positions and faces, the hand used, and an optional sublevel ID
 * for each end. The server re-checks the held item, runs ActuatorCylinderItemHandler.validate,
 * resolves the sublevel IDs through the level's SubLevelContainer and asks ActuatorPlacementHelper
 * to place the cylinder. One item is consumed only when placement succeeds.
 */
package dev.elbemex.underpressure.network.packets;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.placement.ActuatorPlacementHelper;
import dev.elbemex.underpressure.content.items.actuator.ActuatorCylinderItem;
import dev.elbemex.underpressure.content.items.actuator.ActuatorCylinderItemHandler;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import foundry.veil.api.network.handler.ServerPacketContext;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public record PlaceActuatorPacket(
        BlockPos posA, Direction faceA,
        BlockPos posB, Direction faceB,
        InteractionHand hand,
        @Nullable UUID subLevelA,
        @Nullable UUID subLevelB
) implements CustomPacketPayload {

    public static final Type<PlaceActuatorPacket> TYPE =
            new Type<>(CreateUnderPressure.rl("place_actuator"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlaceActuatorPacket> CODEC =
            StreamCodec.of(
                    (buf, p) -> encode(buf, p),
                    buf -> decode(buf)
            );

    /**
     * Field order here must match decode exactly; the hand goes first as its enum ordinal even
     * though it is the fifth record component.
     */
    private static void encode(RegistryFriendlyByteBuf buf, PlaceActuatorPacket p) {
        buf.writeInt(p.hand().ordinal());
        BlockPos.STREAM_CODEC.encode(buf, p.posA());
        Direction.STREAM_CODEC.encode(buf, p.faceA());
        BlockPos.STREAM_CODEC.encode(buf, p.posB());
        Direction.STREAM_CODEC.encode(buf, p.faceB());
        // writeNullable writes a presence flag before each UUID, so a missing sublevel costs one
        // byte and decodes back to null.
        buf.writeNullable(p.subLevelA(), (b, u) -> b.writeUUID(u));
        buf.writeNullable(p.subLevelB(), (b, u) -> b.writeUUID(u));
    }

    private static PlaceActuatorPacket decode(RegistryFriendlyByteBuf buf) {
        int handOrdinal = buf.readInt();
        BlockPos posA = BlockPos.STREAM_CODEC.decode(buf);
        Direction faceA = Direction.STREAM_CODEC.decode(buf);
        BlockPos posB = BlockPos.STREAM_CODEC.decode(buf);
        Direction faceB = Direction.STREAM_CODEC.decode(buf);
        UUID subA = buf.readNullable(b -> b.readUUID());
        UUID subB = buf.readNullable(b -> b.readUUID());
        // Ordinal 0 maps to MAIN_HAND and any other value to OFF_HAND, so an unexpected number
        // cannot throw here.
        InteractionHand hand = handOrdinal == 0
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        return new PlaceActuatorPacket(posA, faceA, posB, faceB, hand, subA, subB);
    }

    public void handle(ServerPacketContext ctx) {
        ServerPlayer player = ctx.player();
        Level level = ctx.level();

        // The stack comes from the player's own inventory on the server rather than from the
        // packet, and this same reference is shrunk later.
        ItemStack held = player.getItemInHand(hand);
        if (!(held.getItem() instanceof ActuatorCylinderItem)) {
            CreateUnderPressure.LOGGER.warn("[UP] PlaceActuatorPacket: {} not holding ActuatorCylinderItem", player.getName().getString());
            return;
        }

        // validate returns null when the placement is allowed and otherwise returns a reason
        // string, which is only logged.
        String rejection = ActuatorCylinderItemHandler.validate(level, posA, faceA, posB, faceB);
        if (rejection != null) {
            CreateUnderPressure.LOGGER.warn("[UP] PlaceActuatorPacket rejected for {}: {}", player.getName().getString(), rejection);
            return;
        }

        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // An absent ID skips the container lookup and passes null for that end.
        SubLevel shipA = (subLevelA != null) ? container.getSubLevel(subLevelA) : null;
        SubLevel shipB = (subLevelB != null) ? container.getSubLevel(subLevelB) : null;

        boolean placed = ActuatorPlacementHelper.place(level, player, posA, faceA, posB, faceB, shipA, shipB);

        // Nothing is consumed when place returns false, and players with infinite materials never
        // lose the item.
        if (placed && !player.hasInfiniteMaterials()) {
            held.shrink(1);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public @Nullable UUID subLevelA() {
        return subLevelA;
    }

    public @Nullable UUID subLevelB() {
        return subLevelB;
    }
}
