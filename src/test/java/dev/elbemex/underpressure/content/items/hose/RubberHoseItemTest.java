/*
 * Tests for the rubber hose item. Two uses on pipe faces put a hose connector on each face, link
 * the two as partners and use one hose. The first-clicked end is saved as controller and owns the
 * rope. The cases cover an end inside a sub-level, whose saved partner carries the sub-level id,
 * and a Create hose pulley end, which is swapped for the mod's pulley. They also cover refused
 * pairs, each checked once through the client message and again by sending PlaceHosePacket
 * straight to the server.
 */
package dev.elbemex.underpressure.content.items.hose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;

import dev.elbemex.underpressure.content.blocks.common.hose.connector.HoseConnectorBlock;
import dev.elbemex.underpressure.content.blocks.common.hose.connector.HoseConnectorBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.hose.pulley.HosePulleyBlockEntity;
import dev.elbemex.underpressure.data.records.PlotPos;
import dev.elbemex.underpressure.network.packets.PlaceHosePacket;
import dev.elbemex.underpressure.registry.UPBlocks;
import dev.elbemex.underpressure.registry.UPDataComponents;
import dev.elbemex.underpressure.registry.UPItems;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.SubLevel;

import foundry.veil.api.network.VeilPacketManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.Host;

class RubberHoseItemTest {

    @Test
    void twoFacesGetLinkedConnectorsAStrandAndTakeOneHose() {
        Host host = Host.start();
        BlockPos a = new BlockPos(1, 0, 0), b = new BlockPos(1, 0, 12);
        host.level.setBlockAndUpdate(a, AllBlocks.FLUID_PIPE.defaultBlockState());
        host.level.setBlockAndUpdate(b, AllBlocks.FLUID_PIPE.defaultBlockState());
        // The second end sits in a sub-level, so its connector lies in the plot.
        SubLevel sub = SubLevelAssemblyHelper.assembleBlocks(host.level, b, List.of(b),
                new BoundingBox3i(1, 0, 12, 2, 0, 12));
        BlockPos bPlot = sub.getPlot().getCenterBlock();

        host.hold(new ItemStack(UPItems.RUBBER_HOSE.get(), 2));
        // The connectors go on the clicked faces: one above a, the other east of b's plot
        // position.
        host.useItemOn(a, Direction.UP);
        host.useItemOn(bPlot, Direction.EAST);

        BlockPos attachA = a.above(), attachB = bPlot.relative(Direction.EAST);
        HoseConnectorBlockEntity connA = assertInstanceOf(HoseConnectorBlockEntity.class, host.level.getBlockEntity(attachA));
        HoseConnectorBlockEntity connB = assertInstanceOf(HoseConnectorBlockEntity.class, host.level.getBlockEntity(attachB));
        assertEquals(Direction.UP, connA.getBlockState().getValue(HoseConnectorBlock.FACING));
        assertEquals(Direction.EAST, connB.getBlockState().getValue(HoseConnectorBlock.FACING));
        assertEquals(attachB, connA.getPartnerPos());
        assertEquals(attachA, connB.getPartnerPos());
        CompoundTag tagA = connA.saveWithoutMetadata(host.level.registryAccess());
        CompoundTag tagB = connB.saveWithoutMetadata(host.level.registryAccess());
        // Only A, the first end clicked, is the controller. Its saved partner carries the id of
        // B's sub-level, while B's partner A lies in the world and has no id.
        assertTrue(tagA.getBoolean("Controller") && !tagB.getBoolean("Controller"));
        assertEquals(sub.getUniqueId(), PlotPos.read(tagA.getCompound("Partner")).slID());
        assertNull(PlotPos.read(tagB.getCompound("Partner")).slID());
        // The rope belongs only to the controller end.
        assertTrue(connA.getBehavior().ownsRope() && !connB.getBehavior().ownsRope());
        assertEquals(1, host.player.getMainHandItem().getCount());
        assertFalse(host.player.getMainHandItem().has(UPDataComponents.HOSE_LINK.get())); // the next click starts afresh
    }

