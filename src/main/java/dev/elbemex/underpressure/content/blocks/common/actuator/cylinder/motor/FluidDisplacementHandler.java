package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Pushes the pressure of a displacing chamber into the Create pipes attached to its controller.
 *
 * <p>The controller's own transport behaviour opens no face to the network, so the pipes are
 * pressed from outside the way a pump presses its output side: each pipe reached from the
 * controller gets inbound pressure on the side it was reached from and outbound pressure on its
 * other open sides. The pipe beside the controller then draws the displaced fluid out of the
 * controller's fluid handler and the network carries it away.
 */
public final class FluidDisplacementHandler {

    /**
     * Static helper only; it is never instantiated.
     */
    private FluidDisplacementHandler() {}

    /**
     * Presses {@code pressure} into the pipe network around the controller at {@code plot}.
     * Ports are the four faces across the cylinder axis; along {@code facing} the controller
     * touches the next barrel segment and the anchor side.
     */
    public static void distributePressure(Level level, BlockPos plot, Direction facing, float pressure) {
        // A zero push would add nothing, so the walk is skipped.
        if (level.isClientSide || pressure <= 0) return;

        // Pipe position -> the side facing back toward where the walk reached it.
        Map<BlockPos, Direction> arrival = new HashMap<>();
        // Pipe position -> its distance from the controller in pipes.
        Map<BlockPos, Integer> distance = new HashMap<>();
        // Pipes queued for the walk. Each one already has its arrival side and distance recorded.
        Queue<BlockPos> frontier = new ArrayDeque<>();

        // Faces along the cylinder axis are skipped. Only the four side ports can feed pipes.
        for (Direction side : Direction.values()) {
            if (side.getAxis() == facing.getAxis()) continue;
            BlockPos pipePos = plot.relative(side);
            // Only a pipe that connects back toward the controller is attached to it.
            if (connectsToward(level, pipePos, side.getOpposite())) {
                // As a pump does, the network is reset first, so this press replaces the last.
                FluidPropagator.propagateChangedPipe(level, pipePos, level.getBlockState(pipePos));
                // The arrival side gets the inbound push when this pipe is dequeued.
                arrival.put(pipePos, side.getOpposite());
                // A pipe directly beside the controller counts as distance 1.
                distance.put(pipePos, 1);
                frontier.add(pipePos);
            }
        }

        // Breadth-first walk over connected pipes, reaching as far from the controller as a pump
        // reaches from itself.
        int range = FluidPropagator.getPumpRange();
        while (!frontier.isEmpty()) {
            BlockPos currentPos = frontier.poll();
            FluidTransportBehaviour currentPipe = FluidPropagator.getPipe(level, currentPos);
            // The pipe may have been removed since it was queued. If so, it is skipped without
            // pressure.
            if (currentPipe == null) continue;
            Direction from = arrival.get(currentPos);
            currentPipe.addPressure(from, true, pressure);

            for (Direction side : Direction.values()) {
                // The side the push came in on gets no outward push.
                if (side == from) continue;
                // Sides that cannot carry flow get no pressure and are not explored.
                if (!currentPipe.canHaveFlowToward(currentPipe.blockEntity.getBlockState(), side)) continue;
                BlockPos neighborPos = currentPos.relative(side);
                // Never push back into the displacing controller.
                if (neighborPos.equals(plot)) continue;
                if (FluidPropagator.getPipe(level, neighborPos) == null) {
                    // An open end or a tank: the outward push lets the fluid leave the network
                    // there.
                    currentPipe.addPressure(side, false, pressure);
                    continue;
                }
                // A pipe already reached keeps the pressure it got; the walk stops at the range.
                if (arrival.containsKey(neighborPos) || distance.get(currentPos) >= range) continue;
                // A neighbouring pipe that does not open back toward this one is not part of the
                // path, so it gets no push either way.
                if (connectsToward(level, neighborPos, side.getOpposite())) {
                    currentPipe.addPressure(side, false, pressure);
                    arrival.put(neighborPos, side.getOpposite());
                    distance.put(neighborPos, distance.get(currentPos) + 1);
                    frontier.add(neighborPos);
                }
            }
        }
    }

    /** True if a pipe stands at {@code pos} and can carry flow toward {@code side}. */
    private static boolean connectsToward(Level level, BlockPos pos, Direction side) {
        // This checks only the pipe at pos and its flow toward side. The neighbour's side is
        // checked separately by the caller.
        FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, pos);
        return pipe != null && pipe.canHaveFlowToward(pipe.blockEntity.getBlockState(), side);
    }
}
