/*
 * Draws the rod of an assembled cylinder from its two controller blocks, each handing RodRenderer
 * one end in the barrel sublevel and the other in the sublevel that end is attached to.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class CylinderRenderer extends SafeBlockEntityRenderer<CylinderBlockEntity> {
	
	public CylinderRenderer(BlockEntityRendererProvider.Context context) {
	}
	
	@Override
	public boolean isInvalid(CylinderBlockEntity be) {
		return !be.hasLevel();
	}
	
	@Override
	protected void renderSafe(CylinderBlockEntity be, float pt, PoseStack ms, MultiBufferSource buffers, int light, int overlay) {
		if (!be.isAssembled())
			return;
		
		BlockPos self = be.getBlockPos();
		
		// Member blocks match no case and draw nothing.
		switch (be.getRole()) {
			case EXTEND_CONTROLLER -> {
				CylinderAssembly assembly = be.assembly();
				if (assembly == null) return;
				// Runs from this block in the barrel sublevel to anchor A in wall A's sublevel.
				RodRenderer.render(be, self, assembly.barrelSLID(), assembly.anchorAPos(), assembly.wallASLID(), pt, ms, buffers, light);
			}
			case RETRACT_CONTROLLER -> {
				CylinderBlockEntity primary = be.getPrimaryController();
				// A retract controller reads the primary controller's assembly and draws only once
				// anchor B and a load sublevel exist.
				if (primary == null || primary.assembly == null) return;
				CylinderAssembly assembly = primary.assembly;
				if (assembly.anchorBPos() == null || assembly.loadSLID() == null) return;
				RodRenderer.render(be, self, assembly.barrelSLID(), assembly.anchorBPos(), assembly.loadSLID(), pt, ms, buffers, light);
			}
		}
	}
	
	@Override
	public boolean shouldRenderOffScreen(@NotNull CylinderBlockEntity be) {
		return super.shouldRenderOffScreen(be);
	}
	
	@Override
	public boolean shouldRender(@NotNull CylinderBlockEntity be, @NotNull Vec3 cam) {
		// True for every camera position, so no distance check applies here.
		return true;
	}
	
	@Override
	public @NotNull AABB getRenderBoundingBox(@NotNull CylinderBlockEntity be) {
		if (be.isAssembled() && be.getRole() != CylinderRole.MEMBER) {
			// Example: a stroke of 3 gives s=5 and a cube 10 blocks wide centered on the block.
			double s = be.getStrokeLengthMeters() + 2.0;
			return AABB.ofSize(be.getBlockPos().getCenter(), s * 2, s * 2, s * 2);
		}
		return super.getRenderBoundingBox(be);
	}
}
