package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;

import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.CylinderRole;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.RodCollisionEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderConstraints;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear.CylinderBlockEntity;
import dev.elbemex.underpressure.registry.UPBlocks;
import dev.elbemex.underpressure.registry.UPItems;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity;
import dev.simulated_team.simulated.index.SimEntityTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;

import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * Walls six blocks apart. Placing westward puts anchor A just west of WALL_A and the extend
 * controller two blocks west of it.
 */
class HydraulicMotorTest {
    private static final BlockPos WALL_A = new BlockPos(6, 64, 0), WALL_B = new BlockPos(0, 64, 0);

    /**
     * JUnit makes a new instance per test method, so each test starts a fresh host.
     */
    private final Host host = Host.start();

    /** The player places a cylinder from WALL_A westward to WALL_B; it assembles; returns the extend controller. */
    private CylinderBlockEntity assembledCylinder() {
        Block wall = new Block(BlockBehaviour.Properties.of());
        host.level.setBlockAndUpdate(WALL_A, wall.defaultBlockState());
        host.level.setBlockAndUpdate(WALL_B, wall.defaultBlockState());
        host.hold(new ItemStack(UPItems.ACTUATOR_CYLINDER.get()));
        host.useItemOn(WALL_A, Direction.WEST);
        host.useItemOn(WALL_B, Direction.EAST);
        host.release();
        // Placed but not yet assembled: a plain cylinder offers no fluid handler.
        assertNull(handler(host.level, WALL_A.relative(Direction.WEST, 2)));
        host.tick(2);
        return ((AnchorBlockEntity) host.level.getBlockEntity(WALL_A.relative(Direction.WEST))).getController();
    }

