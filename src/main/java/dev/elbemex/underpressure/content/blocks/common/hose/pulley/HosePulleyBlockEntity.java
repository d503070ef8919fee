package dev.elbemex.underpressure.content.blocks.common.hose.pulley;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.fluid.SmartFluidTankBehaviour;

import dev.elbemex.underpressure.content.blocks.common.hose.HoseStrandHolderBehavior;
import dev.elbemex.underpressure.data.records.PlotPos;
import dev.elbemex.underpressure.registry.UPBlockEntities;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Hose pulley that holds one end of a rubber hose. Its tank is open on every side; a connector at
 * the other end of the hose fills or drains it.
 */
public class HosePulleyBlockEntity extends RopeStrandHolderBlockEntity {
    /**
     * One bucket, counted in millibuckets.
     */
    public static final int TANK_CAPACITY = 1000;

    private static final String KEY_PARTNER = "Partner";

    // Assigned in addBehaviours, which runs inside the super constructor, so no initializer.
    private HoseStrandHolderBehavior ropeHolder;
    /**
     * Assigned in addBehaviours, like ropeHolder.
     */
    private SmartFluidTankBehaviour tank;

    @Nullable
    private BlockPos partnerPos;
    // Null when the partner sits in the static world.
    @Nullable
    private UUID partnerSubLevel;

    public HosePulleyBlockEntity(BlockPos pos, BlockState state) {
        super(UPBlockEntities.HOSE_PULLEY.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // getBehavior returns this same instance, so the strand holder is the one registered here.
        behaviours.add(ropeHolder = new HoseStrandHolderBehavior(this));
        behaviours.add(tank = SmartFluidTankBehaviour.single(this, TANK_CAPACITY));
    }

    @Override
    public RopeStrandHolderBehavior getBehavior() {
        return ropeHolder;
    }

    public void setPartner(BlockPos pos, @Nullable UUID subLevel) {
        // Stores an immutable copy, so a caller that reuses a mutable position cannot move the
        // stored partner later.
        this.partnerPos = pos.immutable();
        this.partnerSubLevel = subLevel;
        // Marks the entity changed and syncs it to clients. The partner is then saved and also
        // known on the client side.
        notifyUpdate();
    }

    @Nullable
    public BlockPos getPartnerPos() {
        return partnerPos;
    }

    /**
     * The same tank on every side, and for direct access (null side).
     */
    public IFluidHandler getFluidHandler(@Nullable Direction side) {
        return tank.getPrimaryHandler();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // With no partner, the key is left out entirely. read then clears both fields.
        if (partnerPos != null)
            tag.put(KEY_PARTNER, new PlotPos(partnerPos, partnerSubLevel).write());
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // A missing key resets both fields, so an update packet without a partner drops a partner
        // that was set before.
        if (tag.contains(KEY_PARTNER)) {
            PlotPos partner = PlotPos.read(tag.getCompound(KEY_PARTNER));
            partnerPos = partner.pos();
            partnerSubLevel = partner.slID();
        } else {
            partnerPos = null;
            partnerSubLevel = null;
        }
        super.read(tag, registries, clientPacket);
    }
}
