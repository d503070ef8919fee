package dev.elbemex.underpressure.content.blocks.common.actuator.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderAssembly;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear.CylinderBlockEntity;
import dev.elbemex.underpressure.registry.UPItems;
import dev.elbemex.underpressure.registry.UPModels;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.MultiBufferSource.Drawn;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Loader;

class ActuatorRenderTest {
    /**
     * Any distinct value works here; the rod must carry the light handed to render unchanged.
     */
    private static final int LIGHT = 0xF000F0;

    @Test
    void rodAndPinAreDrawnBetweenTheProjectedAnchors() {
        Host host = Host.start();
        // Walls at x 0 and x 6 put anchor A at x 1, the barrel at x 2..4 and anchor B at x 5.
        CylinderBlockEntity extend = assemble(host, new BlockPos(0, 64, 0), Direction.EAST, new BlockPos(6, 64, 0), Direction.WEST);
        // Anchor A stays in the world at x 1; the barrel (x 2..4) and the load (anchor B at x 5) are sub-levels.
        AnchorBlockEntity anchorA = (AnchorBlockEntity) host.clientLevel.getBlockEntity(new BlockPos(1, 64, 0));
        BlockPos extendPlot = extend.getBlockPos();
        CylinderAssembly assembly = extend.assembly();
        SubLevelContainer clientSubLevels = SubLevelContainer.getContainer(host.clientLevel);
        // The load moves 2 east and 1 up; the retract rod and the pin must follow its projected anchor.
        clientSubLevels.getSubLevel(assembly.loadSLID()).logicalPose().position().add(2, 1, 0);

        // Extend rod: from the controller (world x 2) to anchor A (world x 1), in the controller's block space.
        Drawn rod = render(extend, RenderType.solid()).getFirst();
        assertEquals(UPModels.CYLINDER_ROD, rod.partial());
        assertEquals(LIGHT, rod.light());
        // The rod model's unit Y axis is mapped onto the span: y 0 lands on the controller's
        // centre and y 1 on anchor A's centre, one block west.
        assertNear(new Vector3f(0.5f, 0.5f, 0.5f), rod.pose().transformPosition(new Vector3f(0, 0, 0)));
        assertNear(new Vector3f(-0.5f, 0.5f, 0.5f), rod.pose().transformPosition(new Vector3f(0, 1, 0)));

        // Retract rod: from the retract controller (world x 4) to anchor B, now at world (7.5, 65.5, 0.5).
        BlockEntity retract = host.clientLevel.getBlockEntity(assembly.retractControllerPlot());
        Drawn retractRod = render(retract, RenderType.solid()).getFirst();
        assertNear(new Vector3f(0.5f, 0.5f, 0.5f), retractRod.pose().transformPosition(new Vector3f(0, 0, 0)));
        // Anchor B's centre (7.5, 65.5, 0.5) minus the retract controller's block origin (4, 64,
        // 0) gives (3.5, 1.5, 0.5).
        assertNear(new Vector3f(3.5f, 1.5f, 0.5f), retractRod.pose().transformPosition(new Vector3f(0, 1, 0)));
        // Its render box, read from the primary's assembly, spans the stroke of 3: 2 * (3 + 2) blocks around it.
        AABB box = renderer(retract).getRenderBoundingBox(retract);
        // Width 10 = 2 * (stroke 3 + 2), centred on the retract controller itself.
        assertEquals(10, box.maxX - box.minX, 1e-9);
        assertEquals(retract.getBlockPos().getCenter(), box.getCenter());
        // Members draw nothing.
        assertTrue(render(host.clientLevel.getBlockEntity(extendPlot.relative(Direction.EAST)), RenderType.solid()).isEmpty());

        // Anchor A's pin turns about the block centre from its facing (east) towards anchor B.
        Drawn pin = render(anchorA, RenderType.cutoutMipped()).getFirst();
        assertEquals(UPModels.CLEVIS_PIN, pin.partial());
        // The block centre maps to itself, so the pin only turns about it and never shifts.
        assertNear(new Vector3f(0.5f, 0.5f, 0.5f), pin.pose().transformPosition(new Vector3f(0.5f, 0.5f, 0.5f)));
        // Model forward (-Z) must point from anchor A's centre (1.5, 64.5, 0.5) to anchor B's at
        // (7.5, 65.5, 0.5), a direction of (6, 1, 0).
        assertNear(new Vector3f(6, 1, 0).normalize(), pin.pose().transformDirection(new Vector3f(0, 0, -1)));
    }

