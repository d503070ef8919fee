package dev.elbemex.underpressure.content.items.hose;

import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.elbemex.underpressure.content.blocks.common.hose.connector.HoseConnectorBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.hose.pulley.HosePulleyBlockEntity;
import dev.elbemex.underpressure.data.records.LinkedPositionPair;
import dev.elbemex.underpressure.network.packets.PlaceHosePacket;
import dev.elbemex.underpressure.registry.UPDataComponents;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.util.SimColors;
import dev.simulated_team.simulated.util.SimDistUtil;
import dev.simulated_team.simulated.util.click_interactions.InteractCallback;

import foundry.veil.api.network.VeilPacketManager;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Second click of the rubber hose: with a first end kept on the held stack, checks the clicked
 * block as the second end and sends {@link PlaceHosePacket}. The server repeats the same checks.
 */
public class RubberHoseItemHandler implements InteractCallback {

    /** Longest hose, measured between the two attach spots. */
    public static final int MAX_LENGTH = 16;

    private static final int COLOR_OK  = SimColors.SUCCESS_LIME;
    private static final int COLOR_BAD = SimColors.NUH_UH_RED;

    // Pane drawn just outside the clicked face, as for the actuator.
    private static final double PANE_OFFSET  = 0.65;
    /**
     * The negative inflate shrinks the unit box by 0.30 per side, to 0.3..0.7. Moving it 0.65
     * along the face normal puts it at 0.95..1.35 on that axis, mostly outside the clicked face.
     */
    private static final double PANE_DEFLATE = -0.30;

    /**
     * Fixed keys mean each tick's showAABB updates the same outline instead of adding another.
     */
    private static final String KEY_PANE_A = "hose_pane_a";
    private static final String KEY_PANE_B = "hose_pane_b";

    @Override
    public Result onUse(final int modifiers, final int action, final KeyMapping rightKey) {
        // Runs only on the client, where the client player is a LocalPlayer.
        final LocalPlayer player = (LocalPlayer) SimDistUtil.getClientPlayer();
        final InteractionHand hand = getHandOrNull(player);
        // Result.empty() lets the click go on to other handlers, while new Result(true) consumes
        // it.
        if (hand == null) return Result.empty();
        final ItemStack stack = player.getItemInHand(hand);
        final LinkedPositionPair link = stack.get(UPDataComponents.HOSE_LINK.get());
        // No first end yet: the click goes on to RubberHoseItem.useOn.
        if (link == null) return Result.empty();

        final Level level = player.level();
        // Sneaking, or a first end picked in another dimension, cancels the pending hose.
        if (player.isShiftKeyDown() || !link.dimension().equals(level.dimension().location())) {
            reset(stack, player, true);
            return new Result(true);
        }

        // When no block is targeted, the click is passed on and the pending end stays.
        if (!(Minecraft.getInstance().hitResult instanceof BlockHitResult ray) || ray.getType() == HitResult.Type.MISS) {
            return Result.empty();
        }

        final BlockPos posB = ray.getBlockPos();
        final Direction faceB = ray.getDirection();
        final String error = validate(level, link.posA(), link.faceA(), posB, faceB);
        if (error != null) {
            // Keeps the first end so the player can pick another second end.
            sendMessage(player, error);
            return new Result(true);
        }

        player.swing(hand);
        // The direct-end flags are computed from the client's view of both blocks.
        VeilPacketManager.server().sendPacket(new PlaceHosePacket(
                link.posA(), link.faceA(), posB, faceB, hand,
                isDirectEndpoint(level.getBlockEntity(link.posA())),
                isDirectEndpoint(level.getBlockEntity(posB))
        ));
        // No message here: the pending end is dropped silently once the placement is sent.
        reset(stack, player, false);
        return new Result(true);
    }

    @Override
    public void clientTick(final Level level, final LocalPlayer player) {
        final InteractionHand hand = getHandOrNull(player);
        if (hand == null) return;
        final LinkedPositionPair link = player.getItemInHand(hand).get(UPDataComponents.HOSE_LINK.get());
        if (link == null) return;

        // Redrawn on every tick while an end is pending, so the pane follows the stored first end.
        Outliner.getInstance().showAABB(KEY_PANE_A, pane(link.posA(), link.faceA()))
                .colored(COLOR_OK).lineWidth(1f / 16);

        if (!(Minecraft.getInstance().hitResult instanceof BlockHitResult ray) || ray.getType() == HitResult.Type.MISS) {
            return;
        }
        final String error = validate(level, link.posA(), link.faceA(), ray.getBlockPos(), ray.getDirection());
        Outliner.getInstance().showAABB(KEY_PANE_B, pane(ray.getBlockPos(), ray.getDirection()))
                .colored(error == null ? COLOR_OK : COLOR_BAD).lineWidth(1f / 16);
    }

    /**
     * Checks a block as the first end: it must be a valid endpoint, and unless it is a direct end
     * the spot in front of the clicked face must be free for a new connector.
     */
    @Nullable
    public static String validateFirstEnd(final Level level, final BlockPos pos, final Direction face) {
        final BlockEntity be = level.getBlockEntity(pos);
        if (!isValidEndpoint(be)) return "invalid_endpoint";
        // A direct end holds the hose itself and needs no free block in front of it.
        if (!isDirectEndpoint(be) && !level.getBlockState(pos.relative(face)).canBeReplaced()) return "blocked";
        return null;
    }

