/*
 * Draws a rod model between two anchor blocks. Each anchor is projected out of its sublevel into
 * world space and then into this block entity's render space, and any missing or non-finite result
 * skips the frame. The model is then aimed from start to end and stretched to the distance between
 * them.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderAssembly;
import dev.elbemex.underpressure.registry.UPModels;

import java.util.UUID;

import javax.annotation.Nullable;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class RodRenderer {
	private RodRenderer() {}
	
	/**
	 * The rod model points along +Y; it is rotated onto the start-to-end direction and scaled on Y
	 * by the length.
	 */
	private static final Vector3f MODEL_AXIS = new Vector3f(0, 1, 0);
	
	public static void render(SmartBlockEntity be, BlockPos anchorA, @Nullable UUID slA,
							  BlockPos anchorB, @Nullable UUID slB, float pt,
							  PoseStack ms, MultiBufferSource buffers, int light) {
		Level level = be.getLevel();
		if (level == null) return;
		
		Vec3 worldA = CylinderAssembly.projectToWorld(level, slA, anchorA, pt);
		Vec3 worldB = CylinderAssembly.projectToWorld(level, slB, anchorB, pt);
		if (worldA == null || worldB == null)
			return;
		Vec3 renderStart = CylinderAssembly.toRenderSpace(be, worldA, pt);
		Vec3 renderEnd = CylinderAssembly.toRenderSpace(be, worldB, pt);
		
		// Only the x coordinate is tested for NaN or infinity.
		if (isInvalid(renderStart) || isInvalid(renderEnd))
			return;
		
		Vec3 diff = renderEnd.subtract(renderStart);
		double length = diff.length();
		// Ends closer than 0.01 draw nothing, which also keeps normalize off a near-zero vector.
		if (length < 0.01)
			return;
		
		Vec3 axis = diff.normalize();
		
		CachedBuffers.partial(UPModels.CYLINDER_ROD, be.getBlockState())
				.translate(renderStart)
				.rotateTo(MODEL_AXIS, axis.toVector3f())
				.scale(1, (float) length, 1)
				.light(light)
				.renderInto(ms, buffers.getBuffer(RenderType.solid()));
	}
	
	private static boolean isInvalid(Vec3 pos) {
		return Double.isNaN(pos.x()) || Double.isInfinite(pos.x());
	}
}
