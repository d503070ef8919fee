/*
 * Places an actuator cylinder between two stone blocks and checks what assembly makes of it and
 * how it comes apart. placed() is the shared fixture, also used by other tests. A player clicks
 * the facing sides of stones at x=0 and x=6, and one tick later the three cylinder blocks from x=2
 * to x=4 form a barrel sub-level. Anchor B and the stone behind it form a load sub-level, joined
 * to the barrel by a prismatic, while a revolute holds the barrel at anchor A. The tests cover
 * another dimension, rebuilding removed constraints, toggling back, breaking a segment, wrenching
 * an anchor, and a controller reloaded before its rod entity.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly;

import static dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.ANGULAR_X;
import static dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.ANGULAR_Y;
import static dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.ANGULAR_Z;
import static dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.LINEAR_X;
import static dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.LINEAR_Y;
import static dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.LINEAR_Z;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.equipment.wrench.WrenchItem;

import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.AbstractCylinderBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.CylinderRole;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.RodCollisionEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear.CylinderBlock;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear.CylinderBlockEntity;
import dev.elbemex.underpressure.registry.UPBlocks;
import dev.elbemex.underpressure.registry.UPEntities;
import dev.elbemex.underpressure.registry.UPItems;
import dev.elbemex.underpressure.network.packets.PlaceActuatorPacket;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import foundry.veil.api.network.handler.ServerPacketContext;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

public class CylinderAssemblyTest {
    /**
     * A plain block instance, matched by identity with is(STONE) when the load's block returns to
     * the world.
     */
    static final Block STONE = new Block(BlockBehaviour.Properties.of());
    /**
     * The anchors sit four blocks apart, leaving x=2 to x=4 for three cylinder blocks; placed()
     * puts stone at x=0 and x=6 behind them.
     */
    public static final BlockPos ANCHOR_A = new BlockPos(1, 64, 0), ANCHOR_B = new BlockPos(5, 64, 0);

    Host host;
    AbstractCylinderBlockEntity controller;
    CylinderAssembly assembly;
    PhysicsPipeline pipeline;

    /** A player places an actuator from (0,64,0) east face to (6,64,0) west face; one tick assembles it. */
    public static Host placed() {
        Host host = Host.start();
        // The stones give the two clicks something to hit, and their clicked faces point at each
        // other along the X axis.
        host.level.setBlockAndUpdate(ANCHOR_A.relative(Direction.WEST), STONE.defaultBlockState());
        host.level.setBlockAndUpdate(ANCHOR_B.relative(Direction.EAST), STONE.defaultBlockState());
        host.hold(new ItemStack(UPItems.ACTUATOR_CYLINDER.get()));
        host.useItemOn(ANCHOR_A.relative(Direction.WEST), Direction.EAST);
        host.useItemOn(ANCHOR_B.relative(Direction.EAST), Direction.WEST);
        // Assembly happens on this tick, not during the clicks.
        host.tick(1);
        return host;
    }

    /**
     * The controller is reached through anchor A because, after assembly, the cylinder blocks no
     * longer stand in the world.
     */
    public static AbstractCylinderBlockEntity controller(Host host) {
        return ((AnchorBlockEntity) host.level.getBlockEntity(ANCHOR_A)).getAssemblyController();
    }

    @BeforeEach
    void assemble() {
        host = placed();
        controller = controller(host);
        assembly = controller.assembly();
        pipeline = SubLevelPhysicsSystem.get(host.level).getPipeline();
    }

    /**
     * Looks up a sub-level by id; the disassembly test expects null here once the sub-level is
     * gone.
     */
    SubLevel sub(UUID id) {
        return SubLevelContainer.getContainer(host.level).getSubLevel(id);
    }

    /**
     * The order matters: extend controller, the member east of it, then the retract controller,
     * matching the roles list in the first test.
     */
    List<BlockPos> barrelBlocks() {
        return List.of(assembly.controllerPlot(), assembly.controllerPlot().relative(Direction.EAST), assembly.retractControllerPlot());
    }

    @Test
    void formedCylinderBecomesBarrelAndLoadJoinedByRevoluteAndPrismatic() {
        // Barrel: the three cylinders left the world for the barrel plot, with their roles, assembled.
        for (int x = 2; x <= 4; x++) assertTrue(host.level.getBlockState(new BlockPos(x, 64, 0)).isAir());
        List<CylinderRole> roles = List.of(CylinderRole.EXTEND_CONTROLLER, CylinderRole.MEMBER, CylinderRole.RETRACT_CONTROLLER);
        for (int i = 0; i < 3; i++) {
            var state = host.level.getBlockState(barrelBlocks().get(i));
            assertEquals(roles.get(i), state.getValue(CylinderBlock.ROLE));
            assertTrue(state.getValue(CylinderBlock.ASSEMBLED));
        }
        // The controller's plot must lie inside the barrel sub-level that the assembly recorded.
        assertEquals(sub(assembly.barrelSLID()), SubLevelContainer.getContainer(host.level).getContaining(assembly.controllerPlot()));
        // Load: anchor B and the block behind it.
        SubLevel load = sub(assembly.loadSLID());
        assertTrue(host.level.getBlockState(assembly.anchorBPos()).is(UPBlocks.ANCHOR.get()));
        assertEquals(load, SubLevelContainer.getContainer(host.level).getContaining(assembly.anchorBPos()));
        // ANCHOR_B and the stone east of it are both left as air, since they moved into the load.
        assertTrue(host.level.getBlockState(ANCHOR_B).isAir() && host.level.getBlockState(ANCHOR_B.relative(Direction.EAST)).isAir());

        GenericConstraintHandle revolute = assembly.revolveA(), prismatic = assembly.prismatic();
        assertEquals(List.of(revolute, prismatic), pipeline.getConstraints());
        // With no bodyA, the revolute joins the barrel to the world itself.
        assertNull(revolute.bodyA());
        assertEquals(sub(assembly.barrelSLID()), revolute.bodyB());
        // Of the six axes, only ANGULAR_Z stays free on the revolute, within ±135°.
        assertEquals(EnumSet.of(LINEAR_X, LINEAR_Y, LINEAR_Z, ANGULAR_X, ANGULAR_Y), revolute.configuration().lockedAxes());
        assertEquals(new GenericConstraintHandle.Limit(-Math.toRadians(135), Math.toRadians(135)), revolute.getLimit(ANGULAR_Z));
        assertEquals(load, prismatic.bodyB());
        // The prismatic leaves LINEAR_X and ANGULAR_Z unlocked, then pins ANGULAR_Z with a
        // zero-width limit so the load can only slide. The 0 to 3 range on LINEAR_X matches the
        // three barrel blocks.
        assertEquals(EnumSet.of(LINEAR_Y, LINEAR_Z, ANGULAR_X, ANGULAR_Y), prismatic.configuration().lockedAxes());
        assertEquals(new GenericConstraintHandle.Limit(0, 0), prismatic.getLimit(ANGULAR_Z));
        assertEquals(new GenericConstraintHandle.Limit(0, 3), prismatic.getLimit(LINEAR_X));

        // Both anchors know their side; the rod collider starts one block past the retract controller.
        assertEquals("extend", ((AnchorBlockEntity) host.level.getBlockEntity(ANCHOR_A)).getSide());
        assertEquals("retract", ((AnchorBlockEntity) host.level.getBlockEntity(assembly.anchorBPos())).getSide());
        RodCollisionEntity rod = host.level.getEntitiesOfClass(RodCollisionEntity.class, new AABB(ANCHOR_B)).getFirst();
        // ANCHOR_B centers on (5.5, 64.5, 0.5), where anchor B stood before it moved into the
        // load.
        assertEquals(ANCHOR_B.getCenter(), rod.position());
    }

    @Test
    void wallMountedCylinderOutsideTheOverworldAssemblesAndBreaksInItsOwnLevel() {
        // A second level, so the test shows that assembly and breaking use the cylinder's own
        // level rather than host.level.
        ServerLevel nether = new ServerLevel(host.server, ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether")));
        BlockPos wallPos = ANCHOR_A.relative(Direction.WEST), stopPos = ANCHOR_B.relative(Direction.EAST);
        nether.setBlockAndUpdate(wallPos, STONE.defaultBlockState());
        nether.setBlockAndUpdate(stopPos, STONE.defaultBlockState());
        // The west stone becomes its own sub-level, making anchor A a ship-mounted anchor whose
        // sub-level id the assembly must record.
        ServerSubLevel wall = SubLevelAssemblyHelper.assembleBlocks(nether, wallPos, List.of(wallPos), null);
        ServerPlayer player = new ServerPlayer(nether, "Player");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(UPItems.ACTUATOR_CYLINDER.get()));
        // The packet is handled directly, carrying the wall sub-level's id, instead of the two
        // clicks that placed() uses.
        new PlaceActuatorPacket(wallPos, Direction.EAST, stopPos, Direction.WEST, InteractionHand.MAIN_HAND, wall.getUniqueId(), null)
                .handle(new ServerPacketContext(player));
        // One tick of this level assembles the cylinder, as one host tick does in placed().
        nether.tick();

        // Index 0 is the wall sub-level made above, and the test takes the next one as the barrel.
        SubLevel barrel = List.copyOf(SubLevelContainer.getContainer(nether).getAllSubLevels()).get(1);
        CylinderAssembly mounted = ((AbstractCylinderBlockEntity) nether.getBlockEntity(barrel.getPlot().getCenterBlock())).assembly();
        assertEquals(wall.getUniqueId(), mounted.wallASLID());
        // Anchor A is expected one block east of the wall plot's center block, on the ship rather
        // than at ANCHOR_A.
        assertEquals(wall.getPlot().getCenterBlock().relative(Direction.EAST), mounted.anchorAPos());
        assertTrue(nether.getBlockState(mounted.anchorAPos()).is(UPBlocks.ANCHOR.get()));

        // Broken there, it takes down its whole barrel, and a tick later the anchor on the wall ship.
        BlockPos anchorA = mounted.anchorAPos(), controllerPlot = mounted.controllerPlot();
        // Breaking the member east of the controller clears the controller plot at once; anchor A
        // is removed only after the next tick.
        nether.destroyBlock(controllerPlot.relative(Direction.EAST), true);
        assertTrue(nether.getBlockState(controllerPlot).isAir());
        host.tick(1);
        assertTrue(nether.getBlockState(anchorA).isAir());
    }

    @Test
    void reattachedPrismaticKeepsItsBarrelAnchorWhenRebuilt() {
        // pos1 is the prismatic's point on the barrel; neither reattachment nor rebuilding may
        // move it.
        var barrelAnchor = assembly.prismatic().configuration().pos1();
        BlockPos anchorB = assembly.anchorBPos();
        SubLevelAssemblyHelper.assembleBlocks(host.level, anchorB, List.of(anchorB, anchorB.relative(Direction.EAST)), null);
        host.tick(2); // anchor B finds itself in a new ship and reattaches the prismatic
        assertEquals(barrelAnchor, assembly.prismatic().configuration().pos1());

        assembly.prismatic().remove();
        host.tick(1); // checkPersistence rebuilds it
        assertEquals(barrelAnchor, assembly.prismatic().configuration().pos1());
    }

    @Test
    void disassemblyReturnsTheLoadAndReleasesBothAnchors() {
        controller.scheduleAssembly(); // an assembled cylinder toggles back
        // Three ticks let the toggle finish: the constraints, both sub-levels and the barrel plot
        // are all cleared.
        host.tick(3);

        assertTrue(pipeline.getConstraints().isEmpty());
        assertTrue(sub(assembly.barrelSLID()) == null && sub(assembly.loadSLID()) == null);
        for (BlockPos p : barrelBlocks()) assertTrue(host.level.getBlockState(p).isAir(), "left in the barrel plot: " + p);
        // The load's stone is back at x=6 in the world, and both anchors remain as unassembled
        // blocks.
        assertTrue(host.level.getBlockState(ANCHOR_B.relative(Direction.EAST)).is(STONE));
        for (BlockPos anchor : List.of(ANCHOR_A, ANCHOR_B)) {
            assertTrue(host.level.getBlockEntity(anchor) instanceof AnchorBlockEntity a && !a.isAssembled(), "anchor at " + anchor);
        }
    }

    @Test
    void breakingAMiddleSegmentUninstallsAllAndBreaksTheAnchorsNextTick() {
        // Unlike the wrench case, breaking the member undoes the assembly within this same call,
        // before any tick.
        host.level.destroyBlock(assembly.controllerPlot().relative(Direction.EAST), true);

        assertTrue(pipeline.getConstraints().isEmpty());
        for (BlockPos p : barrelBlocks()) assertTrue(host.level.getBlockState(p).isAir(), "left in the barrel plot: " + p);
        assertTrue(host.level.getEntitiesOfClass(RodCollisionEntity.class, new AABB(ANCHOR_B)).isEmpty());
        List<ItemEntity> drops = host.level.getEntitiesOfClass(ItemEntity.class, new AABB(ANCHOR_A).inflate(8));
        // Exactly one drop appears within eight blocks of anchor A, not one per barrel block.
        assertEquals(1, drops.size());
        assertTrue(drops.getFirst().getItem().is(UPItems.ACTUATOR_CYLINDER.get()));
        // One actuator item placed the cylinder, so one comes back.
        assertEquals(1, drops.getFirst().getItem().getCount());

        // Anchor A outlives the break by one tick, and after that tick both anchors are gone.
        assertTrue(host.level.getBlockState(ANCHOR_A).is(UPBlocks.ANCHOR.get()));
        host.tick(1);
        assertTrue(host.level.getBlockState(ANCHOR_A).isAir());
        assertTrue(host.level.getBlockState(assembly.anchorBPos()).isAir());
    }

    @Test
    void sneakWrenchingAnAnchorUninstallsTheCylinderOnTheNextTick() {
        // Sneak-using a wrench on anchor A removes it at once, and the cylinder, anchor B
        // included, is torn down two ticks later.
        host.hold(new ItemStack(new WrenchItem(new Item.Properties())));
        host.player.setShiftKeyDown(true);
        host.useItemOn(ANCHOR_A, Direction.UP);
        assertTrue(host.level.getBlockState(ANCHOR_A).isAir());

        host.tick(2);
        assertTrue(pipeline.getConstraints().isEmpty());
        for (BlockPos p : barrelBlocks()) assertTrue(host.level.getBlockState(p).isAir(), "left in the barrel plot: " + p);
        assertTrue(host.level.getBlockState(assembly.anchorBPos()).isAir());
    }

    @Test
    void checkPersistenceRebuildsInvalidConstraints() {
        GenericConstraintHandle oldRevolute = assembly.revolveA();
        var anchorOnWorld = oldRevolute.configuration();
        // Removing both handles leaves the assembly holding dead constraints, and one tick must
        // replace them with new handles.
        oldRevolute.remove();
        assembly.prismatic().remove();
        host.tick(1);

        assertTrue(assembly.constraintsValid());
        // The rebuilt revolute is a new object, yet its configuration equals the old one.
        assertNotSame(oldRevolute, assembly.revolveA());
        assertEquals(List.of(assembly.revolveA(), assembly.prismatic()), pipeline.getConstraints());
        assertEquals(anchorOnWorld, assembly.revolveA().configuration());
        assertEquals(sub(assembly.loadSLID()), assembly.prismatic().bodyB());
        assertEquals(new GenericConstraintHandle.Limit(0, 3), assembly.prismatic().getLimit(LINEAR_X));
    }

    /**
     * Collects every rod entity in the level, wherever it is, so a second spawned rod would show
     * up.
     */
    List<Entity> rods() {
        return host.level.getAllEntities().stream().filter(e -> e instanceof RodCollisionEntity).toList();
    }

    @Test
    void reloadedControllerWaitsForItsSavedRodInsteadOfSpawningAnother() {
        RodCollisionEntity rod = host.level.getEntitiesOfClass(RodCollisionEntity.class, new AABB(ANCHOR_B)).getFirst();
        // World reload: the rod's chunk has not loaded its entities yet when the controller first ticks.
        rod.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        // Saving and loading into a new block entity keeps only what was written, so the
        // controller knows the rod only by its saved data.
        CompoundTag saved = controller.saveWithoutMetadata(host.level.registryAccess());
        CylinderBlockEntity reloaded = new CylinderBlockEntity(controller.getBlockPos(), controller.getBlockState());
        reloaded.loadWithComponents(saved, host.level.registryAccess());
        host.level.setBlockEntity(reloaded);
        // Two ticks pass without a rod, so the reloaded controller must not spawn a replacement
        // while it waits.
        host.tick(2);
        assertTrue(rods().isEmpty());

        // The saved rod loads later, away from where it belongs; the controller picks it up and moves it.
        RodCollisionEntity loadedRod = new RodCollisionEntity(UPEntities.ROD_COLLISION.get(), host.level);
        // It reuses the saved rod's UUID, which is how the controller recognizes it. It is never
        // positioned, so the controller has to move it.
        loadedRod.setUUID(rod.getUUID());
        host.level.addFreshEntity(loadedRod);
        host.tick(1);
        // There is still a single rod, and it is now at anchor B's center.
        assertEquals(List.of(loadedRod), rods());
        assertEquals(ANCHOR_B.getCenter(), loadedRod.position());
    }
}
