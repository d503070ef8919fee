/*
 * Exercises anchor A's hinge on an actuator assembled by CylinderAssemblyTest.placed. Each test
 * gets a fresh host, the anchor's block entity, the controller's assembly and the level's physics
 * pipeline. Switching the anchor's scroll option between HingeLockSetting values reshapes the
 * revolute's ANGULAR_X motor and ANGULAR_Z limit. In servo mode the target angle follows the
 * anchor's kinetic speed. Moving the load into a merged sub-level must reattach the prismatic
 * joint to it.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.anchor;

import static dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.ANGULAR_X;
import static dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis.ANGULAR_Z;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;

import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlockEntity.HingeLockSetting;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderAssembly;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderAssemblyTest;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle.Limit;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle.Motor;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class AnchorHingeTest {
    Host host;
    AnchorBlockEntity anchorA;
    CylinderAssembly assembly;
    PhysicsPipeline pipeline;

    @BeforeEach
    void assemble() {
        host = CylinderAssemblyTest.placed();
        anchorA = (AnchorBlockEntity) host.level.getBlockEntity(CylinderAssemblyTest.ANCHOR_A);
        assembly = CylinderAssemblyTest.controller(host).assembly();
        pipeline = SubLevelPhysicsSystem.get(host.level).getPipeline();
    }

    void setMode(HingeLockSetting mode) {
        // The scroll option stores an index, so this relies on the enum's declaration order;
        // reordering HingeLockSetting changes which mode an index selects.
        anchorA.getBehaviour(ScrollOptionBehaviour.TYPE).setValue(mode.ordinal());
    }

    @Test
    void hingeLockSettingChangesTheRevolute() {
        setMode(HingeLockSetting.LOCKED);
        assertEquals(new Motor(0, 500, 300, false, 0), assembly.revolveA().getMotor(ANGULAR_X));
        // A zero-width ANGULAR_Z limit holds the hinge still, while FREE mode lets it swing ±135°.
        assertEquals(new Limit(0, 0), assembly.revolveA().getLimit(ANGULAR_Z));

        setMode(HingeLockSetting.FREE);
        assertEquals(new Motor(0, 0, 30, false, 0), assembly.revolveA().getMotor(ANGULAR_X));
        assertEquals(new Limit(-Math.toRadians(135), Math.toRadians(135)), assembly.revolveA().getLimit(ANGULAR_Z));
    }

    @Test
    void servoTargetFollowsKineticSpeedUpToItsLimit() {
        setMode(HingeLockSetting.SERVO);
        anchorA.setSpeed(256);
        host.tick(1);
        // At speed 256 the target rises 3.84° per tick.
        assertEquals(3.84, anchorA.getTargetAngleDeg(), 1e-4);
        // The motor follows every tick, not only on lazy ticks.
        host.tick(2);
        // Three ticks in, the target is 3 × 3.84 = 11.52°, handed to the motor in radians.
        assertEquals(Math.toRadians(3 * 3.84), assembly.revolveA().getMotor(ANGULAR_X).target(), 1e-6);
        assertTrue(pipeline.getWakeUps((ServerSubLevel) assembly.resolveBarrelSL(host.level)) > 0);

        // After 43 ticks the uncapped target would be 165.12°, so it stops at its 90° cap, which
        // is π/2 radians on the motor.
        host.tick(40);
        assertEquals(90, anchorA.getTargetAngleDeg());
        assertEquals(Math.PI / 2, assembly.revolveA().getMotor(ANGULAR_X).target(), 1e-9);
    }

    @Test
    void mergedLoadReattachesThePrismatic() {
        BlockPos anchorB = assembly.anchorBPos();
        // Anchor B and the block east of it become one new sub-level, and anchor B is expected at
        // that plot's center block.
        ServerSubLevel merged = SubLevelAssemblyHelper.assembleBlocks(host.level, anchorB,
                List.of(anchorB, anchorB.relative(Direction.EAST)), null);
        BlockPos moved = merged.getPlot().getCenterBlock();
        host.tick(2);

        assertEquals(merged.getUniqueId(), assembly.loadSLID());
        assertEquals(moved, assembly.anchorBPos());
        assertEquals(merged, assembly.prismatic().bodyB());
        // The pipeline still holds exactly the two constraints, so reattaching replaced the
        // prismatic rather than adding a third.
        assertEquals(List.of(assembly.revolveA(), assembly.prismatic()), pipeline.getConstraints());
        assertEquals(moved, ((AnchorBlockEntity) host.level.getBlockEntity(moved)).getCylinderPlotAttachPos());
    }
}