    /**
     * The same checks PlaceHosePacket makes on the server: two valid ends, two different attach
     * spots, free spots for new connectors, and at most 16 blocks between the spots (sub-levels
     * projected into the world).
     */
    @Nullable
    public static String validate(final Level level, final BlockPos posA, final Direction faceA,
                                  final BlockPos posB, final Direction faceB) {
        final BlockEntity beA = level.getBlockEntity(posA);
        final BlockEntity beB = level.getBlockEntity(posB);
        if (!isValidEndpoint(beA) || !isValidEndpoint(beB)) return "invalid_endpoint";

        final boolean directA = isDirectEndpoint(beA);
        final boolean directB = isDirectEndpoint(beB);
        // The attach spot is the pulley's own block for a direct end. Otherwise it is the block in
        // front of the clicked face, where the new connector goes.
        final BlockPos attachA = directA ? posA : posA.relative(faceA);
        final BlockPos attachB = directB ? posB : posB.relative(faceB);

        // Checked before the free-spot tests. This catches two clicks on one pulley, and two
        // blocks whose clicked faces front the same block.
        if (attachA.equals(attachB)) return "same_spot";
        if (!directA && !level.getBlockState(attachA).canBeReplaced()) return "blocked";
        if (!directB && !level.getBlockState(attachB).canBeReplaced()) return "blocked";

        // Measured between the attach spots' centers, not the clicked blocks. Example: spots at
        // x=0 and x=16 on one line give distSq 256 and pass, but x=17 gives 289 and fails.
        final double distSq = Sable.HELPER.distanceSquaredWithSubLevels(level,
                attachA.getX() + 0.5, attachA.getY() + 0.5, attachA.getZ() + 0.5,
                attachB.getX() + 0.5, attachB.getY() + 0.5, attachB.getZ() + 0.5
        );
        if (distSq > (double) MAX_LENGTH * MAX_LENGTH) return "too_far";
        return null;
    }

    /**
     * The pending first end as a partial pair: the clicked block and face, its world-space center
     * (projected out of a sub-level) and the dimension.
     */
    public static LinkedPositionPair firstEnd(final Level level, final BlockPos pos, final Direction face) {
        final SubLevel sub = Sable.HELPER.getContaining(level, pos);
        final Vec3 center = sub != null
                ? Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos))
                : Vec3.atCenterOf(pos);
        // Only the A side is filled: posB is ZERO, the second vector is zero, the second flag is
        // false, and face fills both face slots. onUse and clientTick read only posA, faceA and
        // dimension.
        return new LinkedPositionPair(pos.immutable(), BlockPos.ZERO,
                new Vector3d(center.x, center.y, center.z), new Vector3d(),
                sub != null, false,
                level.dimension().location(), face, face);
    }

    /**
     * A hose can end on a hose pulley (ours or Create's) or on any block that carries fluid: a pipe
     * or a block with a fluid handler. Connectors already hold a hose and are refused.
     */
    public static boolean isValidEndpoint(@Nullable final BlockEntity be) {
        // A block entity that is not placed in a level cannot be queried for behaviours or
        // capabilities.
        if (be == null || be.getLevel() == null) return false;
        // Tested before the fluid checks, so a connector is refused even though it may carry
        // fluid.
        if (be instanceof HoseConnectorBlockEntity) return false;
        if (isDirectEndpoint(be)) return true;
        final Level level = be.getLevel();
        // Accepts either a Create fluid-transport behaviour or a NeoForge fluid capability queried
        // with no side.
        return BlockEntityBehaviour.get(level, be.getBlockPos(), FluidTransportBehaviour.TYPE) != null
                || level.getCapability(Capabilities.FluidHandler.BLOCK, be.getBlockPos(), null) != null;
    }

    /**
     * A hose pulley holds the hose itself; every other end gets a new connector on the clicked
     * face.
     */
    public static boolean isDirectEndpoint(@Nullable final BlockEntity be) {
        return be instanceof HosePulleyBlockEntity || isCreateHosePulley(be);
    }

    public static boolean isCreateHosePulley(@Nullable final BlockEntity be) {
        // Fully qualified because this mod's own HosePulleyBlockEntity is imported under the same
        // simple name.
        return be instanceof com.simibubi.create.content.fluids.hosePulley.HosePulleyBlockEntity;
    }

    public void reset(final ItemStack stack, @Nullable final Player player, final boolean announce) {
        // Silent when nothing was pending.
        if (announce && stack.has(UPDataComponents.HOSE_LINK.get())) sendMessage(player, "connection_terminated");
        // Removed whether or not a message was sent.
        stack.remove(UPDataComponents.HOSE_LINK.get());
    }

    @Nullable
    public InteractionHand getHandOrNull(final LocalPlayer player) {
        // Main hand wins when both hands hold a hose.
        if (player.getItemInHand(InteractionHand.MAIN_HAND).getItem() instanceof RubberHoseItem) return InteractionHand.MAIN_HAND;
        if (player.getItemInHand(InteractionHand.OFF_HAND).getItem() instanceof RubberHoseItem) return InteractionHand.OFF_HAND;
        return null;
    }

    static void sendMessage(@Nullable final Player player, final String key) {
        // UseOnContext.getPlayer can be null, for example when the item is used by a non-player.
        if (player == null) return;
        // The true flag shows the message on the action bar instead of in chat.
        player.displayClientMessage(
                Component.translatable("tooltip.createunderpressure.rubber_hose." + key), true);
    }

    private static AABB pane(final BlockPos pos, final Direction face) {
        final Vec3 fv = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        return new AABB(pos).inflate(PANE_DEFLATE).move(fv.scale(PANE_OFFSET));
    }
}
