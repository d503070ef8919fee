package dev.elbemex.underpressure.content.blocks.common.hose.connector;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.fluid.SmartFluidTankBehaviour;

import dev.elbemex.underpressure.content.blocks.common.hose.HoseStrandHolderBehavior;
import dev.elbemex.underpressure.content.blocks.common.hose.pulley.HosePulleyBlockEntity;
import dev.elbemex.underpressure.data.records.PlotPos;
import dev.elbemex.underpressure.registry.UPBlockEntities;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * One end of a rubber hose. Holds the rope strand, a tank shared by all its faces, and the link to
 * the partner end (a connector or a hose pulley). Fluid moves between the two tanks each server
 * tick, away from the end that drives the hose (the stronger pump, or else the end that was fed last)
 * or toward it when that pump pulls.
 */
public class HoseConnectorBlockEntity extends RopeStrandHolderBlockEntity {
    /**
     * One tank per end, shared by all six faces.
     */
    public static final int TANK_CAPACITY = 1000;
    /** Most fluid moved through the hose per tick at full pressure. */
    public static final int MAX_TRANSFER = 250;
    /** Create's top rotation speed; a pump's pressure is its speed over this. */
    private static final float MAX_PUMP_SPEED = 256f;
    // Ticks an external push keeps this end marked as the one feeding the hose.
    private static final int INPUT_MEMORY = 20;
    /**
     * Ticks between pump scans. invalidateFluidTopology zeroes the timer, so the next tick scans
     * again.
     */
    private static final int TOPOLOGY_REFRESH = 40;
    /**
     * Upper bound on the positions the pump scan visits.
     */
    private static final int MAX_SCAN = 256;

    /**
     * These keys are stored in saved block data; renaming one loses that value from existing
     * worlds.
     */
    private static final String KEY_CONTROLLER = "Controller";
    private static final String KEY_PARTNER = "Partner";
    private static final String KEY_PUMP_SIDE = "PumpSide";

    // Assigned in addBehaviours, which runs inside the super constructor, so these must have no
    // initializer.
    private HoseStrandHolderBehavior ropeHolder;
    private SmartFluidTankBehaviour sharedTank;
    private dev.elbemex.underpressure.content.blocks.common.hose.HoseFluidTransferBehaviour pressureBehaviour;

    /**
     * The handler for access without a side.
     */
    private final HoseFluidHandler directHandler = new HoseFluidHandler(this, null);
    /**
     * Side handlers are created lazily, one per face, and reused afterwards.
     */
    private final Map<Direction, HoseFluidHandler> sideHandlers = new EnumMap<>(Direction.class);

    /**
     * Breaks ties in drives(). Exactly one end of a hose should have it set.
     */
    private boolean controller;
    @Nullable
    BlockPos partnerPos;
    // Null when the partner sits in the static world.
    @Nullable
    private UUID partnerSubLevel;

    /**
     * 0 while nothing drives the hose, -1 when this end drives it, 1 when the partner does and this
     * end presses the fluid into (or draws it from) its own pipes.
     */
    int pumpSide;
    // Signed speed of the strongest pump beside the pipes behind this end (negative pulls).
    private float localPumpSpeed;
    /**
     * Starts at 0, so the first server tick scans for pumps.
     */
    private int topologyTimer;
    private int inputTicks;