    private static IFluidHandler handler(Level level, BlockPos pos) {
        // Controllers expose their fluid handler through the block capability. Here it is queried
        // from the top face.
        return level.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP);
    }

    private static FluidStack water(int amount) {
        return new FluidStack(Fluids.WATER, amount);
    }

    private BlockPos retractPlot(CylinderBlockEntity ctrl) {
        return ctrl.assembly().retractControllerPlot();
    }

    private float inboundPressure(BlockPos pipe, Direction side) {
        // get(true) reads the inbound side of the pipe's connection, the push coming from the
        // cylinder.
        return FluidPropagator.getPipe(host.level, pipe).getConnection(side).getPressure().get(true);
    }

    @Test
    void waterDrivesTheRodOutAgainstItsLoadAndTheRetractSideBringsItBack() {
        CylinderBlockEntity ctrl = assembledCylinder();
        CylinderMotor motor = ctrl.motor();
        IFluidHandler extend = handler(host.level, ctrl.getBlockPos());
        // An empty stack fills nothing.
        assertEquals(0, extend.fill(FluidStack.EMPTY, FluidAction.EXECUTE));
        // A 3-block barrel takes at most its stroke, 3000 mB, however much is offered.
        assertEquals(3000, extend.fill(water(5000), FluidAction.EXECUTE));
        // Once the stroke's worth is queued, even 1 mB is refused.
        assertEquals(0, extend.fill(water(1), FluidAction.EXECUTE));

        // The first tick builds the pressure that holds up the load; the rod moves on the next.
        host.tick(2);
        // Each 100 mB moves the rod 0.1 m, so progress is 0.1 of the 3 m stroke.
        assertEquals(0.1, motor.targetPositionMeters(), 1e-9);
        assertTrue(motor.currentPressurePSI() > 0);
        CylinderReport report = CylinderReport.from(motor);
        assertEquals(MotorState.EXTENDING, report.state());
        assertEquals(0.1 / 3, report.extensionProgress(), 1e-9);

        // The load's weight sets the required pressure; once pressure falls to it the rod stalls short of the stroke.
        double mass = ((ServerSubLevel) ctrl.getLoadSubLevel()).getMassTracker().getMass();
        host.tick(60);
        // Required pressure is weight over FORCE_PER_PSI: mass × 9.81 N, divided by 100 N per PSI.
        assertEquals(mass * 9.81 / CylinderMotor.FORCE_PER_PSI, motor.requiredPressurePSI(), 1e-9);
        assertEquals(MotorState.STALLED, motor.getState());
        assertEquals(motor.requiredPressurePSI(), motor.currentPressurePSI(), 1e-6);
        double stalled = motor.targetPositionMeters();
        // The rod stalls partway, with fluid still pending that the load's pressure will not take.
        assertTrue(stalled > 1 && stalled < 3 && motor.pendingExtendMB() > 0, "stalled at " + stalled);
        // The joint goal has caught up with the target; the cylinder faces west, so it is negative.
        var goal = ctrl.assembly().prismatic().getMotor(CylinderConstraints.freeLinearAxis(Direction.WEST));
        assertEquals(-stalled, goal.target(), 1e-9);
        // The rod collider reaches out as far as the rod, in whole blocks.
        RodCollisionEntity rod = host.level.getEntitiesOfClass(RodCollisionEntity.class, new AABB(ctrl.assembly().anchorAPos()).inflate(16)).getFirst();
        // The collider's width is the rod length rounded up to whole blocks.
        assertEquals(Math.ceil(stalled), rod.getBoundingBox().maxX - rod.getBoundingBox().minX, 1e-6);

        // The retract controller fills the primary's motor and pulls the rod back.
        IFluidHandler retract = handler(host.level, retractPlot(ctrl));
        assertEquals(2000, retract.fill(water(2000), FluidAction.EXECUTE));
        host.tick(3);
        assertEquals(MotorState.RETRACTING, motor.getState());
        assertTrue(motor.targetPositionMeters() < stalled);
    }

    /** Glues a 10-block cube of blocks onto WALL_B, so the cylinder's load weighs about a thousand kilograms. */
    private void gluedTonneOnWallB() {
        Block block = new Block(BlockBehaviour.Properties.of());
        for (int x = -9; x <= 0; x++)
            for (int y = 0; y < 10; y++)
                for (int z = 0; z < 10; z++) host.level.setBlockAndUpdate(WALL_B.offset(x, y, z), block.defaultBlockState());
        HoneyGlueEntity glue = SimEntityTypes.HONEY_GLUE.create(host.level);
        glue.setBounds(AABB.encapsulatingFullBlocks(WALL_B.offset(-9, 0, 0), WALL_B.offset(0, 9, 9)));
        host.level.addFreshEntity(glue);
    }

    @Test
    void aTonneIsHeldStillByAFillTooSmallToLiftIt() {
        gluedTonneOnWallB();
        CylinderBlockEntity ctrl = assembledCylinder();
        CylinderMotor motor = ctrl.motor();
        // 1001 kg needs 1001 × 9.81 / 100, about 98.2 PSI.
        assertEquals(1001.0, ((ServerSubLevel) ctrl.getLoadSubLevel()).getMassTracker().getMass());
        // 1000 mB build 50 PSI, less than the tonne needs: the rod does not move, not even on the first tick.
        handler(host.level, ctrl.getBlockPos()).fill(water(1000), FluidAction.EXECUTE);
        host.tick(5);
        assertEquals(0.0, motor.targetPositionMeters());
        assertEquals(MotorState.IDLE, motor.getState());
    }

    @Test
    void aFullBarrelLiftsATonneUntilThePressureFallsToWhatItNeeds() {
        gluedTonneOnWallB();
        CylinderBlockEntity ctrl = assembledCylinder();
        CylinderMotor motor = ctrl.motor();
        // 3000 mB build 150 PSI; the tonne needs 1001 * 9.81 N over 100 N per PSI, about 98 PSI.
        handler(host.level, ctrl.getBlockPos()).fill(water(3000), FluidAction.EXECUTE);
        host.tick(40);
        // Stalled means pressure has fallen exactly to the load's requirement, with the rod above
        // 1 m.
        assertEquals(1001 * 9.81 / CylinderMotor.FORCE_PER_PSI, motor.requiredPressurePSI(), 1e-9);
        assertEquals(MotorState.STALLED, motor.getState());
        assertEquals(motor.requiredPressurePSI(), motor.currentPressurePSI(), 1e-6);
        assertTrue(motor.targetPositionMeters() > 1, "lifted to " + motor.targetPositionMeters());
    }

    @Test
    void theMotorForceLimitFallsWhenThePressureRelaxes() {
        CylinderBlockEntity ctrl = assembledCylinder();
        handler(host.level, ctrl.getBlockPos()).fill(water(1000), FluidAction.EXECUTE);
        // Thirty ticks let the first 1000 mB settle before both sides are fed.
        host.tick(30);
        // Input on both sides raises the pressure by both; the rod retracts on the difference, and with nothing
        // left queued the pressure relaxes to zero.
        handler(host.level, ctrl.getBlockPos()).fill(water(500), FluidAction.EXECUTE);
        handler(host.level, retractPlot(ctrl)).fill(water(900), FluidAction.EXECUTE);
        host.tick(300);
        assertEquals(0.0, ctrl.motor().currentPressurePSI());
        // The joint motor's force limit tracks the pressure, so it is within 1 N of zero.
        assertEquals(0.0, ctrl.assembly().prismatic().getMotor(CylinderConstraints.freeLinearAxis(Direction.WEST)).maxForce(), 1.0);
    }

    @Test
    void displacedFluidIsPressedIntoThePipesAndDrainedFromTheController() {
        CylinderBlockEntity ctrl = assembledCylinder();
        BlockPos retract = retractPlot(ctrl);
        BlockPos pipe = retract.above();
        // The pipe sits on the retract controller, across the cylinder's axis.
        host.level.setBlockAndUpdate(pipe, AllBlocks.FLUID_PIPE.defaultBlockState());
        host.tick(5);
        // Dry chambers: nothing to press out, nothing to drain.
        assertEquals(0f, inboundPressure(pipe, Direction.DOWN));
        assertTrue(handler(host.level, retract).drain(100, FluidAction.SIMULATE).isEmpty());

        handler(host.level, ctrl.getBlockPos()).fill(water(300), FluidAction.EXECUTE);
        host.tick(2);
        // The rod moved 0.1 m into the wetted retract chamber; the 100 mB displaced there press on the pipe.
        assertEquals(0.1, ctrl.motor().targetPositionMeters(), 1e-9);
        // 100 mB displaced at 5 per mB would be 500, yet the pipe reads 256.
        assertEquals(256f, inboundPressure(pipe, Direction.DOWN));
        // The rod moves on until the pressure has fallen to what the load needs.
        host.tick(3);
        // The pipe drew what it displaced out through the retract controller's handler, in whole mB, and spilled it
        // from its open end.
        double displaced = 300 - ctrl.motor().requiredPressurePSI() / CylinderMotor.PSI_PER_MB;
        assertEquals(displaced - Math.floor(displaced), ctrl.motor().chamberExcessMB(CylinderRole.RETRACT_CONTROLLER), 1e-9);

        // Once the rod has stopped, a new press replaces the last one instead of adding to it.
        host.tick(5);
        handler(host.level, ctrl.getBlockPos()).fill(water(300), FluidAction.EXECUTE);
        host.tick(2);
        // Still 256, not doubled: the new press replaced the old one.
        assertEquals(256f, inboundPressure(pipe, Direction.DOWN));
    }

    @Test
    void displacementRightAfterAPipeNoticeIsStillPressed() {
        CylinderBlockEntity ctrl = assembledCylinder();
        BlockPos pipe = retractPlot(ctrl).above();
        host.level.setBlockAndUpdate(pipe, AllBlocks.FLUID_PIPE.defaultBlockState());
        handler(host.level, ctrl.getBlockPos()).fill(water(300), FluidAction.EXECUTE);
        // The notice is read while the fill only builds pressure: nothing is displaced, nothing to press.
        host.tick(1);
        assertEquals(0f, inboundPressure(pipe, Direction.DOWN));
        // The rod moves on the next tick, and what it displaces is pressed.
        host.tick(1);
        assertEquals(256f, inboundPressure(pipe, Direction.DOWN));
        // The press's own network reset is no new notice for the next tick.
        assertFalse(ctrl.isPipeNetworkDirty());
    }

    @Test
    void placingOrBreakingAPipeNotifiesTheControllerAndTheNextTickRedistributes() {
        CylinderBlockEntity ctrl = assembledCylinder();
        BlockPos first = retractPlot(ctrl).above(), second = first.above();
        // A capped pipe run: no outlet, so the displaced fluid stays in the chamber.
        host.level.setBlockAndUpdate(second.above(), new Block(BlockBehaviour.Properties.of()).defaultBlockState());
        host.level.setBlockAndUpdate(first, AllBlocks.FLUID_PIPE.defaultBlockState());
        // The pipe sits on the retract controller; its notice reaches the primary controller, whose tick reads it.
        assertTrue(ctrl.isPipeNetworkDirty());
        host.level.setBlockAndUpdate(second, AllBlocks.FLUID_PIPE.defaultBlockState());
        host.tick(5);
        assertFalse(ctrl.isPipeNetworkDirty());

        handler(host.level, ctrl.getBlockPos()).fill(water(20), FluidAction.EXECUTE);
        host.tick(2);
        // The rod stops once the pressure has fallen to what the load needs; what it displaced presses on the pipe.
        double pressed = ctrl.motor().chamberExcessMB(CylinderRole.RETRACT_CONTROLLER);
        assertEquals(20 - ctrl.motor().requiredPressurePSI() / CylinderMotor.PSI_PER_MB, pressed, 1e-9);
        // With no outlet, the pipe reads 5 per mB of chamber excess.
        assertEquals((float) (pressed * 5), inboundPressure(first, Direction.DOWN));
        // Ten mB drawn through the retract handler lower the excess. The rebuilt network should
        // then see pressed - 10.
        handler(host.level, retractPlot(ctrl)).drain(10, FluidAction.EXECUTE);

        // Breaking the cap pipe rebuilds the network; the controller presses what is left into it.
        host.level.destroyBlock(second, false);
        host.tick(1);
        assertEquals((float) ((pressed - 10) * 5), inboundPressure(first, Direction.DOWN));
    }

    @Test
    void aPumpFeedingTheRetractPortPullsAStalledLoadedRodBack() {
        CylinderBlockEntity ctrl = assembledCylinder();
        // The retract port's line: a pipe, a pump facing down toward the port, a pipe, and a tank.
        BlockPos port = retractPlot(ctrl).above(), pump = port.above();
        host.level.setBlockAndUpdate(port, AllBlocks.FLUID_PIPE.defaultBlockState());
        // The pump faces down, so it pushes toward the retract port.
        host.level.setBlockAndUpdate(pump, AllBlocks.MECHANICAL_PUMP.defaultBlockState().setValue(PumpBlock.FACING, Direction.DOWN));
        host.level.setBlockAndUpdate(pump.above(), AllBlocks.FLUID_PIPE.defaultBlockState());
        // The hose pulley is the tank at the top of the line.
        host.level.setBlockAndUpdate(pump.above(2), UPBlocks.HOSE_PULLEY.get().defaultBlockState());
        // The rod stalls under its load; the displaced water drains to the tank but for a small excess.
        handler(host.level, ctrl.getBlockPos()).fill(water(300), FluidAction.EXECUTE);
        host.tick(10);
        assertEquals(MotorState.STALLED, ctrl.motor().getState());
        assertTrue(ctrl.motor().chamberExcessMB(CylinderRole.RETRACT_CONTROLLER) > 0);
        double stalled = ctrl.motor().targetPositionMeters();
        assertTrue(stalled > 0.2, "stalled at " + stalled);

        // The pump's push outweighs the excess's press on the port, so the port stays its outlet and the rod comes home.
        ((PumpBlockEntity) host.level.getBlockEntity(pump)).setSpeed(32);
        host.tick(24);
        assertEquals(0, ctrl.motor().targetPositionMeters(), 0.01);
    }

    @Test
    void gogglesShowTheMotorAndTheCompressibilityOfItsFluid() {
        CylinderBlockEntity ctrl = assembledCylinder();
        handler(host.level, ctrl.getBlockPos()).fill(water(300), FluidAction.EXECUTE);
        // After two ticks 100 mB has entered the chamber (0.1 m, about 3%). The other 300 mB are
        // still pending.
        handler(host.level, ctrl.getBlockPos()).fill(water(100), FluidAction.EXECUTE);
        host.tick(2);
        // The goggles read the client's copy; a neighbour's capability lookup there caches its handler.
        CylinderBlockEntity client = (CylinderBlockEntity) host.clientLevel.getBlockEntity(ctrl.getBlockPos());
        handler(host.clientLevel, ctrl.getBlockPos());
        String text = goggles(client);
        assertTrue(text.contains("tooltip.createunderpressure.motor_extending"), text);
        assertTrue(text.contains("Extension: 3%"), text);
        assertTrue(text.contains("tooltip.createunderpressure.extend_chamber100 / 100 mB"), text);
        assertFalse(text.contains("retract_chamber"), text);
        assertTrue(text.contains("Pending: 300 mB"), text);
        assertTrue(text.contains("tooltip.createunderpressure.medium block.minecraft.water"), text);
        assertTrue(text.contains("tooltip.createunderpressure.compressibilityIncompressible"), text);

        // Density 750 gives 25% compressibility. The medium line follows the last fluid taken in.
        handler(host.level, ctrl.getBlockPos()).fill(new FluidStack(lightFluid(), 100), FluidAction.EXECUTE);
        host.tick(1);
        text = goggles(client);
        assertTrue(text.contains("tooltip.createunderpressure.compressibility25%"), text);
    }

    @Test
    void retractControllerGogglesFollowThePrimarysMotor() {
        CylinderBlockEntity ctrl = assembledCylinder();
        // After two ticks 100 mB is in the extend chamber, leaving the retract chamber 3000 - 100
        // = 2900 mB.
        handler(host.level, ctrl.getBlockPos()).fill(water(600), FluidAction.EXECUTE);
        host.tick(2);
        CylinderBlockEntity client = (CylinderBlockEntity) host.clientLevel.getBlockEntity(retractPlot(ctrl));
        handler(host.clientLevel, retractPlot(ctrl));
        String text = goggles(client);
        assertTrue(text.contains("Extension: 3%"), text);
        assertTrue(text.contains("tooltip.createunderpressure.retract_chamber2900 / 2900 mB"), text);
        assertFalse(text.contains("extend_chamber"), text);
        // More fluid moves the rod on, and the retract controller's goggles follow.
        handler(host.level, ctrl.getBlockPos()).fill(water(600), FluidAction.EXECUTE);
        host.tick(1);
        // A further 100 mB moves the rod to 0.2 m, shown as 0.2 / 3 rounded to 7%.
        assertTrue(goggles(client).contains("Extension: 7%"));
    }

    private static String goggles(CylinderBlockEntity be) {
        List<Component> lines = new ArrayList<>();
        assertTrue(be.addToGoggleTooltip(lines, false));
        StringBuilder sb = new StringBuilder();
        // Lines are stripped and joined. Untranslated keys show raw, which is why the asserts
        // match on keys.
        lines.forEach(line -> sb.append(line.getString().strip()).append('\n'));
        return sb.toString();
    }

    private static Fluid lightFluid() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("test", "light_oil");
        // Registers only on first use, so every test in the run shares one light_oil entry.
        if (!BuiltInRegistries.FLUID.containsKey(id)) {
            FluidType type = new FluidType(FluidType.Properties.create().descriptionId("fluid.test.light_oil").density(750));
            Registry.register(BuiltInRegistries.FLUID, id, new Fluid() {
                @Override
                public FluidType getFluidType() { return type; }
            });
        }
        return BuiltInRegistries.FLUID.get(id);
    }

    @Test
    void motorStateSurvivesSaveAndLoadAndReachesTheClient() {
        CylinderBlockEntity ctrl = assembledCylinder();
        handler(host.level, ctrl.getBlockPos()).fill(water(600), FluidAction.EXECUTE);
        host.tick(2);
        CylinderMotor motor = ctrl.motor();
        // The update packet carries the report of the change to the client's copy.
        CylinderReport sent = CylinderReport.from(motor), received =
                ((CylinderBlockEntity) host.clientLevel.getBlockEntity(ctrl.getBlockPos())).report();
        assertEquals(MotorState.EXTENDING, received.state());
        assertEquals(sent.pressurePSI(), received.pressurePSI());
        assertEquals(sent.extensionProgress(), received.extensionProgress());
        assertEquals(sent.pendingExtendMB(), received.pendingExtendMB());
        assertEquals(Fluids.WATER, received.fluidType().getFluid());

        // One more tick brings the target to 0.2 m before saving.
        host.tick(1);
        CompoundTag saved = ctrl.saveWithoutMetadata(host.level.registryAccess());
        CylinderBlockEntity loaded = new CylinderBlockEntity(ctrl.getBlockPos(), ctrl.getBlockState());
        loaded.loadWithComponents(saved, host.level.registryAccess());
        assertEquals(CylinderRole.EXTEND_CONTROLLER, loaded.role());
        // The written motor state must round-trip exactly.
        assertEquals(motor.write(host.level.registryAccess()), loaded.motor().write(host.level.registryAccess()));
        assertEquals(0.2, loaded.motor().targetPositionMeters(), 1e-9);
        assertTrue(loaded.motor().retractChamberWet() && loaded.motor().pendingExtendMB() > 0);
        assertEquals(Fluids.WATER, loaded.motor().lastFluidType().getFluid());
    }

    @Test
    void controllerHandlersSimulateStayWithinTheChamberAndDrainOnlyTheirFluid() {
        CylinderBlockEntity ctrl = assembledCylinder();
        IFluidHandler extend = handler(host.level, ctrl.getBlockPos()), retract = handler(host.level, retractPlot(ctrl));
        // Fully retracted: nothing to push back on the retract side.
        assertEquals(0, retract.fill(water(100), FluidAction.EXECUTE));
        // SIMULATE reports 500 but must not queue anything.
        assertEquals(500, extend.fill(water(500), FluidAction.SIMULATE));
        assertEquals(0.0, ctrl.motor().pendingExtendMB());

        extend.fill(water(300), FluidAction.EXECUTE);
        host.tick(2);
        // Draining a different fluid returns nothing, even with water in the chamber.
        assertTrue(retract.drain(new FluidStack(Fluids.LAVA, 50), FluidAction.EXECUTE).isEmpty());
        // Only the 100 mB displaced by the 0.1 m move are available.
        assertEquals(100, retract.drain(water(1000), FluidAction.SIMULATE).getAmount());
        assertEquals(40, retract.drain(40, FluidAction.EXECUTE).getAmount());
        // 100 - 40 leaves 60 mB of excess in the retract chamber.
        assertEquals(60.0, ctrl.motor().chamberExcessMB(CylinderRole.RETRACT_CONTROLLER), 1e-9);
        // The extend chamber was not squeezed.
        assertTrue(extend.drain(100, FluidAction.SIMULATE).isEmpty());
    }

    @Test
    void displacementPressesOnlyPortsAcrossTheAxisAndWithinPumpRange() {
        CylinderBlockEntity ctrl = assembledCylinder();
        BlockPos retract = retractPlot(ctrl), alongAxis = retract.relative(Direction.WEST);
        host.level.setBlockAndUpdate(alongAxis, AllBlocks.FLUID_PIPE.defaultBlockState());
        // Eighteen pipes reach past the pump range, so the last ones test its cutoff.
        for (int i = 1; i <= 18; i++)
            host.level.setBlockAndUpdate(retract.above(i), AllBlocks.FLUID_PIPE.defaultBlockState());
        host.tick(5);
        handler(host.level, ctrl.getBlockPos()).fill(water(300), FluidAction.EXECUTE);
        host.tick(2);
        // The pipe along the axis gets no press. Pipes across it do, up to pump range, and one
        // block beyond reads 0.
        assertEquals(0f, inboundPressure(alongAxis, Direction.EAST));
        assertEquals(256f, inboundPressure(retract.above(1), Direction.DOWN));
        assertEquals(256f, inboundPressure(retract.above(FluidPropagator.getPumpRange()), Direction.DOWN));
        assertEquals(0f, inboundPressure(retract.above(FluidPropagator.getPumpRange() + 1), Direction.DOWN));
    }
}
