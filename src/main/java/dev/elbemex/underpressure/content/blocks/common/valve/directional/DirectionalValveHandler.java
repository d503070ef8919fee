package dev.elbemex.underpressure.content.blocks.common.valve.directional;

import dev.elbemex.underpressure.network.packets.ValveDirectionPacket;
import dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction;

import foundry.veil.api.network.VeilPacketManager;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Client hold interaction for the directional valve's lever: while the use key holds the valve, the lever
 * follows the player's hand; on release the nearest mode is picked and sent to the server.
 */
public class DirectionalValveHandler extends BlockHoldInteraction {
    /** Height of the lever pivot above the block's bottom, as in DirectionalValveRenderer. */
    private static final double PIVOT_Y = 0.9145375;

    /**
     * The last clamped hand angle. onRelease turns it into a mode, so it must stay current on
     * every held tick.
     */
    private float lastAngle;

    @Override
    protected void onStartHold(Level level, Player player, BlockPos pos) {
        // Seeded here so that a release before any whileHeld tick still picks the mode under the
        // hand.
        lastAngle = handAngle(level, player, pos);
    }

    @Override
    protected void whileHeld(Level level, LocalPlayer player, BlockPos pos) {
        // The block may be broken or replaced mid-hold. In that case nothing is moved.
        if (!(level.getBlockEntity(pos) instanceof DirectionalValveBlockEntity valve)) return;
        lastAngle = handAngle(level, player, pos);
        valve.updateControlledByPlayer(lastAngle);
    }

    @Override
    protected void onRelease(Level level, LocalPlayer player, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof DirectionalValveBlockEntity valve)) return;
        ValveDirection mode = DirectionalValveBlockEntity.angleToMode(lastAngle);
        // The lever swings from the hand's angle to the chosen mode; the server confirms it by packet.
        valve.clientFlickLeverTo(mode);
        valve.stopControllingPlayer();
        // Only the ordinal is sent, so the order of the ValveDirection constants must be the same
        // on client and server.
        VeilPacketManager.server().sendPacket(new ValveDirectionPacket(pos, mode.ordinal()));
    }

    @Override
    protected void onCancel(Level level, LocalPlayer player, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof DirectionalValveBlockEntity valve)) return;
        // Nothing is sent, so the lever snaps back to the mode the valve still has.
        valve.clientFlickLeverTo(valve.getMode());
        valve.jerkLever();
        valve.stopControllingPlayer();
    }

    /**
     * Signed lever angle in degrees that points the lever at where the player looks. The look ray meets
     * the lever's swing plane (through the pivot, spanned by up and the tilt direction); the angle is the
     * tilt from vertical towards the facing's counter-clockwise side (the renderer's positive tilt),
     * limited to the lever's travel.
     */
    static float handAngle(Level level, Player player, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Returns 0, an upright lever, when the block has no horizontal facing.
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return 0f;
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        Vec3 tilt = Vec3.atLowerCornerOf(facing.getCounterClockWise().getNormal());
        Vec3 normal = Vec3.atLowerCornerOf(facing.getNormal());
        Vec3 pivot = new Vec3(pos.getX() + 0.5, pos.getY() + PIVOT_Y, pos.getZ() + 0.5);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();

        double along = look.dot(normal);
        // t is the distance along the look ray, in look lengths, to the swing plane.
        double t = Math.abs(along) > 1e-6
                ? pivot.subtract(eye).dot(normal) / along
                // Looking along the plane: take the ray's closest approach to the pivot instead.
                : pivot.subtract(eye).dot(look) / Math.max(look.lengthSqr(), 1e-9);
        // A negative t means the plane lies behind the eye, so the hand is clamped to the eye
        // itself.
        Vec3 hand = eye.add(look.scale(Math.max(t, 0)));
        Vec3 offset = hand.subtract(pivot);

        // Flooring y at 1e-3 pushes a hand below the pivot to near ±90°, and the clamp then limits
        // it. Example: offset.dot(tilt)=0.5 with y=0.5 gives 45°.
        double deg = Math.toDegrees(Math.atan2(offset.dot(tilt), Math.max(offset.y, 1e-3)));
        float max = DirectionalValveBlockEntity.LEVER_ANGLE_DEG;
        return (float) Math.clamp(deg, -max, max);
    }
}
