/*
 * Checks the hose connector's block entity renderer after a rubber hose is laid between connectors
 * on top of two pipes six blocks apart along Z. Only the end that owns the strand draws it:
 * rendering the partner end leaves the buffer empty, while the owner emits hose segment models
 * with knot models at the joints between them. Positions are read by pushing model-space points
 * through each drawn pose, which is relative to the owner block.
 */
package dev.elbemex.underpressure.content.blocks.common.hose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllBlocks;

import dev.elbemex.underpressure.registry.UPBlockEntities;
import dev.elbemex.underpressure.registry.UPItems;
import dev.elbemex.underpressure.registry.UPModels;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Loader;

class HoseStrandRendererTest {

    @Test
    @SuppressWarnings("unchecked")
    void theOwningEndDrawsSegmentsJoinedByKnotsUpToTheOtherEnd() {
        Host host = Host.start();
        // The pipes differ only in z, by 6, so the connectors above them are six blocks apart and
        // the strand runs straight along +Z.
        BlockPos a = new BlockPos(1, 0, 0), b = new BlockPos(1, 0, 6);
        host.level.setBlockAndUpdate(a, AllBlocks.FLUID_PIPE.defaultBlockState());
        host.level.setBlockAndUpdate(b, AllBlocks.FLUID_PIPE.defaultBlockState());
        host.hold(new ItemStack(UPItems.RUBBER_HOSE.get()));
        host.useItemOn(a, Direction.UP);
        host.useItemOn(b, Direction.UP);

        // The renderer is taken from the registered providers by the connector's block entity type
        // and built with an empty context.
        BlockEntityRenderer<BlockEntity> renderer = (BlockEntityRenderer<BlockEntity>) Loader.blockEntityRenderers()
                .get(UPBlockEntities.HOSE_CONNECTOR.get()).create(new BlockEntityRendererProvider.Context());
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // The partner end is rendered first into the same buffer, so anything it drew would land
        // in the counts below; the empty check rules that out.
        renderer.render(host.clientLevel.getBlockEntity(b.above()), 0, new PoseStack(), buffers, 0, 0);
        assertTrue(buffers.drawn().isEmpty(), "the partner end drew the strand too");
        renderer.render(host.clientLevel.getBlockEntity(a.above()), 0, new PoseStack(), buffers, 0, 0);

        // Six blocks of hose from the owner's centre: six segments, a knot at each of the five inner joints.
        List<MultiBufferSource.Drawn> segments = buffers.drawn().stream().filter(d -> d.partial() == UPModels.HOSE_SEGMENT).toList();
        List<MultiBufferSource.Drawn> knots = buffers.drawn().stream().filter(d -> d.partial() == UPModels.HOSE_KNOT).toList();
        // Joints fall one block apart over six blocks, giving seven counting both ends; six
        // segments link them and knots sit only on the five interior ones.
        assertEquals(6, segments.size());
        assertEquals(5, knots.size());
        // Each segment runs from its joint to the next (interior joints sag a little), the first starting a bit out.
        assertClose(new Vector3f(0.5f, 0.5f, 0.5f + (float) HoseStrandRenderer.START_OFFSET), at(segments.getFirst(), 0));
        for (int i = 0; i < 5; i++) {
            // Joint i lies at z = 1.5 + i, the centres of the blocks one to five away, shifted by
            // SAG_OFFSET in y; segment i + 1 starts there and knot i is centred there.
            Vector3f joint = new Vector3f(0.5f, 0.5f + (float) HoseStrandRenderer.SAG_OFFSET, 1.5f + i);
            assertClose(joint, at(segments.get(i + 1), 0));
            assertClose(joint, knots.get(i).pose().transformPosition(new Vector3f(0.5f, 0.5f, 0.5f)));
        }
        // The last segment ends at the partner connector's centre, z = 6.5, with no y shift.
        assertClose(new Vector3f(0.5f, 0.5f, 6.5f), at(segments.getLast(), 1));
    }

    // Where the segment model's axis is at height y (0 = start, 1 = end), relative to the owner block.
    private static Vector3f at(MultiBufferSource.Drawn segment, float y) {
        return segment.pose().transformPosition(new Vector3f(0.5f, y, 0.5f));
    }

    private static void assertClose(Vector3f expected, Vector3f actual) {
        assertTrue(expected.distance(actual) < 0.03f, "expected " + expected + " but was " + actual);
    }
}
