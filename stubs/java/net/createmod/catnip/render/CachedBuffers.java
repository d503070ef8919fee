// Stand-in for Catnip's CachedBuffers: hands out model buffers for partial models.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class CachedBuffers {
    /**
     * A new buffer each call, where Catnip returns one shared cached buffer.
     */
    public static SuperByteBuffer partial(PartialModel partial, BlockState referenceState) {
        return new SuperByteBuffer(partial, referenceState, new Matrix4f());
    }

    /** The partial model (authored facing north) turned about the block centre to face the given direction. */
    public static SuperByteBuffer partialFacing(PartialModel partial, BlockState referenceState, Direction facing) {
        float half = (float) Math.PI / 2;
        Matrix4f base = new Matrix4f().translate(0.5f, 0.5f, 0.5f);
        switch (facing) {
            case WEST -> base.rotateY(half);
            case SOUTH -> base.rotateY(2 * half);
            case EAST -> base.rotateY(3 * half);
            case UP -> base.rotateX(half);
            case DOWN -> base.rotateX(-half);
            default -> {}
        }
        return new SuperByteBuffer(partial, referenceState, base.translate(-0.5f, -0.5f, -0.5f));
    }
}
