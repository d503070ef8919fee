/*
 * Tests for the directional valve run it through a paired server and client level, each starting
 * from the same pump, pipe and valve line built by valveOnPipeLine. The mode is changed in three
 * ways: by dragging the lever (pull and aim steer the player's look while a hold is active), by
 * sending ValveDirectionPacket straight to the server (send), or by wrenching the block. Results
 * are read back as pipe pressures through assertPorts, which compares each side port against
 * PUMP_SPEED. Every helper works on the shared static positions, so all tests use the same
 * coordinates. Further tests cover the goggle tooltip, the renderer's lever tilt for each
 * horizontal facing, and saving and loading the mode.
 */
package dev.elbemex.underpressure.content.blocks.common.valve.directional;

import static dev.elbemex.underpressure.content.blocks.common.valve.directional.ValveDirection.EXTEND;
import static dev.elbemex.underpressure.content.blocks.common.valve.directional.ValveDirection.IDLE;
import static dev.elbemex.underpressure.content.blocks.common.valve.directional.ValveDirection.RETRACT;
import static net.minecraft.core.Direction.EAST;
import static net.minecraft.core.Direction.NORTH;
import static net.minecraft.core.Direction.SOUTH;
import static net.minecraft.core.Direction.WEST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.equipment.wrench.WrenchItem;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.PipeConnection;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.elbemex.underpressure.network.packets.ValveDirectionPacket;
import dev.elbemex.underpressure.registry.UPBlockEntities;
import dev.elbemex.underpressure.registry.UPBlocks;
import dev.elbemex.underpressure.registry.UPItems;
import dev.simulated_team.simulated.util.SimColors;

import foundry.veil.api.network.VeilPacketManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Loader;

class DirectionalValveTest {
    // A pump pushes east into a pipe; the valve sits on the pipe's east face (facing east, input west) with a
    // pipe on each side port: extend south, retract north.
    static final BlockPos PUMP = new BlockPos(0, 64, 0), PIPE = PUMP.relative(EAST), VALVE = PIPE.relative(EAST);
    /**
     * Open paths carry exactly this value from the input to the chosen port, and closed ones carry
     * 0, so assertPorts can compare pressures for equality.
     */
    static final float PUMP_SPEED = 32;

    @Test
    void draggingTheLeverSetsTheModeThatGatesPressure() {
        Host host = valveOnPipeLine();
        DirectionalValveBlockEntity valve = (DirectionalValveBlockEntity) host.level.getBlockEntity(VALVE);

        // A drag to +30 degrees selects EXTEND, which sends the input pressure out of the south
        // port only. A drag to -30 selects RETRACT and the north port. A small angle of 10 falls
        // back to IDLE, which also stops the input, so all five readings become 0.
        pull(host, 30);
        assertEquals(EXTEND, valve.getMode());
        assertPorts(host, PUMP_SPEED, 0, PUMP_SPEED);

        pull(host, -30);
        assertEquals(RETRACT, valve.getMode());
        assertPorts(host, PUMP_SPEED, PUMP_SPEED, 0);

        pull(host, 10);
        assertEquals(IDLE, valve.getMode());
        assertPorts(host, 0, 0, 0);
    }

    @Test
    void packetIndexWrapsAndPlayersOutOfRangeChangeNothing() {
        Host host = valveOnPipeLine();
        DirectionalValveBlockEntity valve = (DirectionalValveBlockEntity) host.level.getBlockEntity(VALVE);
        // Index 4 and index -1 both lie outside the three modes, yet they still pick a mode: 4
        // lands on EXTEND and -1 on RETRACT.
        send(4);
        assertEquals(EXTEND, valve.getMode());
        send(-1);
        assertEquals(RETRACT, valve.getMode());

        // Walking away mid-drag cancels the hold: nothing is sent and the lever snaps back to the mode.
        host.useItemOn(VALVE, EAST);
        aim(host, 30);
        host.tick(2);
        DirectionalValveBlockEntity client = (DirectionalValveBlockEntity) host.clientLevel.getBlockEntity(VALVE);
        // Two ticks into the hold, the client lever already sits at the aimed 30 degrees, which
        // shows the drag is live before the player leaves.
        assertEquals(30, client.getClientAngle(1), 1e-3);
        // Moving 10 blocks east puts the player out of reach. One tick later the server still
        // holds RETRACT, and the client angle snaps to RETRACT's -LEVER_ANGLE_DEG at partial ticks
        // 0 and 1 alike.
        host.player.setPos(host.player.position().add(10, 0, 0));
        host.tick(1);
        assertEquals(RETRACT, valve.getMode());
        assertEquals(-DirectionalValveBlockEntity.LEVER_ANGLE_DEG, client.getClientAngle(0));
        assertEquals(-DirectionalValveBlockEntity.LEVER_ANGLE_DEG, client.getClientAngle(1));

        // From this far away, the packet asking for EXTEND leaves the mode at RETRACT.
        send(EXTEND.ordinal());
        assertEquals(RETRACT, valve.getMode());
    }

