/*
 * Draws a cylinder's rod beam on the client through RodRenderer, but only for assembled
 * controllers. The extend controller draws from its assembly's barrel to anchor A on wall A. The
 * retract controller draws from the barrel to anchor B on the load, using its primary controller's
 * assembly. Every other role draws nothing, and the render bounds are widened to the stroke so the
 * beam stays visible.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.AbstractCylinderBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.CylinderRole;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderAssembly;
import dev.elbemex.underpressure.content.blocks.common.actuator.render.RodRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

// Renders the cylinder's rod beam via RodRenderer.
public class CylinderRenderer extends SafeBlockEntityRenderer<AbstractCylinderBlockEntity> {

    public CylinderRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public boolean isInvalid(AbstractCylinderBlockEntity be) {
        // Only requires a level; assembly state is checked in renderSafe.
        return !be.hasLevel();
    }

    @Override
    protected void renderSafe(AbstractCylinderBlockEntity be, float pt,
                              PoseStack ms, MultiBufferSource buffers,
                              int light, int overlay) {
        // Unassembled blocks draw nothing, whatever their role.
        if (!be.isAssembled()) return;

        BlockPos self = be.getBlockPos();

        switch (be.role()) {
            case EXTEND_CONTROLLER -> {
                CylinderAssembly assembly = be.assembly();
                // Breaking out of the switch skips drawing without throwing.
                if (assembly == null) break;
                RodRenderer.render(be, self,
                        assembly.barrelSLID(), assembly.anchorAPos(), assembly.wallASLID(),
                        pt, ms, buffers, light);
            }
            case RETRACT_CONTROLLER -> {
                // The load-side beam uses the primary controller's assembly.
                AbstractCylinderBlockEntity primary = be.getPrimaryController();
                if (primary == null || primary.assembly() == null) break;
                CylinderAssembly assembly = primary.assembly();
                // The load side can lack an anchor or a load sub-level, and in that case no beam
                // is drawn.
                if (assembly.anchorBPos() == null || assembly.loadSLID() == null) break;
                RodRenderer.render(be, self,
                        assembly.barrelSLID(), assembly.anchorBPos(), assembly.loadSLID(),
                        pt, ms, buffers, light);
            }
            default -> {}
        }
    }


    // The rod reaches beyond the block, so rendering is always forced on.

    @Override
    public boolean shouldRenderOffScreen(@NotNull AbstractCylinderBlockEntity be) {
        return super.shouldRenderOffScreen(be);
    }

    @Override
    public boolean shouldRender(@NotNull AbstractCylinderBlockEntity be, @NotNull Vec3 cam) {
        // Always true, so the distance check never skips the beam.
        return true;
    }

    @Override
    @NotNull
    @SuppressWarnings("removal")
    public AABB getRenderBoundingBox(@NotNull AbstractCylinderBlockEntity be) {
        // Non-member assembled blocks get a box spanning the full stroke so frustum culling never clips the beam.
        if (be.isAssembled() && be.role() != CylinderRole.MEMBER) {
            // The box is a cube with side 2 × (stroke + 2), centred on the block. For example, a
            // 5-block stroke gives s = 7 and a 14-block cube reaching 7 blocks each way.
            double s = be.getPrimaryController().assembly().strokeLengthBlocks() + 2;
            return AABB.ofSize(be.getBlockPos().getCenter(), s * 2, s * 2, s * 2);
        }
        return super.getRenderBoundingBox(be);
    }

}
