// Stand-in for Simulated's RopeStrandHolderBehavior: one end of a straight rope strand between two holders.
package dev.simulated_team.simulated.content.blocks.rope;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopeStrand;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class RopeStrandHolderBehavior extends BlockEntityBehaviour {
    public static final BehaviourType<RopeStrandHolderBehavior> TYPE = new BehaviourType<>("rope_strand_holder");
    /** A strand stretched beyond this many blocks snaps. */
    public static final double MAX_LENGTH = 24.0;

    /** The other end's block position in this level (plot coordinates when it sits in a sub-level). */
    @Nullable private BlockPos partnerPos;
    private boolean owner;

    public RopeStrandHolderBehavior(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    /** Links this holder and other with a strand; the owner (this one unless otherOwns) draws it. */
    public void createRope(RopeStrandHolderBehavior other, boolean otherOwns) {
        this.partnerPos = other.getPos();
        this.owner = !otherOwns;
        other.partnerPos = getPos();
        other.owner = otherOwns;
        blockEntity.notifyUpdate();
        other.blockEntity.notifyUpdate();
    }

    public boolean ownsRope() {
        return owner && partnerPos != null;
    }

    /** The strand as seen by the client: a point per block of length along the line between both ends. */
    @Nullable
    public ClientRopeStrand getClientStrand() {
        Level level = getWorld();
        if (partnerPos == null || level == null) return null;
        Vec3 a = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(getPos()));
        Vec3 b = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(partnerPos));
        return ClientRopeStrand.between(a, b);
    }

    /** Breaks the strand: drops its item here and unlinks both ends. */
    public void destroyRope() {
        Level level = getWorld();
        if (partnerPos == null || level == null) return;
        BlockPos partner = partnerPos;
        partnerPos = null;
        owner = false;
        ItemStack drop = new ItemStack(Items.STRING, 1);
        if (!level.isClientSide) Block.popResource(level, getPos(), drop);
        RopeStrandHolderBehavior other = BlockEntityBehaviour.get(level, partner, TYPE);
        if (other != null && getPos().equals(other.partnerPos)) {
            other.partnerPos = null;
            other.owner = false;
            other.blockEntity.notifyUpdate();
        }
        blockEntity.notifyUpdate();
    }

    @Override
    public void tick() {
        Level level = getWorld();
        if (level == null || level.isClientSide || !ownsRope()) return;
        double distSq = Sable.HELPER.distanceSquaredWithSubLevels(level,
                getPos().getX() + 0.5, getPos().getY() + 0.5, getPos().getZ() + 0.5,
                partnerPos.getX() + 0.5, partnerPos.getY() + 0.5, partnerPos.getZ() + 0.5);
        if (distSq > MAX_LENGTH * MAX_LENGTH) destroyRope();
    }

    @Override
    public void destroy() {
        Level level = getWorld();
        if (level != null && !level.isClientSide) destroyRope();
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        if (partnerPos != null) {
            nbt.put("RopePartner", NbtUtils.writeBlockPos(partnerPos));
            nbt.putBoolean("RopeOwner", owner);
        }
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        partnerPos = NbtUtils.readBlockPos(nbt, "RopePartner").orElse(null);
        owner = partnerPos != null && nbt.getBoolean("RopeOwner");
    }
}