    @Test
    void wrenchFlipsInvertedKeepsTheModeAndSwapsTheSidePorts() {
        Host host = valveOnPipeLine();
        DirectionalValveBlockEntity valve = (DirectionalValveBlockEntity) host.level.getBlockEntity(VALVE);
        send(EXTEND.ordinal());
        host.hold(new ItemStack(new WrenchItem(new Item.Properties())));
        host.useItemOn(VALVE, Direction.UP);

        // The wrench on the top face toggles INVERTED in place. The same block entity object
        // remains, so EXTEND is kept, but its pressure now leaves by the north port instead of the
        // south, and a lever click at pitch 1.2 plays at the valve.
        assertTrue(host.level.getBlockState(VALVE).getValue(DirectionalValveBlock.INVERTED));
        assertSame(valve, host.level.getBlockEntity(VALVE));
        assertEquals(EXTEND, valve.getMode());
        assertPorts(host, PUMP_SPEED, PUMP_SPEED, 0);
        assertTrue(host.level.playedSounds.stream().anyMatch(s -> s.sound() == SoundEvents.LEVER_CLICK && s.pos().equals(VALVE) && s.pitch() == 1.2f));
    }

    @Test
    void gogglesShowTheModeAndTheRendererTiltsTheLeverForEachFacing() {
        Host host = valveOnPipeLine();
        send(RETRACT.ordinal());
        List<Component> tooltip = new ArrayList<>();
        // The tooltip is read from the client block entity, so the packet's mode must have synced
        // to the client. The line is the key with the mode name appended, coloured red for
        // RETRACT.
        assertTrue(((DirectionalValveBlockEntity) host.clientLevel.getBlockEntity(VALVE)).addToGoggleTooltip(tooltip, false));
        assertEquals("tooltip.createunderpressure.directional_valve.modeRETRACT", tooltip.getFirst().getString());
        assertEquals(new TextColor(SimColors.STRESSED_RED), tooltip.getFirst().getStyle().getColor());

        @SuppressWarnings("unchecked")
        BlockEntityRenderer<DirectionalValveBlockEntity> renderer = ((BlockEntityRendererProvider<DirectionalValveBlockEntity>)
            Loader.blockEntityRenderers().get(UPBlockEntities.DIRECTIONAL_VALVE.get())).create(new BlockEntityRendererProvider.Context());
        float angle = 30;
        for (Direction facing : new Direction[] {NORTH, SOUTH, WEST, EAST}) {
            // Each facing gets its own spot, two blocks apart along x by its ordinal, so the four
            // valves never share a position.
            BlockPos pos = new BlockPos(10 + facing.ordinal() * 2, 64, 10);
            host.level.setBlockAndUpdate(pos, UPBlocks.DIRECTIONAL_VALVE.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing));
            DirectionalValveBlockEntity be = (DirectionalValveBlockEntity) host.clientLevel.getBlockEntity(pos);
            // Setting the controlled angle and ticking once gives the client angle that render
            // reads at partial tick 1.
            be.updateControlledByPlayer(angle);
            be.tick();
            MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
            renderer.render(be, 1, new PoseStack(), buffers, 0xF000F0, 0);
            // A positive angle leans the lever's up axis toward the facing's counter-clockwise side.
            Vector3f up = buffers.drawn().getLast().pose().transformDirection(new Vector3f(0, 1, 0));
            Vec3 side = Vec3.atLowerCornerOf(facing.getCounterClockWise().getNormal());
            double rad = Math.toRadians(angle);
            // For 30 degrees, the up axis of the last draw's pose should have sin 30 = 0.5 along
            // the counter-clockwise side and cos 30 ≈ 0.866 vertically.
            assertEquals(Math.sin(rad), up.x() * side.x + up.z() * side.z, 1e-5, facing.toString());
            assertEquals(Math.cos(rad), up.y(), 1e-5, facing.toString());
        }
    }

    @Test
    void modeSurvivesSaveAndLoad() {
        Host host = valveOnPipeLine();
        send(RETRACT.ordinal());
        Level level = host.level;
        // The tag from the server block entity is loaded into a block entity in a fresh Host, so
        // only the tag can carry the mode across.
        CompoundTag saved = level.getBlockEntity(VALVE).saveWithoutMetadata(level.registryAccess());

        Host other = Host.start();
        // Setting the same block state creates the empty block entity that loadWithComponents then
        // fills.
        other.level.setBlockAndUpdate(VALVE, level.getBlockState(VALVE));
        DirectionalValveBlockEntity loaded = (DirectionalValveBlockEntity) other.level.getBlockEntity(VALVE);
        loaded.loadWithComponents(saved, other.level.registryAccess());
        assertEquals(RETRACT, loaded.getMode());
        // A tag without a mode reads as IDLE.
        loaded.loadWithComponents(new CompoundTag(), other.level.registryAccess());
        assertEquals(IDLE, loaded.getMode());
    }

    /** Builds the pipe line, places the valve from its item on the pipe and stands the player east of it. */
    static Host valveOnPipeLine() {
        Host host = Host.start();
        host.level.setBlockAndUpdate(PUMP, AllBlocks.MECHANICAL_PUMP.defaultBlockState().setValue(PumpBlock.FACING, EAST));
        host.level.setBlockAndUpdate(PIPE, AllBlocks.FLUID_PIPE.defaultBlockState());
        ItemStack valves = new ItemStack(UPItems.DIRECTIONAL_VALVE.get(), 2);
        host.hold(valves);
        // Using the item on the pipe's east face places the valve one block further east, facing
        // east, and uses one of the two items.
        host.useItemOn(PIPE, EAST);
        assertEquals(EAST, host.level.getBlockState(VALVE).getValue(BlockStateProperties.HORIZONTAL_FACING));
        assertEquals(1, valves.getCount());
        // With an empty hand, later useItemOn calls on the valve act on its lever instead of using
        // a valve item.
        host.hold(ItemStack.EMPTY);
        // assertPorts reads the arriving pressure in these side-port pipes.
        host.level.setBlockAndUpdate(VALVE.relative(NORTH), AllBlocks.FLUID_PIPE.defaultBlockState());
        host.level.setBlockAndUpdate(VALVE.relative(SOUTH), AllBlocks.FLUID_PIPE.defaultBlockState());
        ((PumpBlockEntity) host.level.getBlockEntity(PUMP)).setSpeed(PUMP_SPEED);
        // The player stands 3.5 blocks east of the valve, on its centre line. aim computes the
        // look from this eye position.
        host.player.setPos(new Vec3(VALVE.getX() + 3.5, VALVE.getY(), VALVE.getZ() + 0.5));
        return host;
    }

    /** Grabs the lever, drags it to the given angle and lets go. */
    static void pull(Host host, double deg) {
        host.useItemOn(VALVE, EAST);
        aim(host, deg);
        // Two ticks let the hold follow the aim before release, and the tick after release lets
        // the chosen mode take effect.
        host.tick(2);
        host.release();
        host.tick(1);
    }

    // Looks at the point of the lever's swing plane where a lever tilted by deg points.
    static void aim(Host host, double deg) {
        Vec3 pivot = new Vec3(VALVE.getX() + 0.5, VALVE.getY() + 0.9145375, VALVE.getZ() + 0.5);
        Vec3 tilt = Vec3.atLowerCornerOf(EAST.getCounterClockWise().getNormal());
        // The target is 0.4 above the pivot, shifted toward the facing's counter-clockwise side by
        // 0.4·tan(deg), so the pivot-to-target line leans deg from vertical. For 30 degrees the
        // shift is about 0.231.
        Vec3 d = pivot.add(tilt.scale(0.4 * Math.tan(Math.toRadians(deg)))).add(0, 0.4, 0).subtract(host.player.getEyePosition());
        // Yaw is atan2(-x, z) and pitch is asin(-y/|d|), following Minecraft's look angles, where
        // a positive pitch looks down.
        host.player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        host.player.setXRot((float) Math.toDegrees(Math.asin(-d.y / d.length())));
    }

    /**
     * The index is passed through unchanged, so values outside the mode range reach the server's
     * handling as they are.
     */
    static void send(int index) {
        VeilPacketManager.server().sendPacket(new ValveDirectionPacket(VALVE, index));
    }

    // Pressure entering the input, leaving by the north / south side ports and arriving in the pipes there.
    static void assertPorts(Host host, float input, float north, float south) {
        // Inbound pressure is read on the receiving side and outbound pressure on the valve's
        // sending side, so each side port is checked at both ends of its joint.
        assertEquals(input, pressure(host, VALVE, WEST, true), "input");
        assertEquals(north, pressure(host, VALVE, NORTH, false), "north port");
        assertEquals(north, pressure(host, VALVE.relative(NORTH), SOUTH, true), "north pipe");
        assertEquals(south, pressure(host, VALVE, SOUTH, false), "south port");
        assertEquals(south, pressure(host, VALVE.relative(SOUTH), NORTH, true), "south pipe");
    }

    static float pressure(Host host, BlockPos pos, Direction side, boolean inbound) {
        // get(true) gives the inbound value of the connection on that side, and get(false) the
        // outbound value.
        PipeConnection connection = BlockEntityBehaviour.get(host.level, pos, FluidTransportBehaviour.TYPE).getConnection(side);
        return connection.getPressure().get(inbound);
    }
}