    public HoseConnectorBlockEntity(BlockPos pos, BlockState state) {
        super(UPBlockEntities.HOSE_CONNECTOR.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(ropeHolder = new HoseStrandHolderBehavior(this));
        behaviours.add(sharedTank = SmartFluidTankBehaviour.single(this, TANK_CAPACITY));
        behaviours.add(new HoseFluidTransferBehaviour(this, this));
        behaviours.add(pressureBehaviour = new dev.elbemex.underpressure.content.blocks.common.hose.HoseFluidTransferBehaviour(this));
    }

    @Override
    public RopeStrandHolderBehavior getBehavior() {
        return ropeHolder;
    }

    @Override
    public void tick() {
        super.tick();
        // Pump side and transfer are decided on the server only. Clients see pumpSide only through
        // synced data.
        if (level == null || level.isClientSide) return;

        if (inputTicks > 0) inputTicks--;
        // The decrement comes after the check. After a scan the timer is 40, so the next scan
        // comes 41 ticks later.
        if (topologyTimer-- <= 0) {
            localPumpSpeed = scanBackPumpSpeed();
            topologyTimer = TOPOLOGY_REFRESH;
        }
        int side = computePumpSide();
        // setChanged runs only when the side flips, so the saved pumpSide stays current without
        // dirtying the chunk every tick.
        if (side != pumpSide) {
            pumpSide = side;
            setChanged();
        }
        transferThroughHose();
    }

    public void setController(boolean controller) {
        this.controller = controller;
        setChanged();
    }

    public void setPartner(BlockPos pos, @Nullable UUID subLevel) {
        // Stored immutable, so a mutable position passed in cannot change this link later.
        this.partnerPos = pos.immutable();
        this.partnerSubLevel = subLevel;
        // A new partner can change which pump is strongest, so the scan and the pressure cache are
        // both refreshed.
        invalidateFluidTopology();
        notifyUpdate();
    }

    @Nullable
    public BlockPos getPartnerPos() {
        return partnerPos;
    }

    /**
     * The face that meets the block this connector is attached to; null once the block is gone.
     */
    @Nullable
    public Direction getBack() {
        // After the connector block is replaced, the block entity may still see a state without
        // FACING.
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof HoseConnectorBlock)) return null;
        return state.getValue(HoseConnectorBlock.FACING).getOpposite();
    }

    public boolean isPulling() {
        // The sign comes from whichever end's pump is faster. A partner pulley counts as no pump.
        return strongestPumpSpeed() < 0;
    }

    /**
     * Pressure the hose works with: the strongest pump's speed over 256 (a pump at -64 gives 0.25),
     * or 1 when no pump is found at either end.
     */
    public float getActivePumpSpeed() {
        float speed = strongestPumpSpeed();
        // 256 gives 1, for a full MAX_TRANSFER per tick. A speed of 1 gives 1/256.
        return speed == 0 ? 1f : Math.abs(speed) / MAX_PUMP_SPEED;
    }

    /**
     * The back face joins the pipe network only while the partner end is there.
     */
    public boolean shouldDriveBackPressure() {
        // partnerEntity already requires the partner to link back here. A one-sided link therefore
        // drives no pressure.
        return partnerTank(partnerEntity()) != null;
    }

    /**
     * Only the end opposite the driver writes pipe pressure, and only when it has fluid to press
     * out or its partner's pump pulls.
     */
    public boolean shouldApplyPressure() {
        if (pumpSide != 1 || !shouldDriveBackPressure()) return false;
        // A pulling partner still needs pressure with an empty tank, because the pull is what
        // draws fluid in.
        return isPulling() || !sharedTank.getPrimaryHandler().getFluidInTank(0).isEmpty();
    }

    public SmartFluidTankBehaviour getSharedTank() {
        return sharedTank;
    }

    /**
     * What the back face offers its pipes: the tank's fluid on the end the hose delivers to,
     * nothing on the end that feeds the hose or while idle.
     */
    public FluidStack getSharedTankFluidForPipeOutput() {
        if (pumpSide == 0 || feedsPartner()) return FluidStack.EMPTY;
        // A copy is returned, so changes to it cannot reach the tank.
        return sharedTank.getPrimaryHandler().getFluidInTank(0).copy();
    }

    /**
     * Marks this end as fed from outside for a short while, so the hose carries the fluid on to the
     * partner.
     */
    public void recordExternalInput(int amount, boolean fromOutside) {
        // Empty fills and fills from the hose itself do not count. Otherwise the receiving end
        // would look fed and take over as driver.
        if (amount <= 0 || !fromOutside) return;
        inputTicks = INPUT_MEMORY;
    }

    public void invalidateFluidTopology() {
        topologyTimer = 0;
        // The null check covers a call made before addBehaviours has run.
        if (pressureBehaviour != null) pressureBehaviour.forceCacheUpdate();
    }

    /**
     * Direct access (no side): fills always count as external input.
     */
    public IFluidHandler getFluidHandler() {
        return directHandler;
    }

    public IFluidHandler getCapabilityHandler(@Nullable Direction side) {
        // A null side gets the direct handler, so the fill counts as external input.
        if (side == null) return directHandler;
        return sideHandlers.computeIfAbsent(side, s -> new HoseFluidHandler(this, s));
    }

    // The driving end pushes away from itself, or draws toward itself when its pump pulls.
    private boolean feedsPartner() {
        // For example, -1 and not pulling feeds the partner, while -1 and pulling draws from it. 1
        // and pulling feeds the partner, while 1 and not pulling receives.
        return pumpSide != 0 && (pumpSide == -1) != isPulling();
    }

    private void transferThroughHose() {
        if (pumpSide == 0) return;
        BlockEntity other = partnerEntity();
        IFluidHandler remote = partnerTank(other);
        if (remote == null) return;
        boolean outward = feedsPartner();
        // A partner connector moves fluid out of itself on its own tick.
        if (!outward && other instanceof HoseConnectorBlockEntity) return;
        // At least 1 mB moves each tick. For example, a pump at 128 gives round(250 × 0.5) = 125
        // mB, and a pump at 1 gives round(0.98) = 1 mB.
        int max = Math.max(1, Math.round(MAX_TRANSFER * getActivePumpSpeed()));
        IFluidHandler local = sharedTank.getPrimaryHandler();
        if (outward) move(local, remote, max);
        else move(remote, local, max);
    }

    private static void move(IFluidHandler from, IFluidHandler to, int max) {
        // The drain is simulated first, so fluid the target refuses stays in the source.
        FluidStack offered = from.drain(max, IFluidHandler.FluidAction.SIMULATE);
        if (offered.isEmpty()) return;
        int accepted = to.fill(offered, IFluidHandler.FluidAction.EXECUTE);
        // Only the accepted amount leaves the source.
        if (accepted > 0) from.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
    }

    private int computePumpSide() {
        BlockEntity other = partnerEntity();
        // Without a linked partner the hose is idle.
        if (partnerTank(other) == null) return 0;
        HoseConnectorBlockEntity otherConn = other instanceof HoseConnectorBlockEntity c ? c : null;
        // A pulley partner has no pump reading, so it counts as speed 0.
        float otherSpeed = otherConn != null ? otherConn.localPumpSpeed : 0f;
        // Any pump at either end outranks the input memory.
        if (localPumpSpeed != 0 || otherSpeed != 0)
            return drives(Math.abs(localPumpSpeed), Math.abs(otherSpeed)) ? -1 : 1;
        int otherInput = otherConn != null ? otherConn.inputTicks : 0;
        // The end fed most recently drives.
        if (inputTicks > 0 || otherInput > 0)
            return drives(inputTicks, otherInput) ? -1 : 1;
        return 0;
    }

    // Ties go to the controller, so the two ends never both drive.
    private boolean drives(float mine, float theirs) {
        // For example, speeds of 64 and -64 tie on magnitude, and the controller end drives.
        return mine > theirs || (mine == theirs && controller);
    }

    private float strongestPumpSpeed() {
        float other = partnerEntity() instanceof HoseConnectorBlockEntity c ? c.localPumpSpeed : 0f;
        return Math.abs(other) > Math.abs(localPumpSpeed) ? other : localPumpSpeed;
    }

    /**
     * The partner's block entity, only while it is loaded and linked back to this connector.
     */
    @Nullable
    private BlockEntity partnerEntity() {
        // An unloaded partner counts as absent.
        if (partnerPos == null || level == null || !level.isLoaded(partnerPos)) return null;
        BlockEntity be = level.getBlockEntity(partnerPos);
        BlockPos back = be instanceof HoseConnectorBlockEntity c ? c.partnerPos
                : be instanceof HosePulleyBlockEntity p ? p.getPartnerPos() : null;
        // The partner must link back to exactly this position. A stale partnerPos whose block now
        // links elsewhere gives null.
        return getBlockPos().equals(back) ? be : null;
    }

    @Nullable
    private static IFluidHandler partnerTank(@Nullable BlockEntity be) {
        if (be instanceof HoseConnectorBlockEntity c) return c.sharedTank.getPrimaryHandler();
        // The pulley's side-less handler.
        if (be instanceof HosePulleyBlockEntity p) return p.getFluidHandler(null);
        return null;
    }

    /**
     * Breadth-first walk over the pipes behind this connector (at most 256 blocks) for the pump with
     * the largest speed; its sign is kept.
     */
    private float scanBackPumpSpeed() {
        Direction back = getBack();
        if (back == null) return 0f;
        float strongest = 0f;
        BlockPos start = getBlockPos().relative(back);
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> frontier = new ArrayDeque<>();
        // The limit is checked only at the top of the loop. One pass can add up to six positions,
        // so visited may pass 256 slightly before the loop stops.
        visited.add(start);
        frontier.add(start);
        while (!frontier.isEmpty() && visited.size() <= MAX_SCAN) {
            BlockPos pos = frontier.poll();
            if (level.getBlockEntity(pos) instanceof PumpBlockEntity pump
                    && Math.abs(pump.getSpeed()) > Math.abs(strongest)) {
                // The signed speed is kept, so a pulling pump's negative value survives.
                strongest = pump.getSpeed();
            }
            FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, pos);
            if (pipe == null) continue;
            for (Direction side : Direction.values()) {
                BlockPos next = pos.relative(side);
                // This connector is never entered, which keeps the walk on the pipes behind it.
                if (next.equals(getBlockPos()) || !pipe.canHaveFlowToward(pipe.blockEntity.getBlockState(), side))
                    continue;
                if (visited.add(next)) frontier.add(next);
            }
        }
        return strongest;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putBoolean(KEY_CONTROLLER, controller);
        tag.putInt(KEY_PUMP_SIDE, pumpSide);
        // Without a partner the key is left out, and read then clears both partner fields.
        if (partnerPos != null)
            tag.put(KEY_PARTNER, new PlotPos(partnerPos, partnerSubLevel).write());
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        controller = tag.getBoolean(KEY_CONTROLLER);
        // A missing key reads as 0, meaning idle.
        pumpSide = tag.getInt(KEY_PUMP_SIDE);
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
