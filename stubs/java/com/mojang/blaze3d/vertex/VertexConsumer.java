// Stand-in for Mojang's VertexConsumer: the sink geometry is drawn into; here it takes whole models.
package com.mojang.blaze3d.vertex;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    /** Takes one model (a partial model, or the block state's model when partial is null) drawn with its full transform. */
    void putBulkData(Matrix4f pose, Matrix3f normal, @Nullable PartialModel partial, BlockState state, int light, int overlay);
}