    @Test
    void verticalPinsTurnFromTheirOwnReferenceAndLostLoadsDrawNoRod() {
        Host host = Host.start();
        CylinderBlockEntity extend = assemble(host, new BlockPos(20, 60, 0), Direction.UP, new BlockPos(20, 66, 0), Direction.DOWN);
        AnchorBlockEntity anchorA = (AnchorBlockEntity) host.clientLevel.getBlockEntity(new BlockPos(20, 61, 0));
        SubLevelContainer clientSubLevels = SubLevelContainer.getContainer(host.clientLevel);
        SubLevel load = clientSubLevels.getSubLevel(extend.assembly().loadSLID());
        load.logicalPose().position().add(0, 0, -1);
        // Facing up, the pitch axis comes from -Z: the pin still leans towards anchor B (one block north).
        Drawn pin = render(anchorA, RenderType.cutoutMipped()).getFirst();
        // Anchor A's centre is at y 61.5 and anchor B's at y 65.5, moved one block to -Z, which
        // gives a direction of (0, 4, -1).
        assertNear(new Vector3f(0, 4, -1).normalize(), pin.pose().transformDirection(new Vector3f(0, 0, -1)));

        // With the load gone, the retract rod has no end to reach and the pin falls back to its facing.
        clientSubLevels.remove(load);
        assertTrue(render(host.clientLevel.getBlockEntity(extend.assembly().retractControllerPlot()), RenderType.solid()).isEmpty());
        pin = render(anchorA, RenderType.cutoutMipped()).getFirst();
        // With no target, model forward maps straight onto the up facing.
        assertNear(new Vector3f(0, 1, 0), pin.pose().transformDirection(new Vector3f(0, 0, -1)));
    }

    /** Places an actuator between two walls with the item's two clicks and returns the client's extend controller. */
    private static CylinderBlockEntity assemble(Host host, BlockPos wallA, Direction faceA, BlockPos wallB, Direction faceB) {
        Block wall = new Block(BlockBehaviour.Properties.of());
        host.level.setBlockAndUpdate(wallA, wall.defaultBlockState());
        host.level.setBlockAndUpdate(wallB, wall.defaultBlockState());
        host.hold(new ItemStack(UPItems.ACTUATOR_CYLINDER.get()));
        host.useItemOn(wallA, faceA);
        host.useItemOn(wallB, faceB);
        host.release();
        // The anchor and barrel are read from the client level below, so the placement must have
        // reached it first.
        host.tick(3);
        AnchorBlockEntity anchorA = (AnchorBlockEntity) host.clientLevel.getBlockEntity(wallA.relative(faceA));
        SubLevel barrel = SubLevelContainer.getContainer(host.clientLevel).getSubLevel(anchorA.getCylinderSubLevelID());
        // The extend controller sits at the centre block of the barrel's plot.
        return (CylinderBlockEntity) host.clientLevel.getBlockEntity(barrel.getPlot().getCenterBlock());
    }

    /** The renderer the mod registered for the block entity's type. */
    @SuppressWarnings("unchecked")
    private static BlockEntityRenderer<BlockEntity> renderer(BlockEntity be) {
        // Providers are keyed by block entity type; the cast widens them so any block entity can
        // be passed in.
        var provider = (BlockEntityRendererProvider<BlockEntity>) Loader.blockEntityRenderers().get(be.getType());
        return provider.create(new BlockEntityRendererProvider.Context());
    }

    private static List<Drawn> render(BlockEntity be, RenderType layer) {
        // A fresh buffer source per call, so drawn() holds only this call's draws.
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        renderer(be).render(be, 0, new PoseStack(), buffers, LIGHT, 0);
        // Every draw of one render call must land on the one expected layer.
        buffers.drawn().forEach(d -> assertEquals(layer, d.renderType()));
        return buffers.drawn();
    }

    private static void assertNear(Vector3f expected, Vector3f actual) {
        // Allows float rounding from composing the pose.
        assertTrue(expected.distance(actual) < 1e-4, () -> "expected " + expected + " but was " + actual);
    }
}
