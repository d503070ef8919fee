package dev.elbemex.underpressure.content.blocks.common.hose.connector;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Façade fluid handler that routes every call through the owner's shared tank, so
 *  fill/drain land in the same pool regardless of which side a caller uses. Also records
 *  external input on fill() for back-face and direct pushes. */
class HoseFluidHandler implements IFluidHandler {
    private final HoseConnectorBlockEntity owner;
    @Nullable private final Direction side;

    HoseFluidHandler(HoseConnectorBlockEntity owner, @Nullable Direction side) {
        this.owner = owner;
        this.side = side;
    }

    private IFluidHandler shared() {
        return owner.getSharedTank().getPrimaryHandler();
    }

    @Override
    public int getTanks() { return shared().getTanks(); }

    @Override
    public @NotNull FluidStack getFluidInTank(int t) { return shared().getFluidInTank(t); }

    @Override
    public int getTankCapacity(int t) { return shared().getTankCapacity(t); }

    @Override
    public boolean isFluidValid(int t, @NotNull FluidStack stack) { return shared().isFluidValid(t, stack); }

    @Override
    public int fill(@NotNull FluidStack resource, @NotNull FluidAction action) {
        // Null side never matches the back face here, since null is handled as direct access.
        boolean backFace = side == owner.getBack();
        boolean directAccess = side == null;
        // While not pulling, only back-face or direct callers may fill; other faces get zero.
        if (!owner.isPulling() && !backFace && !directAccess) return 0;
        IFluidHandler tank = shared();
        // Capture "was full" before fill so a push at capacity is still recorded.
        boolean tankFull = tank.getFluidInTank(0).getAmount() >= HoseConnectorBlockEntity.TANK_CAPACITY;
        int filled = tank.fill(resource, action);
        if (!resource.isEmpty() && (backFace || directAccess)) {
            // Back-face and direct pushes count as attempted input even if the tank
            // was already at capacity.
            if ((filled > 0 && action.execute()) || tankFull) {
                // Records at least the offered amount, so a refused push into a full tank still
                // counts its full size.
                owner.recordExternalInput(Math.max(filled, resource.getAmount()), true);
            }
        }
        return filled;
    }

    @Override
    public @NotNull FluidStack drain(@NotNull FluidStack resource, @NotNull FluidAction action) {
        boolean backFace = side == owner.getBack();
        // Non-back faces drain only when a pump side is set and the owner is not pulling.
        if (!backFace && (owner.pumpSide == 0 || owner.isPulling())) return FluidStack.EMPTY;
        return shared().drain(resource, action);
    }

    @Override
    public @NotNull FluidStack drain(int maxDrain, @NotNull FluidAction action) {
        boolean backFace = side == owner.getBack();
        // Same gate as the stack-based drain so both drain forms agree.
        if (!backFace && (owner.pumpSide == 0 || owner.isPulling())) return FluidStack.EMPTY;
        return shared().drain(maxDrain, action);
    }
}