    @Test
    void aCreateHosePulleyEndIsSwappedForOursAndHoldsTheHoseItself() {
        Host host = Host.start();
        BlockPos pipe = new BlockPos(1, 0, 0), pulley = new BlockPos(0, 0, 3);
        host.level.setBlockAndUpdate(pipe, AllBlocks.FLUID_PIPE.defaultBlockState());
        host.level.setBlockAndUpdate(pulley, AllBlocks.HOSE_PULLEY.defaultBlockState()
                .setValue(HorizontalKineticBlock.HORIZONTAL_FACING, Direction.WEST));

        host.hold(new ItemStack(UPItems.RUBBER_HOSE.get()));
        // The pulley is clicked first. It is replaced in place by the mod's pulley with its facing
        // kept, and no connector is placed above it.
        host.useItemOn(pulley, Direction.UP);
        host.useItemOn(pipe, Direction.UP);

        assertTrue(host.level.getBlockState(pulley).is(UPBlocks.HOSE_PULLEY.get()));
        assertEquals(Direction.WEST, host.level.getBlockState(pulley).getValue(HorizontalKineticBlock.HORIZONTAL_FACING));
        assertTrue(host.level.getBlockState(pulley.above()).isAir());
        HosePulleyBlockEntity ours = assertInstanceOf(HosePulleyBlockEntity.class, host.level.getBlockEntity(pulley));
        HoseConnectorBlockEntity conn = assertInstanceOf(HoseConnectorBlockEntity.class, host.level.getBlockEntity(pipe.above()));
        assertEquals(pipe.above(), ours.getPartnerPos());
        assertEquals(pulley, conn.getPartnerPos());
        // The pulley end owns the rope, and the single hose is used up.
        assertTrue(ours.getBehavior().ownsRope());
        assertTrue(host.player.getMainHandItem().isEmpty());
    }

    @Test
    void refusedEndsAreNamedOnTheClientAndIgnoredByTheServer() {
        Host host = Host.start();
        BlockPos a = new BlockPos(1, 0, 0);
        // These pipes set up the refusal cases: (1,2,0) sits two above a, and (1,1,3) stacks on
        // (1,0,3).
        for (BlockPos p : List.of(a, new BlockPos(1, 2, 0), new BlockPos(1, 0, 3), new BlockPos(1, 1, 3), new BlockPos(1, 0, 17)))
            host.level.setBlockAndUpdate(p, AllBlocks.FLUID_PIPE.defaultBlockState());
        assertRefused(host, a, new BlockPos(3, 0, 0), Direction.UP, "invalid_endpoint"); // nothing there
        assertRefused(host, a, new BlockPos(1, 0, 3), Direction.UP, "blocked");          // a pipe above it
        assertRefused(host, a, new BlockPos(1, 2, 0), Direction.DOWN, "same_spot");      // both attach at (1,1,0)
        assertRefused(host, a, new BlockPos(1, 0, 17), Direction.UP, "too_far");         // 17 blocks apart
    }

    private static void assertRefused(Host host, BlockPos a, BlockPos b, Direction faceB, String reason) {
        // A fresh stack of two per case lets the count check catch any placement.
        host.hold(new ItemStack(UPItems.RUBBER_HOSE.get(), 2));
        host.useItemOn(a, Direction.UP);
        host.useItemOn(b, faceB);
        List<Component> messages = host.player.getClientMessages();
        // Only the last message is compared, because earlier cases leave theirs in the list.
        assertEquals("tooltip.createunderpressure.rubber_hose." + reason, messages.getLast().getString());
        // A client that skips the checks gets nowhere either.
        VeilPacketManager.server().sendPacket(new PlaceHosePacket(a, Direction.UP, b, faceB, InteractionHand.MAIN_HAND, false, false));
        // No connector above a and both hoses still held mean the server refused the packet on its
        // own checks.
        assertTrue(host.level.getBlockState(a.above()).isAir(), reason);
        assertEquals(2, host.player.getMainHandItem().getCount(), reason);
    }
}
