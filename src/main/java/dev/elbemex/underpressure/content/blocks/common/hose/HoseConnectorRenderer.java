package dev.elbemex.underpressure.content.blocks.common.hose;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Draws the hose strand of a hose connector or hose pulley; only the end that owns the strand
 * draws it.
 */
public class HoseConnectorRenderer extends SafeBlockEntityRenderer<RopeStrandHolderBlockEntity> {

    /**
     * The context is not used. The renderer keeps no state, so one instance serves every connector
     * and pulley.
     */
    public HoseConnectorRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    protected void renderSafe(@NotNull RopeStrandHolderBlockEntity be, float pt, @NotNull PoseStack ms, @NotNull MultiBufferSource buffers, int light, int overlay) {
        // Light and overlay are not passed on. Only the partial tick and the buffers reach the
        // strand renderer.
        HoseStrandRenderer.render(be, be.getBehavior(), pt, ms, buffers);
    }
}
