// Stand-in for Simulated's BlockHoldInteraction: a client interaction that lasts while the use key holds a block.
package dev.simulated_team.simulated.util.hold_interaction;

import dev.simulated_team.simulated.util.click_interactions.InteractCallback;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class BlockHoldInteraction implements InteractCallback {
    @Nullable private Level heldLevel;
    @Nullable private BlockPos heldPos;

    /** Starts holding the block; the hold lasts while the use key stays down. */
    public void startHold(Level level, Player player, BlockPos pos) {
        this.heldLevel = level;
        this.heldPos = pos.immutable();
        onStartHold(level, player, heldPos);
    }

    @Override
    public void clientTick(Level level, LocalPlayer player) {
        if (heldPos == null) return;
        BlockPos pos = heldPos;
        if (level != heldLevel || !inInteractionRange(player, pos.getCenter(), 1.0)) {
            stop();
            onCancel(level, player, pos);
        } else if (!Minecraft.getInstance().options.keyUse.isDown()) {
            stop();
            onRelease(level, player, pos);
        } else {
            whileHeld(level, player, pos);
        }
    }

    private void stop() {
        heldPos = null;
        heldLevel = null;
    }

    protected void onStartHold(Level level, Player player, BlockPos pos) {
    }

    /** Each client tick while the key is held and the player is in range. */
    protected abstract void whileHeld(Level level, LocalPlayer player, BlockPos pos);

    /** The use key was let go. */
    protected abstract void onRelease(Level level, LocalPlayer player, BlockPos pos);

    /** The hold ended without a release (player out of range or in another level). */
    protected void onCancel(Level level, LocalPlayer player, BlockPos pos) {
    }

    /** True when pos is within the player's block interaction range plus extra, measured from the eyes. */
    public static boolean inInteractionRange(Player player, Vec3 pos, double extra) {
        double range = player.blockInteractionRange() + extra;
        return player.getEyePosition().distanceToSqr(pos) <= range * range;
    }
}
