/*
 * Drives the two-click client-side placement of an actuator cylinder between two block faces.
 * `tryStartPlacement` records point A (position, face and optional sub-level), then each
 * `clientTick` draws outline boxes for pane A and, for the block under the crosshair, pane B,
 * anchors and interior cylinder, coloured by `validate`. `onUse` validates the second click the
 * same way and sends a `PlaceActuatorPacket` to the server. The `link*` fields are the shared
 * selection state. Sneaking, a successful send or no longer holding the item clears them through
 * `reset`.
 */
package dev.elbemex.underpressure.content.items.actuator;

import dev.elbemex.underpressure.network.packets.PlaceActuatorPacket;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.util.SimColors;
import dev.simulated_team.simulated.util.SimDistUtil;
import dev.simulated_team.simulated.util.click_interactions.InteractCallback;

import foundry.veil.api.network.VeilPacketManager;

import java.util.UUID;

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
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class ActuatorCylinderItemHandler implements InteractCallback {

    /**
     * The cylinder needs at least this many free blocks between its two anchors, so the anchors
     * must be at least four blocks apart.
     */
    public static final int MIN_CLEARANCE = 3;
    /**
     * Largest anchor-to-anchor distance along the cylinder axis, which leaves at most sixteen
     * interior blocks. `clearPreview` also uses it as its loop bound.
     */
    public static final int MAX_DISTANCE = 17;

    private static final int COLOR_OK  = SimColors.SUCCESS_LIME;
    private static final int COLOR_BAD = SimColors.NUH_UH_RED;

    // Host pane offset outward along the face normal.
    private static final double PANE_OFFSET    = 0.65;
    /**
     * Shrinking by 0.30 on every side leaves a 0.4-block box, which `pane` then pushes just past
     * the clicked face.
     */
    private static final double PANE_DEFLATE   = -0.30; // host pane — large
    private static final double CAP_DEFLATE    = -0.10; // end caps
    private static final double CYL_DEFLATE    = -0.05; // cylinder interior blocks

    private static final String KEY_PANE_A  = "actuator_pane_a";
    private static final String KEY_PANE_B  = "actuator_pane_b";
    private static final String KEY_ANCHOR_A = "actuator_anchor_a";
    private static final String KEY_ANCHOR_B = "actuator_anchor_b";
    /**
     * Prefix for the interior boxes. The index appended runs from 0 to dist - 2.
     */
    private static final String KEY_CYL      = "actuator_cyl_";

    @Nullable
    public BlockPos linkPos;

    @Nullable
    public Direction linkFace;

    // Non-null when point A was chosen on a sub-level rather than the static world.
    @Nullable
    public UUID linkSubLevelA;

    /**
     * Takes point A only when no selection is active. On success it stores the world-space
     * position and face and returns true; otherwise it shows the reason and returns false.
     */
    public boolean tryStartPlacement(final UseOnContext context) {
        final Level level = context.getLevel();
        final BlockPos pos = context.getClickedPos();
        final Direction face = context.getClickedFace();

        if (linkPos != null) {
            return false; // already have a link selection in progress
        }

        final SubLevel subA = Sable.HELPER.getContaining(level, pos);
        final boolean isSub = subA != null;
        // For a block on a sub-level, its centre is projected into the static world, so `linkPos`
        // is always in world coordinates.
        final BlockPos worldA = isSub
                ? BlockPos.containing(Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos)))
                : pos;

        // The block in front of the clicked face, which becomes anchor A, must be replaceable.
        if (!level.getBlockState(worldA.relative(face)).canBeReplaced()) {
            sendMessage(context.getPlayer(), "gap_blocked");
            return false;
        }

        // Static blocks: host face must be able to support its center.
        // Sub-level blocks are exempted.
        if (!isSub && !Block.canSupportCenter(level, pos, face)) {
            sendMessage(context.getPlayer(), "not_enough_support");
            return false;
        }

        linkPos = worldA;
        linkFace = face;
        linkSubLevelA = isSub ? subA.getUniqueId() : null;
        sendMessage(context.getPlayer(), "point_a_set");
        return true;
    }

    @Override
    public Result onUse(final int modifiers, final int action, final KeyMapping rightKey) {
        // Handles the second click. Nothing happens unless point A is already set.
        final LocalPlayer player = (LocalPlayer) SimDistUtil.getClientPlayer();
        final Level level = player.level();

        if (linkPos == null || linkFace == null) {
            return Result.empty();
        }

        // Sneak-clicking cancels the selection with a message and still consumes the click.
        if (player.isShiftKeyDown()) {
            reset(true, player);
            return new Result(true);
        }

        // A missed or non-block hit leaves the selection untouched.
        if (!(Minecraft.getInstance().hitResult instanceof BlockHitResult ray) || ray.getType() == HitResult.Type.MISS) {
            return Result.empty();
        }

        final BlockPos rawB = ray.getBlockPos();
        final Direction faceB = ray.getDirection();
        final SubLevel subB = Sable.HELPER.getContaining(level, rawB);
        final BlockPos worldB = subB != null
                ? BlockPos.containing(Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(rawB)))
                : rawB;

        // Runs the same rules as the preview, so a green preview means this click will send.
        final String error = validate(level, this.linkPos, this.linkFace, worldB, faceB);
        if (error != null) {
            sendMessage(player, error);
            return Result.empty();
        }

        // The hand is null when neither hand holds the item. The packet then carries null and no
        // swing plays.
        final InteractionHand hand = getHandOrNull(player);
        if (hand != null) {
            player.swing(hand);
        }

        // Both positions are sent in world space, along with the sub-level ids of either end, or
        // null for the static world.
        VeilPacketManager.server().sendPacket(new PlaceActuatorPacket(
                this.linkPos, this.linkFace, worldB, faceB,
                hand,
                this.linkSubLevelA,
                subB != null ? subB.getUniqueId() : null
        ));
        // Clears the selection silently, since placement succeeded.
        reset(false, player);
        return new Result(true);
    }

    @Override
    public void clientTick(final Level level, final LocalPlayer player) {
        // Dropping or switching away from the item cancels any selection and announces it.
        if (getHandOrNull(player) == null) {
            reset(true, player);
            return;
        }
        if (linkPos == null || linkFace == null) {
            return;
        }

        // Pane A is redrawn every tick for as long as the selection lasts.
        Outliner.getInstance().showAABB(KEY_PANE_A, pane(linkPos, linkFace))
                .colored(COLOR_OK).lineWidth(1f / 16);

        // When the crosshair leaves all blocks, the anchor and cylinder boxes are removed, but
        // pane B keeps its last outline.
        if (!(Minecraft.getInstance().hitResult instanceof BlockHitResult ray) || ray.getType() == HitResult.Type.MISS) {
            clearPreview();
            return;
        }

        final BlockPos rawB = ray.getBlockPos();
        final Direction faceB = ray.getDirection();
        final SubLevel subB = Sable.HELPER.getContaining(level, rawB);
        final BlockPos worldB = subB != null
                ? BlockPos.containing(Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(rawB)))
                : rawB;

        final String error = validate(level, linkPos, linkFace, worldB, faceB);
        // Lime if the target is valid, red otherwise. The same colour is used for pane B, the
        // anchors and the cylinder.
        final int col = error == null ? COLOR_OK : COLOR_BAD;

        Outliner.getInstance().showAABB(KEY_PANE_B, pane(worldB, faceB))
                .colored(col).lineWidth(1f / 16);

        if (error != null) {
            // don't preview a cylinder if it's not valid
            this.clearPreview();
            return;
        }

        // Anchors are the blocks directly in front of each clicked face, and the cylinder spans
        // between them.
        final BlockPos anchorAPos = linkPos.relative(linkFace);
        final BlockPos anchorBPos = worldB.relative(faceB);
        final Direction cylinderAxis = deriveCylinderAxis(anchorAPos, anchorBPos);
        // validation above already rules this out.
        if (cylinderAxis == null) return;

        final int dist = axisDist(anchorAPos, anchorBPos, cylinderAxis);

        Outliner.getInstance().showAABB(KEY_ANCHOR_A, new AABB(anchorAPos).inflate(CAP_DEFLATE))
                .colored(col).lineWidth(1f / 16);
        Outliner.getInstance().showAABB(KEY_ANCHOR_B, new AABB(anchorBPos).inflate(CAP_DEFLATE))
                .colored(col).lineWidth(1f / 16);

        // Draws only the blocks strictly between the anchors. For dist 4, i runs 1..3 and uses
        // keys actuator_cyl_0 to actuator_cyl_2.
        for (int i = 1; i < dist; i++) {
            final BlockPos cylPos = anchorAPos.relative(cylinderAxis, i);
            Outliner.getInstance()
                    .showAABB(KEY_CYL + (i - 1), new AABB(cylPos).inflate(CYL_DEFLATE))
                    .colored(col).lineWidth(1f / 32);
        }
    }

    @Nullable
    public static String validate(final Level level, final BlockPos posA, final Direction faceA,
                                  final BlockPos posB, final Direction faceB) {
        // Returns null when valid, otherwise a message key suffix. Checks run in order, so the
        // first failing rule decides the message.
        if (posA.equals(posB)) return "same_block";
        // Two identical faces are rejected, for example both UP. Opposite faces such as UP and
        // DOWN can pass.
        if (faceA == faceB) return "same_face";

        final BlockPos anchorA = posA.relative(faceA);
        final BlockPos anchorB = posB.relative(faceB);

        // Different clicked blocks can still share an anchor, for example facing each other across
        // a single air gap.
        if (anchorA.equals(anchorB)) return "same_block";

        final Direction cylinderAxis = deriveCylinderAxis(anchorA, anchorB);
        // A null axis means the anchors differ on two or three coordinates, so they are diagonal
        // to each other.
        if (cylinderAxis == null) return "wrong_axis";

        if (!isColinear(anchorA, anchorB, cylinderAxis)) return "not_aligned";

        // Example: anchors at z = 0 and z = 4 give dist 4 and 3 interior blocks, which passes; z =
        // 0 and z = 3 give 2 interior blocks, which is too_close.
        final int dist = axisDist(anchorA, anchorB, cylinderAxis);
        // distance is between anchors; interior gap is distance - 1.
        if (dist - 1 < MIN_CLEARANCE) return "too_close";
        if (dist > MAX_DISTANCE) return "too_far";

        // Both anchors and every interior block must be replaceable, so the whole run from A to B
        // has to be clear.
        if (!level.getBlockState(anchorA).canBeReplaced()) return "gap_blocked";
        if (!level.getBlockState(anchorB).canBeReplaced()) return "gap_blocked";
        for (int i = 1; i < dist; i++) {
            final BlockPos check = anchorA.relative(cylinderAxis, i);
            if (!level.getBlockState(check).canBeReplaced()) return "gap_blocked";
        }

        return null;
    }

    @Nullable
    private static Direction deriveCylinderAxis(final BlockPos anchorA, final BlockPos anchorB) {
        // Returns the direction pointing from A to B, or null unless exactly one coordinate
        // differs. Example: delta (0, 0, -5) gives NORTH.
        final BlockPos delta = anchorB.subtract(anchorA);
        final int ax = Math.abs(delta.getX());
        final int ay = Math.abs(delta.getY());
        final int az = Math.abs(delta.getZ());

        if (ax == 0 && ay == 0 && az == 0) return null; // same anchor

        final int nonZero = (ax > 0 ? 1 : 0) + (ay > 0 ? 1 : 0) + (az > 0 ? 1 : 0);
        if (nonZero != 1) return null; // diagonal placement, not axis-aligned

        if (ax > 0) return delta.getX() > 0 ? Direction.EAST  : Direction.WEST;
        if (ay > 0) return delta.getY() > 0 ? Direction.UP    : Direction.DOWN;
                    return delta.getZ() > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static boolean isColinear(final BlockPos a, final BlockPos b, final Direction axis) {
        return switch (axis.getAxis()) {
            // True when the two positions differ at most along the given axis.
            case X -> a.getY() == b.getY() && a.getZ() == b.getZ();
            case Y -> a.getX() == b.getX() && a.getZ() == b.getZ();
            case Z -> a.getX() == b.getX() && a.getY() == b.getY();
        };
    }

    private static int axisDist(final BlockPos a, final BlockPos b, final Direction axis) {
        // Absolute distance on the axis coordinate only. Other coordinates are ignored.
        final BlockPos delta = b.subtract(a);
        return Math.abs(switch (axis.getAxis()) {
            case X -> delta.getX();
            case Y -> delta.getY();
            case Z -> delta.getZ();
        });
    }

    // Removes the anchor and cylinder boxes; the panes are left to the callers.
    private void clearPreview() {
        Outliner.getInstance().remove(KEY_ANCHOR_A);
        Outliner.getInstance().remove(KEY_ANCHOR_B);
        // Removes keys 0..16. That covers every index drawn, since dist is capped at MAX_DISTANCE
        // and the highest drawn index is dist - 2.
        for (int i = 0; i < MAX_DISTANCE; i++) {
            Outliner.getInstance().remove(KEY_CYL + i);
        }
    }

    public void reset(final boolean announce, @Nullable final LocalPlayer player) {
        // The message is shown only when a selection actually existed and the player is non-null.
        if (announce && this.linkPos != null) sendMessage(player, "connection_terminated");
        this.linkPos = null;
        this.linkFace = null;
        this.linkSubLevelA = null;
    }

    @Nullable
    public InteractionHand getHandOrNull(final LocalPlayer player) {
        final ItemStack main = player.getItemInHand(InteractionHand.MAIN_HAND);
        final ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
        // The main hand is checked first, so when both hands hold the item, the main hand is used.
        if (main.getItem() instanceof ActuatorCylinderItem) return InteractionHand.MAIN_HAND;
        if (off.getItem() instanceof ActuatorCylinderItem) return InteractionHand.OFF_HAND;
        return null;
    }

    private void sendMessage(@Nullable final Player player, final String key) {
        // A null player, as passed from tryStartPlacement when the context has none, makes this a
        // no-op.
        if (player == null) return;
        player.displayClientMessage(
                Component.translatable("tooltip.createunderpressure.actuator_cylinder." + key), true);
    }

    private static AABB pane(final BlockPos pos, final Direction face) {
        // Moves the shrunken box 0.65 along the face normal. For an UP face at y = 0 the box spans
        // y 0.95 to 1.35, just outside the face.
        final Vec3 fv = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        return new AABB(pos).inflate(PANE_DEFLATE).move(fv.scale(PANE_OFFSET));
    }
}
