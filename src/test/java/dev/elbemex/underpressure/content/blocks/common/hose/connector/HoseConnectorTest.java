/*
 * Exercises the hose connector after a rubber hose is laid between connectors on top of two Create
 * fluid pipes at A and B. The tests cover fluid fed into one end reaching the blocks behind the
 * other, the stronger of two pumps setting the hose's direction and pressure, a pump in front of a
 * connector changing pipe pressure, which faces accept fill or drain in each state, and the strand
 * breaking when carried too far or when a connector is destroyed. Small helpers build pipes and
 * pumps and read fluid handlers.
 */
package dev.elbemex.underpressure.content.blocks.common.hose.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;

import dev.elbemex.underpressure.content.blocks.common.hose.pulley.HosePulleyBlockEntity;
import dev.elbemex.underpressure.registry.UPBlocks;
import dev.elbemex.underpressure.registry.UPItems;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;

import org.junit.jupiter.api.Test;

import standin.Host;

class HoseConnectorTest {
    /**
     * A and B share x and y and are six apart in z; the connectors end up at A.above() and
     * B.above().
     */
    private static final BlockPos A = new BlockPos(1, 0, 0), B = new BlockPos(1, 0, 6);

    // A rubber hose laid by the player from the top of pipe a to the top of pipe b.
    private static void layHose(Host host, BlockPos a, BlockPos b) {
        // Both clicks hit the top face, so each connector goes on the block above its pipe; the
        // second click completes the strand.
        host.hold(new ItemStack(UPItems.RUBBER_HOSE.get()));
        host.useItemOn(a, Direction.UP);
        host.useItemOn(b, Direction.UP);
    }

    private static void pipe(Host host, BlockPos pos) {
        host.level.setBlockAndUpdate(pos, AllBlocks.FLUID_PIPE.defaultBlockState());
    }

    private static void pump(Host host, BlockPos pos, float speed) {
        // Facing up puts the pump's output towards the pipe placed above it; the tests use speed
        // -64 to make the A end pull and compare magnitudes between pumps.
        host.level.setBlockAndUpdate(pos, AllBlocks.MECHANICAL_PUMP.defaultBlockState().setValue(PumpBlock.FACING, Direction.UP));
        ((PumpBlockEntity) host.level.getBlockEntity(pos)).setSpeed(speed);
    }

    /**
     * A null side is used by the tests to reach the connector's handler without naming a face.
     */
    private static IFluidHandler face(Host host, BlockPos pos, Direction side) {
        return host.level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
    }

    /**
     * Reads tank 0 only.
     */
    private static int amount(IFluidHandler handler) {
        return handler.getFluidInTank(0).getAmount();
    }

    @Test
    void fluidPushedIntoOneBackFaceIsPressedIntoThePipesAtTheOtherEnd() {
        Host host = Host.start();
        pipe(host, A);
        pipe(host, B);
        host.level.setBlockAndUpdate(B.relative(Direction.DOWN), UPBlocks.HOSE_PULLEY.get().defaultBlockState()); // a tank at the far pipe's end
        layHose(host, A, B);

        // The whole 500 mB is taken through the bottom face of A's connector, the face resting on
        // its pipe.
        assertEquals(500, face(host, A.above(), Direction.DOWN).fill(new FluidStack(Fluids.WATER, 500), FluidAction.EXECUTE));
        host.tick(10);

        int outlet = amount(((HosePulleyBlockEntity) host.level.getBlockEntity(B.relative(Direction.DOWN))).getFluidHandler(null));
        int far = amount(face(host, B.above(), null));
        assertEquals(0, amount(face(host, A.above(), null)));
        assertTrue(outlet > 0, "nothing reached the pipes behind the far connector");
        // Summing both places checks that none of the 500 mB is lost or doubled: it is either
        // still in the far connector or has reached the pulley.
        assertEquals(500, far + outlet);
    }

    @Test
    void theStrongestPumpDrivesTheHoseAndScalesItsPressure() {
        Host host = Host.start();
        // The pump under A has magnitude 64, the one under B 32, so A's pump is the stronger.
        pump(host, A.relative(Direction.DOWN), -64);
        pump(host, B.relative(Direction.DOWN), 32);
        pipe(host, A);
        pipe(host, B);
        layHose(host, A, B);
        host.tick(2);

        HoseConnectorBlockEntity far = (HoseConnectorBlockEntity) host.level.getBlockEntity(B.above());
        assertTrue(far.isPulling());
        assertEquals(0.25f, far.getActivePumpSpeed());
        // The pipe connection on the bottom face of B's connector carries 0.25 in the first slot
        // and nothing in the second.
        Couple<Float> pressure = FluidPropagator.getPipe(host.level, B.above()).getConnection(Direction.DOWN).getPressure();
        assertEquals(0.25f, pressure.getFirst());
        assertEquals(0f, pressure.getSecond());

        // The pulling end draws from the far one, 250 mB a tick at full pressure, here a quarter.
        far.getFluidHandler().fill(new FluidStack(Fluids.WATER, 500), FluidAction.EXECUTE);
        host.tick(1);
        // 250 mB at a quarter is 62.5; the near end holds 63 and the far end 437, together the 500
        // put in.
        assertEquals(63, amount(face(host, A.above(), null)));
        assertEquals(437, amount(far.getFluidHandler()));
    }

