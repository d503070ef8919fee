// Stand-in for Minecraft's MultiBufferSource: hands out a buffer per render type; BufferSource records what is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** Keeps every model drawn into its buffers, in order, so what a renderer drew can be read back. */
    class BufferSource implements MultiBufferSource {
        private final List<Drawn> drawn = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return (pose, normal, partial, state, light, overlay) ->
                    drawn.add(new Drawn(renderType, partial, state, new Matrix4f(pose), new Matrix3f(normal), light, overlay));
        }

        public List<Drawn> drawn() { return Collections.unmodifiableList(drawn); }
    }

    /** One drawn model: its layer, partial model (null for a block model), block state, transform, light and overlay. */
    record Drawn(RenderType renderType, @Nullable PartialModel partial, BlockState state, Matrix4f pose, Matrix3f normal, int light, int overlay) {}
}
