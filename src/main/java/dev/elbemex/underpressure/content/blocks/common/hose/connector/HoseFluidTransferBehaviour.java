/*
 * Adapts Create's fluid transport to a hose connector so pipes interact only with its back face.
 * Flow toward the back is allowed only when the connector has a partner and asks to drive back
 * pressure. Fluid offered outward comes from the connector's shared tank. Each tick the pumping
 * end writes its pump speed into the back connection's pressure, and a static hook invalidates the
 * fluid topology when a neighbour on the facing axis changes.
 */
package dev.elbemex.underpressure.content.blocks.common.hose.connector;

import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.PipeConnection;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

public class HoseFluidTransferBehaviour extends FluidTransportBehaviour {

    private final HoseConnectorBlockEntity hoseConnectorBlockEntity;

    public HoseFluidTransferBehaviour(HoseConnectorBlockEntity hoseConnectorBlockEntity, SmartBlockEntity be) {
        super(be);
        this.hoseConnectorBlockEntity = hoseConnectorBlockEntity;
    }

    @Override
    public boolean canHaveFlowToward(BlockState state, Direction direction) {
        // A block that is not a hose connector, or a connector with no partner, allows flow toward
        // no face.
        if (!(state.getBlock() instanceof HoseConnectorBlock)) return false;
        if (hoseConnectorBlockEntity.partnerPos == null) return false;
        return direction == hoseConnectorBlockEntity.getBack() && hoseConnectorBlockEntity.shouldDriveBackPressure();
    }

    @Override
    public void tick() {
        super.tick();
        // interfaces stays null until the superclass has built its connections, and an unpartnered
        // connector has nothing to pressurise.
        if (interfaces == null || hoseConnectorBlockEntity.partnerPos == null) return;
        // Only a connector whose pumpSide is 1 writes pressure; any other value leaves the
        // superclass result as is.
        if (hoseConnectorBlockEntity.pumpSide != 1) return;
        if (!hoseConnectorBlockEntity.shouldApplyPressure()) return;
        Direction back = hoseConnectorBlockEntity.getBack();
        boolean pull = hoseConnectorBlockEntity.isPulling();
        float speed = hoseConnectorBlockEntity.getActivePumpSpeed();
        for (Map.Entry<Direction, PipeConnection> e : interfaces.entrySet()) {
            if (e.getKey() != back || e.getValue() == null) continue;
            var p = e.getValue().getPressure();
            if (p == null) continue;
            // The pull flag picks which side gets the speed and the other is zeroed, so pull=true,
            // speed=16 gives (true→16, false→0) and a stale reverse value cannot remain.
            p.set(pull, speed);
            p.set(!pull, 0f);
        }
    }

    @Override
    public FluidStack getProvidedOutwardFluid(Direction side) {
        // Any face other than the back offers no fluid.
        if (side != hoseConnectorBlockEntity.getBack()) return FluidStack.EMPTY;
        return hoseConnectorBlockEntity.getSharedTankFluidForPipeOutput();
    }

    static void onPipeChangeNearby(HoseConnectorBlockEntity conn, Direction side) {
        if (conn == null || conn.getLevel() == null) return;
        BlockState state = conn.getBlockState();
        if (!(state.getBlock() instanceof HoseConnectorBlock)) return;
        Direction facing = state.getValue(HoseConnectorBlock.FACING);
        // Only neighbours in front or behind trigger a topology rebuild; sideways changes are
        // ignored.
        if (side.getAxis() == facing.getAxis())
            conn.invalidateFluidTopology();
    }
}