    @Test
    void aPumpOnThePipesInFrontOfAConnectorTurnsAndScalesThePressureItPutsOnThem() {
        Host host = Host.start();
        pipe(host, A);
        pipe(host, B);
        layHose(host, A, B);
        // front sits directly on top of A's connector, with a pulling pump above it.
        BlockPos front = A.above().above();
        pipe(host, front);
        pump(host, front.above(), -64);
        host.tick(1);

        Couple<Float> pressure = FluidPropagator.getPipe(host.level, front).getConnection(Direction.DOWN).getPressure();
        // Values after one tick are a baseline; the same Couple object is read again after the
        // next tick, so the check relies on it changing in place: first grows by 0.25, second
        // stays.
        float pulled = pressure.getFirst();
        float pushed = pressure.getSecond();
        host.tick(1);
        assertEquals(0.25f, pressure.getFirst() - pulled); // a pull, at a quarter
        assertEquals(pushed, pressure.getSecond());
    }

    @Test
    void sideFacesFillOnlyWhilePullingAndDrainOnlyWhileDrivenAndNotPulling() {
        Host host = Host.start();
        pipe(host, A);
        pipe(host, B);
        layHose(host, A, B);
        BlockPos conn = A.above();
        FluidStack water = new FluidStack(Fluids.WATER, 100);

        // While idle, a side face refuses fill and offers nothing to drain, but the bottom and
        // null faces accept fluid.
        assertEquals(0, face(host, conn, Direction.NORTH).fill(water, FluidAction.EXECUTE));
        assertTrue(face(host, conn, Direction.NORTH).drain(10, FluidAction.SIMULATE).isEmpty()); // idle
        assertEquals(100, face(host, conn, Direction.DOWN).fill(water, FluidAction.EXECUTE));
        assertEquals(100, face(host, conn, null).fill(water, FluidAction.EXECUTE));
        // Simulated, so the connector keeps its contents for the tick that follows.
        assertEquals(10, face(host, conn, Direction.DOWN).drain(10, FluidAction.SIMULATE).getAmount());
        host.tick(1); // the fed end drives: the fluid has moved on to the far end, which opens its sides
        assertEquals(10, face(host, B.above(), Direction.NORTH).drain(10, FluidAction.SIMULATE).getAmount());

        // A second host with a pump under A only, so A's connector pulls: its side now takes fluid
        // but gives none.
        Host pulling = Host.start();
        pump(pulling, A.relative(Direction.DOWN), -64);
        pipe(pulling, A);
        pipe(pulling, B);
        layHose(pulling, A, B);
        pulling.tick(2);
        assertEquals(100, face(pulling, conn, Direction.NORTH).fill(water, FluidAction.EXECUTE));
        assertTrue(face(pulling, conn, Direction.NORTH).drain(water, FluidAction.SIMULATE).isEmpty());
    }

    @Test
    void aSnappedStrandDropsARubberHoseAndTakesItsConnector() {
        Host host = Host.start();
        pipe(host, A);
        pipe(host, B);
        // The pipe at B is moved into a sub-level whose box spans y 0 to 1, room for the connector
        // above it; the hose is then laid to the pipe's new block at the plot centre.
        SubLevel sub = SubLevelAssemblyHelper.assembleBlocks(host.level, B, List.of(B), new BoundingBox3i(1, 0, 6, 1, 1, 6));
        BlockPos b = sub.getPlot().getCenterBlock();
        layHose(host, A, b);
        HoseConnectorBlockEntity far = (HoseConnectorBlockEntity) host.level.getBlockEntity(b.above());

        sub.logicalPose().position().add(0, 0, 20); // carried 26 blocks away: the strand snaps
        host.tick(1);

        // The near connector is removed as well as the strand.
        assertTrue(host.level.getBlockState(A.above()).isAir());
        assertFalse(far.getBehavior().ownsRope());
        assertNull(far.getBehavior().getClientStrand());
        // Exactly one item entity, a rubber hose, and nothing else.
        assertEquals(List.of(UPItems.RUBBER_HOSE.get()), drops(host));
    }

    @Test
    void breakingAConnectorBreaksTheStrand() {
        Host host = Host.start();
        pipe(host, A);
        pipe(host, B);
        layHose(host, A, B);
        HoseConnectorBlockEntity near = (HoseConnectorBlockEntity) host.level.getBlockEntity(A.above());

        // The true flag makes the destroyed connector drop its items.
        host.level.destroyBlock(B.above(), true);

        assertFalse(near.getBehavior().ownsRope());
        assertNull(near.getBehavior().getClientStrand());
        assertTrue(drops(host).contains(UPItems.RUBBER_HOSE.get()));
        assertFalse(drops(host).contains(Items.STRING));
    }

    /**
     * Collects the item of every item entity in the level, keeping duplicates.
     */
    private static List<Item> drops(Host host) {
        return host.level.getAllEntities().stream().filter(e -> e instanceof ItemEntity)
                .map(e -> ((ItemEntity) e).getItem().getItem()).toList();
    }
}
