// Stand-in for Create's FluidTransportBehaviour: a pipe-like block entity's faces and their pressures.
package com.simibubi.create.content.fluids;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;

public abstract class FluidTransportBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FluidTransportBehaviour> TYPE = new BehaviourType<>("fluid_transport");

    /** Connections on the faces that can carry flow; null until first created. */
    public Map<Direction, PipeConnection> interfaces;

    public enum AttachmentTypes {
        NONE, DETAILED_CONNECTION, DRAIN
    }

    public FluidTransportBehaviour(SmartBlockEntity be) {
        super(be);
    }

    public abstract boolean canHaveFlowToward(BlockState state, Direction direction);

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Override
    public void initialize() {
        super.initialize();
        createConnectionData();
    }

    /**
     * Refreshes the faces, then moves fluid on the server: a face with inbound pressure toward a
     * fluid handler that is not a pipe drains it, and a face of this block with outbound pressure that
     * provides fluid drains this block; the fluid goes to the network's outlets (FluidPropagator).
     */
    @Override
    public void tick() {
        super.tick();
        createConnectionData();
        Level world = getWorld();
        if (world == null || world.isClientSide)
            return;
        BlockPos pos = getPos();
        for (Map.Entry<Direction, PipeConnection> entry : new ArrayList<>(interfaces.entrySet())) {
            Direction side = entry.getKey();
            Couple<Float> pressure = entry.getValue().getPressure();
            BlockPos neighbour = pos.relative(side);
            IFluidHandler source = null;
            float rate = 0;
            if (pressure.getFirst() > 0 && !FluidPropagator.isConnected(world, neighbour, side.getOpposite())) {
                source = FluidPropagator.getFluidHandler(world, neighbour, side.getOpposite());
                rate = pressure.getFirst();
            } else if (pressure.getSecond() > 0 && !getProvidedOutwardFluid(side).isEmpty()) {
                source = FluidPropagator.getFluidHandler(world, pos, side);
                rate = pressure.getSecond();
            }
            if (source == null)
                continue;
            FluidStack offered = source.drain((int) Math.min(Math.ceil(rate), 1000), FluidAction.SIMULATE);
            if (offered.isEmpty())
                continue;
            // Fluid reaches the outlets at once; in Create a face carries a flow that must advance
            // first.
            int moved = FluidPropagator.fillOutlets(world, pos, side, offered);
            if (moved > 0)
                source.drain(moved, FluidAction.EXECUTE);
        }
    }

    /** Adds connections for faces that now carry flow and drops the others. */
    public void createConnectionData() {
        if (interfaces == null)
            interfaces = new EnumMap<>(Direction.class);
        BlockState state = blockEntity.getBlockState();
        for (Direction d : Direction.values()) {
            if (canHaveFlowToward(state, d))
                interfaces.computeIfAbsent(d, PipeConnection::new);
            else
                interfaces.remove(d);
        }
    }

    public PipeConnection getConnection(Direction side) {
        if (interfaces == null)
            createConnectionData();
        return interfaces.get(side);
    }

    public void addPressure(Direction side, boolean inbound, float pressure) {
        PipeConnection connection = getConnection(side);
        if (connection != null)
            connection.addPressure(inbound, pressure);
    }

    public void wipePressure() {
        if (interfaces != null)
            interfaces.values().forEach(PipeConnection::wipePressure);
    }

    /** Fluid this block offers to a pipe on that side; a plain pipe stores none. */
    public FluidStack getProvidedOutwardFluid(Direction side) {
        return FluidStack.EMPTY;
    }
}
