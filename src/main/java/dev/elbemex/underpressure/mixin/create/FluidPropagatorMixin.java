/*
 * Hooks the end of Create's pipe change propagation and walks the connected pipe network
 * breadth-first from the changed pipe. It calls onPipeNetworkChanged once on each adjacent
 * cylinder that is a controller and is not distributing. Each call passes the cylinder face that
 * touches the pipe. The walk stops growing once the visited count reaches Create's pump range.
 */
package dev.elbemex.underpressure.mixin.create;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;

import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.AbstractCylinderBlockEntity;

import java.util.ArrayDeque;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FluidPropagator.class)
public abstract class FluidPropagatorMixin {

    @Inject(method = "propagateChangedPipe", at = @At("TAIL"))
    private static void underpressure$discoverCylinders(LevelAccessor world, BlockPos pipePos,
                                                         BlockState pipeState, CallbackInfo ci) {
        // The scan needs isLoaded and block entity lookups, so accessors that are not a full Level
        // are skipped.
        if(!(world instanceof Level level)) return;
        underpressure$scanForCylinders(level, pipePos);
    }

    // Walks the pipe network from the changed pipe and notifies each attached controller cylinder once.
    @Unique
    private static void underpressure$scanForCylinders(Level level, BlockPos startPos) {
        // notified is kept apart from visited because one cylinder can border several pipes in the
        // network, and it must get only one call per scan.
        var frontier = new ArrayDeque<BlockPos>();
        var visited = new HashSet<BlockPos>();
        var notified = new HashSet<BlockPos>();
        frontier.add(startPos);
        while(!frontier.isEmpty()) {
            var current = frontier.poll();
            // Marking a position visited when it is taken from the queue drops positions that were
            // queued twice before being processed.
            if(!visited.add(current)) continue;
            // Unloaded positions are never read, so the walk stops at unloaded chunks.
            if(!level.isLoaded(current)) continue;
            FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, current);
            if(pipe == null) continue;
            var currentState = level.getBlockState(current);
            for(Direction d : FluidPropagator.getPipeConnections(currentState, pipe)) {
                BlockPos target = current.relative(d);
                BlockEntity be = level.getBlockEntity(target);
                if(be instanceof AbstractCylinderBlockEntity cylinder) {
                    // After a notification, continue skips the pipe checks for that neighbour. A
                    // cylinder that was already notified, is not a controller, or is distributing
                    // falls through to them instead.
                    if(cylinder.isController() && !cylinder.isDistributing()) {
                        if(notified.add(cylinder.getBlockPos())) {
                            cylinder.onPipeNetworkChanged(d.getOpposite());
                            continue;
                        }
                    }
                }
                if(visited.contains(target)) continue;
                FluidTransportBehaviour targetPipe = FluidPropagator.getPipe(level, target);
                if(targetPipe == null) continue;
                // Once visited reaches the pump range, no new positions are queued, though entries
                // already in the frontier are still processed. With a range of 16, the frontier
                // stops growing after 16 positions have been visited.
                if (visited.size() >= FluidPropagator.getPumpRange()) continue;
                frontier.add(target);
            }
        }
    }
}
