/*
 * Carries a client's rubber hose placement between two clicked blocks to the server and builds it
 * there. Each end is either direct, where the clicked block itself holds the strand, or indirect,
 * where a hose connector is placed on the neighbour of the clicked face. handle stops at the first
 * failed check. It then creates the holders, removing any connector it already placed if the other
 * end fails. It links partner positions and sublevel IDs so one side acts as controller, creates
 * the rope between the two strand behaviors and consumes one hose.
 */
package dev.elbemex.underpressure.network.packets;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.content.blocks.common.hose.connector.HoseConnectorBlock;
import dev.elbemex.underpressure.content.blocks.common.hose.connector.HoseConnectorBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.hose.pulley.HosePulleyBlock;
import dev.elbemex.underpressure.content.blocks.common.hose.pulley.HosePulleyBlockEntity;
import dev.elbemex.underpressure.content.items.hose.RubberHoseItem;
import dev.elbemex.underpressure.content.items.hose.RubberHoseItemHandler;
import dev.elbemex.underpressure.registry.UPBlocks;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity;
import dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction;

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
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public record PlaceHosePacket(BlockPos posA, Direction faceA,
        BlockPos posB, Direction faceB,
        InteractionHand hand,
        boolean directA,
        boolean directB) implements CustomPacketPayload {

    public static final Type<PlaceHosePacket> TYPE =
            new Type<>(CreateUnderPressure.rl("place_hose"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlaceHosePacket> CODEC =
            StreamCodec.of(
                    (buf, p) -> encode(buf, p),
                    buf -> decode(buf)
            );

    private static void encode(RegistryFriendlyByteBuf buf, PlaceHosePacket p) {
        // The hand ordinal is written first and the two direct flags last; decode reads in the
        // same order.
        buf.writeInt(p.hand().ordinal());
        BlockPos.STREAM_CODEC.encode(buf, p.posA());
        Direction.STREAM_CODEC.encode(buf, p.faceA());
        BlockPos.STREAM_CODEC.encode(buf, p.posB());
        Direction.STREAM_CODEC.encode(buf, p.faceB());
        buf.writeBoolean(p.directA());
        buf.writeBoolean(p.directB());
    }

    private static PlaceHosePacket decode(RegistryFriendlyByteBuf buf) {
        int handOrdinal = buf.readInt();
        BlockPos posA = BlockPos.STREAM_CODEC.decode(buf);
        Direction faceA = Direction.STREAM_CODEC.decode(buf);
        BlockPos posB = BlockPos.STREAM_CODEC.decode(buf);
        Direction faceB = Direction.STREAM_CODEC.decode(buf);
        boolean directA = buf.readBoolean();
        boolean directB = buf.readBoolean();
        // Any ordinal other than 0 becomes OFF_HAND.
        InteractionHand hand = handOrdinal == 0
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        return new PlaceHosePacket(posA, faceA, posB, faceB, hand, directA, directB);
    }

    public void handle(ServerPacketContext ctx) {
        ServerPlayer player = ctx.player();
        Level level = ctx.level();

        ItemStack held = player.getItemInHand(hand);
        if (!(held.getItem() instanceof RubberHoseItem)) {
            CreateUnderPressure.LOGGER.warn("[UP] PlaceHosePacket: {} not holding RubberHoseItem", player.getName().getString());
            return;
        }

        // Both clicked blocks must be loaded before their block entities are read.
        if (!level.isLoaded(posA) || !level.isLoaded(posB)) return;
        // The request passes if the player is in interaction range of at least one endpoint; it is
        // dropped only when both are out of range.
        if (!BlockHoldInteraction.inInteractionRange(player, posA.getCenter(), 1.0)
                && !BlockHoldInteraction.inInteractionRange(player, posB.getCenter(), 1.0)) {
            return;
        }

        BlockEntity beA = level.getBlockEntity(posA);
        BlockEntity beB = level.getBlockEntity(posB);

        if (!RubberHoseItemHandler.isValidEndpoint(beA) ||
                !RubberHoseItemHandler.isValidEndpoint(beB)) {
            CreateUnderPressure.LOGGER.warn("[UP] PlaceHosePacket rejected for {}: invalid endpoint", player.getName().getString());
            return;
        }

        // The client's direct flags must match what the server derives from the same block
        // entities; any mismatch drops the packet without logging.
        if (directA != RubberHoseItemHandler.isDirectEndpoint(beA)) return;
        if (directB != RubberHoseItemHandler.isDirectEndpoint(beB)) return;

        // For example, a non-direct end at (5, 64, 5) clicked on its UP face attaches at (5, 65,
        // 5), where the connector will go; a direct end attaches at the clicked block itself.
        BlockPos attachA = directA ? posA : posA.relative(faceA);
        BlockPos attachB = directB ? posB : posB.relative(faceB);

        // Two ends that resolve to the same block are refused.
        if (attachA.equals(attachB)) return;
        if (!level.isLoaded(attachA) || !level.isLoaded(attachB)) return;
        // Only indirect ends need a replaceable block, since a connector is placed there; direct
        // ends keep their existing block.
        if (!directA && !level.getBlockState(attachA).canBeReplaced()) return;
        if (!directB && !level.getBlockState(attachB).canBeReplaced()) return;

        // Distance is measured between attach-block centres with distanceSquaredWithSubLevels. 256
        // is 16 squared, so ends 10 and 12 blocks apart on two axes give 100 + 144 = 244 and pass,
        // while 12 and 12 give 288 and fail.
        double distSq = Sable.HELPER.distanceSquaredWithSubLevels(level,
                attachA.getX() + 0.5, attachA.getY() + 0.5, attachA.getZ() + 0.5,
                attachB.getX() + 0.5, attachB.getY() + 0.5, attachB.getZ() + 0.5
        );
        if (distSq > 256.0) return;

        // connA stays null for a direct end. It records whether a connector was placed at A, and
        // so whether that connector must be removed after a later failure and linked as a partner.
        HoseConnectorBlockEntity connA = null;
        RopeStrandHolderBlockEntity holderA;
        if (directA) {
            // Replace a Create hose pulley with our HosePulleyBlock if needed
            BlockEntity resolvedA = replaceCreatePulleyIfNeeded(level, posA);
            // Nothing has been placed for A yet, so returning here needs no cleanup.
            if (!(resolvedA instanceof RopeStrandHolderBlockEntity rsh)) return;
            holderA = rsh;
        } else {
            BlockState stateA = UPBlocks.HOSE_CONNECTOR.get().defaultBlockState()
                    .setValue(DirectionalBlock.FACING, faceA);
            level.setBlockAndUpdate(attachA, stateA);
            // The block entity is read back after placement; if it is not a connector, the block
            // just placed is removed before giving up.
            BlockEntity placed = level.getBlockEntity(attachA);
            if (!(placed instanceof HoseConnectorBlockEntity c)) {
                level.removeBlock(attachA, false);
                return;
            }
            connA = c;
            holderA = c;
        }

        HoseConnectorBlockEntity connB = null;
        RopeStrandHolderBlockEntity holderB;
        if (directB) {
            // Replace a Create hose pulley with our HosePulleyBlock if needed
            BlockEntity resolvedB = replaceCreatePulleyIfNeeded(level, posB);
            if (!(resolvedB instanceof RopeStrandHolderBlockEntity rsh)) {
                // Removes the connector placed for A so a failure at B leaves no stray block.
                if (connA != null) level.removeBlock(attachA, false);
                return;
            }
            holderB = rsh;
        } else {
            BlockState stateB = UPBlocks.HOSE_CONNECTOR.get().defaultBlockState()
                    .setValue(DirectionalBlock.FACING, faceB);
            level.setBlockAndUpdate(attachB, stateB);
            BlockEntity placed = level.getBlockEntity(attachB);
            if (!(placed instanceof HoseConnectorBlockEntity c)) {
                level.removeBlock(attachB, false);
                // Removes both the failed block at B and any connector already placed at A.
                if (connA != null) level.removeBlock(attachA, false);
                return;
            }
            connB = c;
            holderB = c;
        }

        // Sublevel IDs stay null for ends that Sable reports as not inside any sublevel.
        SubLevel slA = Sable.HELPER.getContaining(level, attachA);
        SubLevel slB = Sable.HELPER.getContaining(level, attachB);
        UUID idA = slA != null ? slA.getUniqueId() : null;
        UUID idB = slB != null ? slB.getUniqueId() : null;

        // Two connectors: A becomes the controller and B does not, and each stores the other's
        // attach position and sublevel ID.
        if (connA != null && connB != null) {
            connA.setController(true);
            connA.setPartner(attachB, idB);
            connB.setController(false);
            connB.setPartner(attachA, idA);
        }

        // Connector at A to a hose pulley at B: the connector is the controller and the pulley
        // only records its partner.
        if (connA != null && directB && holderB instanceof HosePulleyBlockEntity pulleyB) {
            connA.setController(true);
            connA.setPartner(attachB, idB);
            pulleyB.setPartner(attachA, idA);
        }

        // The mirror case, with the pulley at A, so the connector at B takes the controller role.
        if (directA && holderA instanceof HosePulleyBlockEntity pulleyA && connB != null) {
            connB.setController(true);
            connB.setPartner(attachA, idA);
            pulleyA.setPartner(attachB, idB);
        }

        // Two pulleys record each other as partners and neither gets a controller flag.
        if (directA && holderA instanceof HosePulleyBlockEntity pulleyA && directB && holderB instanceof HosePulleyBlockEntity pulleyB) {
            pulleyA.setPartner(attachB, idB);
            pulleyB.setPartner(attachA, idA);
        }

        // The rope runs from A's strand behavior to B's, and all partner links are set before this
        // call.
        holderA.getBehavior().createRope(holderB.getBehavior(), false);

        // Players with instabuild keep the hose item.
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
        }

        CreateUnderPressure.LOGGER.debug("[UP] Hose placed: A={}{} B={}{} slA={} slB={}",
                attachA, directA ? " (direct)" : "", attachB, directB ? " (direct)" : "", idA, idB);
    }

    /**
     * If the block at pos is a Create hose pulley, replaces it with our {@link HosePulleyBlock}
     * while preserving facing.
     * Returns the block entity at pos after replacement (or the original one if no replacement was needed).
     */
    private static @Nullable BlockEntity replaceCreatePulleyIfNeeded(Level level, BlockPos pos) {
        BlockEntity existing = level.getBlockEntity(pos);
        if (!RubberHoseItemHandler.isCreateHosePulley(existing)) {
            return existing;
        }

        BlockState oldState = level.getBlockState(pos);
        // Facing is copied from Create's horizontal facing property so the replacement pulley
        // points the same way.
        Direction facing = oldState.getValue(HorizontalKineticBlock.HORIZONTAL_FACING);

        BlockState newState = UPBlocks.HOSE_PULLEY.get().defaultBlockState()
                .setValue(HorizontalKineticBlock.HORIZONTAL_FACING, facing);

        // Replacing the block discards the old block entity, so the new one is fetched after this
        // call.
        level.setBlockAndUpdate(pos, newState);
        CreateUnderPressure.LOGGER.debug("[UP] Replaced Create Hose Pulley at {} with UP Hose Pulley (facing={})", pos, facing);

        return level.getBlockEntity(pos);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
