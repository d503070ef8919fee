// Stand-in for Create's FluidPropagator: walks pipe networks and spreads pump pressure through them.
package com.simibubi.create.content.fluids;

import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;

public class FluidPropagator {
    // Create's default mechanical pump range (server config)
    public static final int PUMP_RANGE = 16;

    /**
     * Rebuilds the network around a changed pipe: refreshes the faces of every connected pipe, wipes
     * their pressure and lets each running pump in the network push (or pull) again.
     */
    public static void propagateChangedPipe(LevelAccessor world, BlockPos pipePos, BlockState pipeState) {
        // The changed pipe may be gone already, so its neighbours seed the walk as well.
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        frontier.add(pipePos);
        for (Direction d : Direction.values())
            frontier.add(pipePos.relative(d));
        Set<BlockPos> visited = new HashSet<>();
        Set<BlockPos> pumps = new LinkedHashSet<>();
        int limit = getPumpRange() * getPumpRange();
        while (!frontier.isEmpty() && visited.size() < limit) {
            BlockPos pos = frontier.poll();
            if (!visited.add(pos))
                continue;
            if (world.getBlockEntity(pos) instanceof PumpBlockEntity)
                pumps.add(pos);
            FluidTransportBehaviour pipe = getPipe(world, pos);
            if (pipe == null)
                continue;
            pipe.createConnectionData();
            pipe.wipePressure();
            for (Direction d : getPipeConnections(world.getBlockState(pos), pipe)) {
                BlockPos target = pos.relative(d);
                if (isConnected(world, target, d.getOpposite()))
                    frontier.add(target);
            }
        }
        for (BlockPos pumpPos : pumps)
            if (world.getBlockEntity(pumpPos) instanceof PumpBlockEntity pump && pump.getSpeed() != 0)
                distributePressure(world, pumpPos, pump);
    }

    /**
     * Spreads a pump's pressure (its speed) through the pipes on its two ends, up to the pump range.
     * On the push side a pipe gets inbound pressure on the face it is entered by and outbound on the
     * faces it is left by; on the pull side the reverse. A face that refuses pressure stops the spread.
     */
    private static void distributePressure(LevelAccessor world, BlockPos pumpPos, PumpBlockEntity pump) {
        float pressure = Math.abs(pump.getSpeed());
        Direction pushFace = pump.getPushFace();
        for (Direction face : new Direction[] {pushFace, pushFace.getOpposite()})
            spread(world, pumpPos, face, face == pushFace, pressure);
    }

    private static void spread(LevelAccessor world, BlockPos pumpPos, Direction face, boolean push, float pressure) {
        record Step(BlockPos pos, Direction entry, int distance) {}
        ArrayDeque<Step> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        visited.add(pumpPos);
        if (isConnected(world, pumpPos.relative(face), face.getOpposite()))
            queue.add(new Step(pumpPos.relative(face), face.getOpposite(), 1));
        while (!queue.isEmpty()) {
            Step step = queue.poll();
            if (!visited.add(step.pos()))
                continue;
            FluidTransportBehaviour pipe = getPipe(world, step.pos());
            if (!applyPressure(pipe, step.entry(), push, pressure) || step.distance() >= getPumpRange())
                continue;
            for (Direction d : getPipeConnections(world.getBlockState(step.pos()), pipe)) {
                BlockPos target = step.pos().relative(d);
                if (d == step.entry() || visited.contains(target))
                    continue;
                // Pipe ends (handlers, open ends) get the pressure too, but the spread stops there.
                if (applyPressure(pipe, d, !push, pressure) && isConnected(world, target, d.getOpposite()))
                    queue.add(new Step(target, d.getOpposite(), step.distance() + 1));
            }
        }
    }

    // Adds pressure on a face and reports whether the face took it.
    private static boolean applyPressure(FluidTransportBehaviour pipe, Direction side, boolean inbound, float amount) {
        PipeConnection connection = pipe.getConnection(side);
        float before = connection == null ? 0 : connection.getPressure().get(inbound);
        pipe.addPressure(side, inbound, amount);
        connection = pipe.getConnection(side);
        return connection != null && connection.getPressure().get(inbound) > before;
    }

    /**
     * Moves fluid that entered the network at (pos, sourceFace) to its outlets, nearest first: the
     * fluid handlers at the pipe ends, then open ends (which spill it). Ends whose inbound pressure
     * outweighs their outbound pressure are sources, not outlets. Returns the amount placed.
     */
    public static int fillOutlets(Level world, BlockPos pos, Direction sourceFace, FluidStack stack) {
        BlockPos sourceBlock = pos.relative(sourceFace);
        List<IFluidHandler> handlers = new ArrayList<>();
        boolean openEnd = false;
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        frontier.add(pos);
        while (!frontier.isEmpty() && visited.size() < getPumpRange() * getPumpRange()) {
            BlockPos current = frontier.poll();
            FluidTransportBehaviour pipe = getPipe(world, current);
            if (pipe == null || !visited.add(current))
                continue;
            for (Direction d : getPipeConnections(world.getBlockState(current), pipe)) {
                BlockPos target = current.relative(d);
                if (isConnected(world, target, d.getOpposite())) {
                    frontier.add(target);
                    continue;
                }
                PipeConnection end = pipe.getConnection(d);
                if (target.equals(sourceBlock) || end == null || end.getPressure().getFirst() > end.getPressure().getSecond())
                    continue;
                IFluidHandler handler = getFluidHandler(world, target, d.getOpposite());
                if (handler != null)
                    handlers.add(handler);
                else if (world.getBlockState(target).isAir())
                    openEnd = true;
            }
        }
        int placed = 0;
        for (IFluidHandler handler : handlers) {
            if (placed >= stack.getAmount())
                break;
            placed += handler.fill(stack.copyWithAmount(stack.getAmount() - placed), FluidAction.EXECUTE);
        }
        return openEnd ? stack.getAmount() : placed;
    }

    public static IFluidHandler getFluidHandler(BlockGetter world, BlockPos pos, Direction side) {
        if (!(world instanceof Level level) || world.getBlockEntity(pos) == null)
            return null;
        return level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
    }

    // Whether the pipe at pos has a face open toward the given side.
    public static boolean isConnected(BlockGetter world, BlockPos pos, Direction side) {
        FluidTransportBehaviour pipe = getPipe(world, pos);
        return pipe != null && pipe.canHaveFlowToward(world.getBlockState(pos), side);
    }

    public static FluidTransportBehaviour getPipe(BlockGetter reader, BlockPos pos) {
        return BlockEntityBehaviour.get(reader, pos, FluidTransportBehaviour.TYPE);
    }

    public static List<Direction> getPipeConnections(BlockState state, FluidTransportBehaviour pipe) {
        List<Direction> list = new ArrayList<>();
        for (Direction d : Direction.values())
            if (pipe.canHaveFlowToward(state, d))
                list.add(d);
        return list;
    }

    public static boolean hasFluidCapability(BlockGetter world, BlockPos pos, Direction side) {
        return getFluidHandler(world, pos, side) != null;
    }

    public static int getPumpRange() {
        // Fixed here; Create reads the mechanical pump range from its server config.
        return PUMP_RANGE;
    }
}
