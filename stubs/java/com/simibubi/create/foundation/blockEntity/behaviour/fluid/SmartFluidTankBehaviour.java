// Stand-in for Create's SmartFluidTankBehaviour: fluid tank(s) of a SmartBlockEntity, saved and synced with it.
package com.simibubi.create.foundation.blockEntity.behaviour.fluid;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.fluid.SmartFluidTank;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.fluids.FluidStack;

public class SmartFluidTankBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<SmartFluidTankBehaviour> TYPE = new BehaviourType<>("tanks");

    private final SmartFluidTank tank;

    public SmartFluidTankBehaviour(BehaviourType<SmartFluidTankBehaviour> type, SmartBlockEntity be, int capacity) {
        super(be);
        this.tank = new SmartFluidTank(capacity, this::onFluidStackChanged);
    }

    public static SmartFluidTankBehaviour single(SmartBlockEntity be, int capacity) {
        return new SmartFluidTankBehaviour(TYPE, be, capacity);
    }

    // A server-side change is saved and sent to the client view.
    protected void onFluidStackChanged(FluidStack newStack) {
        // This syncs on every change here, whereas Create's class rate-limits syncs with a
        // cooldown and eases a rendered fluid level.
        if (blockEntity.hasLevel() && !getWorld().isClientSide)
            blockEntity.notifyUpdate();
    }

    public SmartFluidTank getPrimaryHandler() {
        return tank;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(nbt, registries, clientPacket);
        if (!tank.isEmpty())
            nbt.put("TankContent", tank.getFluid().save(registries));
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(nbt, registries, clientPacket);
        FluidStack stored = nbt.contains("TankContent")
            ? FluidStack.parse(registries, nbt.get("TankContent")).orElse(FluidStack.EMPTY)
            : FluidStack.EMPTY;
        tank.setFluid(stored);
    }
}
