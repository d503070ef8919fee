/*
 * Pushes fluid pressure from a hose connector into the pipe network in front of it, on the server
 * only. When due, a breadth-first walk from the block the connector faces caches the reachable
 * pipes and the fastest adjacent pump. Every tick, pressure then goes into each cached pipe,
 * pulling when that pump's speed is negative. The cache is rebuilt on the first tick, on the tick
 * after forceCacheUpdate, and otherwise every 41st tick.
 */
package dev.elbemex.underpressure.content.blocks.common.hose;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.elbemex.underpressure.content.blocks.common.hose.connector.HoseConnectorBlockEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class HoseFluidTransferBehaviour extends BlockEntityBehaviour {
    /**
     * Maps each pipe position to that pipe's face pointing back toward the pipe or connector it
     * was reached from; pressure is applied on that face.
     */
    private final Map<BlockPos, Direction> cachedPipes = new HashMap<>();
    private boolean cacheValid = false;
    /**
     * Counts down once per tick while the cache is valid; a rebuild happens when it is read as 0,
     * so with the reset to 40 rebuilds fall on every 41st tick.
     */
    private int topologyRefreshTimer = 0;

    /**
     * Signed speed of the adjacent pump with the largest magnitude seen in the last rebuild; 0
     * when there is none.
     */
    private float pumpSpeed = 0f;

    public HoseFluidTransferBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return new BehaviourType<>();
    }

    @Override
    public void tick() {
        super.tick();
        if (getWorld().isClientSide) return;

        if (!cacheValid || topologyRefreshTimer-- <= 0) {
            rebuildTopologyCache();
            topologyRefreshTimer = 40;
            cacheValid = true;
        }

        if (!cachedPipes.isEmpty()) {
            applyCachedPressure();
        }
    }

    public void forceCacheUpdate() {
        cacheValid = false;
    }

    private void rebuildTopologyCache() {
        cachedPipes.clear();
        pumpSpeed = 0f;

        Level level = getWorld();
        // The cast requires the owning block entity to be a hose connector; its FACING side picks
        // the pipe where the walk starts.
        HoseConnectorBlockEntity connector = (HoseConnectorBlockEntity) blockEntity;
        Direction connectionSide = connector.getBlockState().getValue(BlockStateProperties.FACING);
        BlockPos startPos = connector.getBlockPos().relative(connectionSide);

        FluidTransportBehaviour startPipe = FluidPropagator.getPipe(level, startPos);
        // With no pipe in front, the cache stays empty and tick applies no pressure.
        if (startPipe == null) return;

        Queue<BlockPos> frontier = new LinkedList<>();
        Set<BlockPos> visited = new HashSet<>();

        frontier.add(startPos);
        visited.add(startPos);
        cachedPipes.put(startPos, connectionSide.getOpposite());

        // The limit is only checked before each dequeue, so one expansion can push visited a few
        // entries past 256.
        final int maxBlocks = 256;

        // Breadth-first walk over connected pipes, remembering the strongest adjacent pump
        while (!frontier.isEmpty() && visited.size() < maxBlocks) {
            BlockPos currentPos = frontier.poll();
            FluidTransportBehaviour currentPipe = FluidPropagator.getPipe(level, currentPos);
            if (currentPipe == null) continue;

            for (Direction side : Direction.values()) {
                if (!currentPipe.canHaveFlowToward(currentPipe.blockEntity.getBlockState(), side))
                    continue;

                BlockPos neighborPos = currentPos.relative(side);
                if (visited.contains(neighborPos)) continue;

                FluidTransportBehaviour neighborPipe = FluidPropagator.getPipe(level, neighborPos);

                // Pumps are never cached as pipes. A neighbour must also accept flow on its face
                // toward the current pipe, or it is only tested as a pump below.
                if (neighborPipe != null && !(neighborPipe.blockEntity instanceof PumpBlockEntity)
                        && neighborPipe.canHaveFlowToward(neighborPipe.blockEntity.getBlockState(), side.getOpposite())) {

                    visited.add(neighborPos);
                    frontier.add(neighborPos);
                    cachedPipes.put(neighborPos, side.getOpposite());
                    continue;
                }

                BlockEntity be = level.getBlockEntity(neighborPos);
                if (be instanceof PumpBlockEntity pump) {
                    float speed = pump.getSpeed();
                    // Comparing magnitudes keeps the sign: speeds 64 and -128 leave -128, which
                    // later means pulling.
                    if (Math.abs(speed) > Math.abs(pumpSpeed)) {
                        pumpSpeed = speed;
                    }
                }
            }
        }
    }

    private void applyCachedPressure() {
        HoseConnectorBlockEntity connector = (HoseConnectorBlockEntity) blockEntity;

        // Nothing is pushed while the connector's tank is empty and it has no partner.
        if (connector.getFluidHandler().getFluidInTank(0).isEmpty() && connector.getPartnerPos() == null)
            return;

        boolean isPulling = pumpSpeed < 0;

        // With no pump the pressure is 1; a speed of 128 or -128 gives 0.5, and 256 gives 1.
        float pressureScale = pumpSpeed == 0 ? 1f : Math.abs(pumpSpeed) / 256f;
        float appliedPressure = 1f * pressureScale;

        // Pressure is added again each tick to every cached pipe that still exists.
        for (Map.Entry<BlockPos, Direction> entry : cachedPipes.entrySet()) {
            FluidTransportBehaviour pipe = FluidPropagator.getPipe(getWorld(), entry.getKey());
            if (pipe != null) {
                pipe.addPressure(entry.getValue(), isPulling, appliedPressure);
            }
        }
    }
}
