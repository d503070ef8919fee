/*
 * Draws the valve's lever each frame, tilted by the block entity's interpolated client angle. It
 * takes the cached lever partial model turned to the horizontal facing, moves it to the pivot and
 * rotates it about the horizontal axis that runs along the facing. The lever therefore swings
 * sideways toward the two output faces, and a positive angle corresponds to EXTEND through
 * modeToAngle.
 */
package dev.elbemex.underpressure.content.blocks.common.valve.directional;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import dev.elbemex.underpressure.registry.UPModels;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class DirectionalValveRenderer extends SafeBlockEntityRenderer<DirectionalValveBlockEntity> {
	public DirectionalValveRenderer(BlockEntityRendererProvider.Context ctx) {}

	@Override
	protected void renderSafe(DirectionalValveBlockEntity be, float partialTicks, PoseStack ms,
							  MultiBufferSource buffer, int light, int overlay) {
		// The lever is drawn in the cutout mipped layer.
		VertexConsumer vb = buffer.getBuffer(RenderType.cutoutMipped());
		BlockState state = be.getBlockState();
		Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);

		final float angleDeg = be.getClientAngle(partialTicks);
		// The pivot height in block units, about 14.6 sixteenths.
		final float pivotY = 0.9145375f;

		SuperByteBuffer lever = CachedBuffers.partialFacing(UPModels.LEVER, state, facing);
		// Together with the following steps, this rotates the model about its point (0.5, 0, 0.5)
		// and then raises the whole lever by pivotY, because translateBack undoes only the
		// horizontal shift.
		lever.translate(0f, pivotY, 0f);
		lever.translate(0.5f, 0f, 0.5f);
		applyTilt(lever, facing, angleDeg);
		lever.translateBack(0.5f, 0f, 0.5f);

		lever.light(light).overlay(overlay).renderInto(ms, vb);
	}

	/**
	 * Tilts the lever about a single horizontal axis chosen by the valve's facing:
	 * the Z axis for north/south, the X axis for east/west, with the sign depending on the facing.
	 */
	private static void applyTilt(SuperByteBuffer lever, Direction facing, float signedDeg) {
		// Converts degrees to radians for rotate.
		float angleRad = (float) Math.toRadians(signedDeg);

		// Only horizontal facings are possible, so these four cases cover every state. The sign
		// flips between opposite facings so that the same signed angle tilts the lever toward the
		// same side relative to the valve.
		switch (facing) {
			case NORTH -> {
				// R = S
				lever.rotate(Direction.SOUTH.getAxis(), angleRad);
			}
			case SOUTH -> {
				// R = -S
				lever.rotate(Direction.SOUTH.getAxis(), -angleRad);
			}
			case EAST -> {
				// R = -E
				lever.rotate(Direction.EAST.getAxis(), -angleRad);
			}
			case WEST -> {
				// R = E
				lever.rotate(Direction.EAST.getAxis(), angleRad);
			}
		}
	}
}
