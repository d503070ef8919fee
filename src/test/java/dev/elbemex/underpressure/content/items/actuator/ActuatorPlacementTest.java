/*
 * Tests for placing actuators with the cylinder item. The first use on a block face records point
 * A in the shared ACTUATOR_ITEM_INTERACTION. The second use checks point B against it and, if
 * accepted, puts an anchor on each face with a row of cylinders between them, all for one item.
 * Each test starts from a fresh Host with two stone blocks six apart on x and the interaction
 * reset, because its linkPos persists between clicks. Refusals are read from the last segment of
 * the chat message keys, and the server's own rules are tested by sending PlaceActuatorPacket
 * directly.
 */
package dev.elbemex.underpressure.content.items.actuator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlock;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear.CylinderBlock;
import dev.elbemex.underpressure.network.packets.PlaceActuatorPacket;
import dev.elbemex.underpressure.registry.UPBlocks;
import dev.elbemex.underpressure.registry.UPInteractions;
import dev.elbemex.underpressure.registry.UPItems;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.util.SimColors;

import foundry.veil.api.network.VeilPacketManager;

import java.util.List;
import java.util.Map;

import net.createmod.catnip.outliner.Outliner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.AttachFace;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class ActuatorPlacementTest {
    /**
     * A plain collidable block with default properties, used both as support faces and as
     * obstacles in the gap.
     */
    static final Block STONE = new Block(BlockBehaviour.Properties.of());
    /**
     * A and B are six apart on x. The anchors go on their facing sides at x=1 and x=5, which
     * leaves x=2..4 for three cylinders.
     */
    static final BlockPos A = new BlockPos(0, 64, 0), B = new BlockPos(6, 64, 0);
    static final BlockPos ANCHOR_A = new BlockPos(1, 64, 0), ANCHOR_B = new BlockPos(5, 64, 0);

    Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        // The interaction is static and keeps linkPos between calls, so it must be cleared or one
        // test's point A leaks into the next.
        UPInteractions.ACTUATOR_ITEM_INTERACTION.reset(false, null);
        solid(A);
        solid(B);
        // Holding two items makes a successful placement show up as the count dropping to one.
        host.hold(new ItemStack(UPItems.ACTUATOR_CYLINDER.get(), 2));
    }

    void solid(BlockPos pos) {
        host.level.setBlockAndUpdate(pos, STONE.defaultBlockState());
    }

    List<String> messages() {
        // Only the text after the last dot of each message key is kept, so a key ending in
        // .point_a_set becomes point_a_set.
        return host.player.getClientMessages().stream().map(Component::getString)
                .map(s -> s.substring(s.lastIndexOf('.') + 1)).toList();
    }

    @Test
    void twoClicksPlaceAnchorsAndCylindersForOneItem() {
        host.useItemOn(A, Direction.EAST);
        assertEquals(List.of("point_a_set"), messages());
        host.useItemOn(B, Direction.WEST);

        // The sent click is consumed: no second point A, no message after the placement.
        assertEquals(List.of("point_a_set"), messages());
        assertNull(UPInteractions.ACTUATOR_ITEM_INTERACTION.linkPos);
        assertTrue(host.level.getBlockState(ANCHOR_A).is(UPBlocks.ANCHOR.get()));
        assertTrue(host.level.getBlockState(ANCHOR_B).is(UPBlocks.ANCHOR.get()));
        // The three cylinders between the anchors all face east, from A toward B.
        for (int x = 2; x <= 4; x++) {
            var state = host.level.getBlockState(new BlockPos(x, 64, 0));
            assertTrue(state.is(UPBlocks.CYLINDER.get()));
            assertEquals(Direction.EAST, state.getValue(CylinderBlock.FACING));
        }
        assertEquals(1, host.player.getMainHandItem().getCount());
    }

    @Test
    void verticalAnchorsRestOnTheFloorAndHangFromTheCeiling() {
        BlockPos low = new BlockPos(0, 60, 5), high = new BlockPos(0, 66, 5);
        solid(low);
        solid(high);
        // A use on a top face rests the anchor above on the floor, and a use on a bottom face
        // hangs it below from the ceiling.
        host.useItemOn(low, Direction.UP);
        host.useItemOn(high, Direction.DOWN);
        assertEquals(AttachFace.FLOOR, host.level.getBlockState(low.above()).getValue(AnchorBlock.FACE));
        assertEquals(AttachFace.CEILING, host.level.getBlockState(high.relative(Direction.DOWN)).getValue(AnchorBlock.FACE));
    }

    @Test
    void anchorASlotTakenOnItsSubLevelRefusesThePlacement() {
        solid(ANCHOR_A);
        // A and the stone in the anchor-A slot are assembled into a sub-level, so that stone now
        // blocks the slot beside A's plot position.
        SubLevel ship = SubLevelAssemblyHelper.assembleBlocks(host.level, A, List.of(A, ANCHOR_A), null);
        BlockPos plotA = ship.getPlot().getCenterBlock();
        host.useItemOn(plotA, Direction.EAST);
        host.useItemOn(B, Direction.WEST);
        // The stone still fills the slot in the plot, no cylinder appeared in the world, and both
        // items remain.
        assertTrue(host.level.getBlockState(plotA.relative(Direction.EAST)).is(STONE));
        assertTrue(host.level.getBlockState(ANCHOR_A.relative(Direction.EAST)).isAir());
        assertEquals(2, host.player.getMainHandItem().getCount());
    }

    @Test
    void previewShowsTheCylinderAndClearsItWhenTheLookIsInvalid() {
        host.useItemOn(A, Direction.EAST);
        host.lookAt(B, Direction.WEST);
        host.tick(1);
        Map<Object, Outliner.OutlineParams> shown = Outliner.getInstance().getOutlines();
        // Lime on pane B marks a valid second point. Each outline has its own key, with cylinder
        // indices 0 to 2 for the three cylinders.
        assertEquals(SimColors.SUCCESS_LIME, shown.get("actuator_pane_b").color);
        assertTrue(shown.keySet().containsAll(List.of("actuator_anchor_a", "actuator_anchor_b", "actuator_cyl_0", "actuator_cyl_2")));

        // Looking at the top of B puts anchor B off the axis: pane B turns red, the cylinder preview goes.
        host.lookAt(B, Direction.UP);
        host.tick(1);
        assertEquals(SimColors.NUH_UH_RED, shown.get("actuator_pane_b").color);
        assertTrue(shown.keySet().stream().noneMatch(k -> k.toString().startsWith("actuator_cyl_") || k.toString().startsWith("actuator_anchor")));
    }

    @Test
    void firstClickNeedsAFreeGapAndASupportingFace() {
        // A block above A fills the anchor's gap, and the no-collision block offers no supporting
        // face, so both first clicks are refused and no point A is kept.
        solid(A.above());
        host.useItemOn(A, Direction.UP);
        BlockPos plant = A.above(2);
        host.level.setBlockAndUpdate(plant, new Block(BlockBehaviour.Properties.of().noCollission()).defaultBlockState());
        host.useItemOn(plant, Direction.EAST);
        assertEquals(List.of("gap_blocked", "not_enough_support"), messages());
        assertNull(UPInteractions.ACTUATOR_ITEM_INTERACTION.linkPos);
    }

    @Test
    void secondClickIsValidatedAndKeepsPointA() {
        host.useItemOn(A, Direction.EAST);
        BlockPos offAxis = new BlockPos(6, 64, 2), near = new BlockPos(4, 64, 0), far = new BlockPos(21, 64, 0);
        solid(offAxis);
        solid(near);
        solid(far);
        // After point A is set, each refused second click names its reason in order: A itself, B's
        // face pointing the same way as A's, B off the axis at z=2, a B so near that one cylinder
        // would fit, B at x=21, then B again with the near block sitting in the gap.
        host.useItemOn(A, Direction.UP);
        host.useItemOn(B, Direction.EAST);
        host.useItemOn(offAxis, Direction.WEST);
        host.useItemOn(near, Direction.WEST);
        host.useItemOn(far, Direction.WEST);
        host.useItemOn(B, Direction.WEST); // the block at x=4 sits in the gap
        assertEquals(List.of("point_a_set", "same_block", "same_face", "wrong_axis", "too_close", "too_far",
                "gap_blocked"), messages());
        // Point A survives every refusal, and no anchor was placed.
        assertEquals(A, UPInteractions.ACTUATOR_ITEM_INTERACTION.linkPos);
        assertTrue(host.level.getBlockState(ANCHOR_A).isAir());
    }

    @Test
    void anchorsSeventeenApartPlaceSixteenCylindersAndEighteenAreTooFar() {
        BlockPos start = new BlockPos(0, 64, 3), tooFar = new BlockPos(20, 64, 3), farthest = new BlockPos(19, 64, 3);
        solid(start);
        solid(tooFar);
        host.useItemOn(start, Direction.EAST);
        host.useItemOn(tooFar, Direction.WEST);
        assertEquals(List.of("point_a_set", "too_far"), messages());

        solid(farthest);
        // Point A outlives the too_far refusal, so one more click finishes the link. Anchors at
        // x=1 and x=18 are 17 apart and hold 16 cylinders at x=2..17, while B at x=20 would have
        // put them 18 apart.
        host.useItemOn(farthest, Direction.WEST);
        for (int x = 2; x <= 17; x++)
            assertTrue(host.level.getBlockState(new BlockPos(x, 64, 3)).is(UPBlocks.CYLINDER.get()));
        assertTrue(host.level.getBlockState(new BlockPos(18, 64, 3)).is(UPBlocks.ANCHOR.get()));
        assertEquals(1, host.player.getMainHandItem().getCount());
    }

    @Test
    void serverChecksHeldItemAndRulesAndSparesCreativeStacks() {
        // Neither the packet sent while holding a pressure gauge nor the one naming B's east face
        // places anything.
        host.hold(new ItemStack(UPItems.PRESSURE_GAUGE.get()));
        send(Direction.WEST);
        host.hold(new ItemStack(UPItems.ACTUATOR_CYLINDER.get(), 2));
        send(Direction.EAST); // same_face
        assertTrue(host.level.getBlockState(ANCHOR_A).isAir());

        // In creative mode (instabuild) a valid packet places the actuator but leaves the stack at
        // two.
        host.player.getAbilities().instabuild = true;
        send(Direction.WEST);
        assertTrue(host.level.getBlockState(ANCHOR_A).is(UPBlocks.ANCHOR.get()));
        assertEquals(2, host.player.getMainHandItem().getCount());
    }

    void send(Direction faceB) {
        // Every packet names A's east face and the main hand; only B's face varies between calls.
        VeilPacketManager.server().sendPacket(new PlaceActuatorPacket(A, Direction.EAST, B, faceB, InteractionHand.MAIN_HAND, null, null));
    }

    @Test
    void shiftUseCancelsPointA() {
        host.useItemOn(A, Direction.EAST);
        host.player.setShiftKeyDown(true);
        // Shift-use on the second click ends the pending link instead of placing anything.
        host.useItemOn(B, Direction.WEST);
        assertEquals(List.of("point_a_set", "connection_terminated"), messages());
        assertNull(UPInteractions.ACTUATOR_ITEM_INTERACTION.linkPos);
        assertTrue(host.level.getBlockState(ANCHOR_B).isAir());
    }
}
