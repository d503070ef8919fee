/*
 * Base block entity for every block in a multi-block cylinder, built on Create's SmartBlockEntity
 * and acting as a Sable sub-level actor. Each block holds a CylinderRole. Members find the extend
 * controller through primaryPlotPos, and only an extend controller that holds an assembly runs the
 * per-tick controller logic, applies physics force and reports its barrel, load and wall
 * sub-levels as dependencies. Callers set flags to request assembly, disassembly and uninstall,
 * and the next server tick acts on them. The class also owns a rod collision entity in the
 * overworld, tracked by UUID so it can be found again after loading. It saves role, positions,
 * sub-level ids and assembly to NBT, then hands over to the subclass writeExtra/readExtra hooks.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder;

import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.IDisplayAssemblyExceptions;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.compat.sable.SableLookup;
import dev.elbemex.underpressure.compat.sable.SableProjection;
import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderAssembly;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderAssemblyHandler;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.assembly.CylinderConstraints;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear.CylinderBlock;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor.CylinderMotor;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.motor.CylinderReport;
import dev.elbemex.underpressure.registry.UPEntities;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for all cylinder mantle BEs.
 * State is a {@link CylinderRole}; mode-specific work lives in subclasses.
 * Owns: tick, sable physics, assembly trigger, lifecycle wiring.
 */
@SuppressWarnings({"UnstableApiUsage", "deprecation"})
public abstract class AbstractCylinderBlockEntity extends SmartBlockEntity
        implements BlockEntitySubLevelActor, IDisplayAssemblyExceptions {

    // NBT keys that subclasses can also use. The anchor and sub-level keys are written as literals
    // inside write and read.
    protected static final String KEY_ROLE = "Role";
    protected static final String KEY_PRIMARY_PLOT = "PrimaryPlot";
    protected static final String KEY_ASSEMBLY = "Assembly";
    protected static final String KEY_ROD_COLLIDER = "RodCollider";

    // New blocks start as MEMBER, and read() falls back to MEMBER when the tag has no role.
    private CylinderRole role = CylinderRole.MEMBER;
    // Position that non-extend roles use in getPrimaryController to reach the extend controller.
    // An extend controller returns itself before this field is checked.
    @Nullable private BlockPos primaryPlotPos;
    // Only an EXTEND_CONTROLLER with a non-null assembly runs tickController, applies physics
    // force and reports connection dependencies.
    @Nullable private CylinderAssembly assembly;
    @Nullable private AssemblyException lastException;
    // The UUID is saved to NBT. The live entity reference on the next line is not saved, and
    // updateRodCollider or removeRodCollider restore it from the UUID.
    @Nullable private UUID rodColliderUUID;
    @Nullable private RodCollisionEntity rodCollider;
    // Last length sent to the rod entity. The value -1 means none was sent, so the first update
    // after a spawn reset always resizes, because the length passed in is clamped to at least 1.
    private int lastExtensionBlocks = -1;
    // These four flags are not written to NBT, so pending requests and in-progress markers do not
    // survive a reload.
    private boolean assembling = false;
    private boolean disassembling = false;
    private boolean assembleNextTick = false;
    private boolean uninstallNextTick = false;

    // Anchor port refs and the SubLevels they belong to.
    @Nullable private BlockPos anchorAPos;
    // Anchor positions and the ids below are saved as fields of their own. The sub-level getters
    // and dependency lookup read the copies held in the assembly instead.
    @Nullable private BlockPos anchorBPos;
    @Nullable private UUID wallASLID;
    @Nullable private UUID loadSLID;

    // ---- Fluid pipe network ----
    private boolean pipeNetworkDirty = false;
    private boolean distributing = false;   // mid-flush guard
    // Starts as EMPTY and is not written by write() here. Subclasses replace it through setReport.
    private CylinderReport report = CylinderReport.EMPTY;

    public AbstractCylinderBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) { /* none by default */ }

    /** Subclasses provide their {@link CylinderMotor} here. */
    public abstract CylinderMotor motor();

    // ---- role + assembly accessors ----

    public CylinderRole role() { return role; }

    // Returning early when the role is unchanged avoids a redundant block update and setChanged.
    public void setRole(CylinderRole newRole) {
        if (role == newRole) return;
        role = newRole;
        // Mirror the role into the BlockState on the server when it differs.
        if (level != null && !level.isClientSide && level.getBlockState(worldPosition).is(getBlockState().getBlock())) {
            BlockState cur = getBlockState();
            // Comparing first skips setBlockAndUpdate when the state already carries the role, so
            // no extra neighbour update is sent.
            if (cur.getValue(CylinderBlock.ROLE) != newRole) {
                level.setBlockAndUpdate(worldPosition, cur.setValue(CylinderBlock.ROLE, newRole));
            }
        }
        setChanged();
    }

    // Both controller roles count here, but only EXTEND_CONTROLLER is gated into tick and physics
    // work.
    public boolean isController() { return role == CylinderRole.EXTEND_CONTROLLER || role == CylinderRole.RETRACT_CONTROLLER; }

    /** Shortcut for BlockState.ASSEMBLED. */
    public boolean isAssembled() { return getBlockState().getValue(CylinderBlock.ASSEMBLED); }

    /** Shortcut for BlockState.FACING. */
    public Direction getFacing() { return getBlockState().getValue(CylinderBlock.FACING); }

    // Returns this when it is the extend controller. Otherwise it returns whatever cylinder BE
    // sits at primaryPlotPos, without checking that BE's role. It returns null when there is no
    // position, no level, or a different block entity is there.
    @Nullable
    public AbstractCylinderBlockEntity getPrimaryController() {
        if (role == CylinderRole.EXTEND_CONTROLLER) return this;
        if (primaryPlotPos != null && level != null) {
            BlockEntity be = level.getBlockEntity(primaryPlotPos);
            return be instanceof AbstractCylinderBlockEntity c ? c : null;
        }
        return null;
    }

    @Nullable public BlockPos primaryPlotPos() { return primaryPlotPos; }
    public void setControllerPos(@Nullable BlockPos pos) {
        this.primaryPlotPos = pos;
        setChanged();
    }

    @Nullable public CylinderAssembly assembly() { return assembly; }
    public void setAssembly(@Nullable CylinderAssembly a) { this.assembly = a; setChanged(); }

    @Nullable public AssemblyException lastException() { return lastException; }
    // Does not call setChanged, and write() does not persist the exception.
    public void setLastException(@Nullable AssemblyException e) { this.lastException = e; }

    public boolean isAssembling() { return assembling; }

    /** Set while disassembling; suppresses the uninstall triggered by {@link #destroy()}. */
    public boolean isDisassembling() { return disassembling; }
    public void setAssembling(boolean value) { this.assembling = value; }
    public void setDisassembling(boolean value) { this.disassembling = value; }

    /** Schedule an assembly/disassembly for the next BE tick. */
    public void scheduleAssembly() { this.assembleNextTick = true; }

    /** Schedule an uninstall for the next BE tick. */
    public void requestUninstall() { this.uninstallNextTick = true; }

    @Nullable public BlockPos anchorAPos() { return anchorAPos; }
    public void setAnchorAPos(@Nullable BlockPos pos) { this.anchorAPos = pos; setChanged(); }

    @Nullable public BlockPos anchorBPos() { return anchorBPos; }
    public void setAnchorBPos(@Nullable BlockPos pos) { this.anchorBPos = pos; setChanged(); }

    @Nullable public UUID wallASLID() { return wallASLID; }
    public void setWallASLID(@Nullable UUID id) { this.wallASLID = id; setChanged(); }

    @Nullable public UUID loadSLID() { return loadSLID; }
    public void setLoadSLID(@Nullable UUID id) { this.loadSLID = id; setChanged(); }

    public CylinderReport report() { return report; }
    protected void setReport(CylinderReport report) { this.report = report; }

    // ---- fluid network ----

    /** Signals that the pipe topology changed by setting {@link #pipeNetworkDirty} on the primary controller, whose tick reads it. */
    public void onPipeNetworkChanged(Direction _side) {
        // Falls back to this block when no primary resolves. The direct field write sets the flag
        // without syncing, unlike setPipeNetworkDirty.
        AbstractCylinderBlockEntity primary = getPrimaryController();
        (primary != null ? primary : this).pipeNetworkDirty = true;
    }

    public boolean isPipeNetworkDirty() { return pipeNetworkDirty; }

    // sendData pushes the new flag value to clients after every call.
    public void setPipeNetworkDirty(boolean isDirty) {
        this.pipeNetworkDirty = isDirty;
        sendData();
    }

    public boolean isDistributing() { return distributing; }
    protected void setDistributing(boolean value) { this.distributing = value; }

    /** Fired once the assembly has been installed. */
    public abstract void onAssemblyComplete(int strokeLengthBlocks);

    /** Fired after the assembly is uninstalled. Implementations should reset all mode-specific state to defaults. */
    public abstract void onReset();

    @Override
    public void destroy() {
        // Runs only on the server. A block torn down by its own disassembly skips this step.
        // Checking the primary's disassembling flag as well stops each member's destroy from
        // starting another uninstall while the primary is already uninstalling.
        if (level != null && !level.isClientSide && !disassembling) {
            AbstractCylinderBlockEntity primary = getPrimaryController();
            if (primary != null && !primary.isDisassembling()) {
                CylinderAssemblyHandler.uninstall(primary);
            }
        }
        super.destroy();
    }

    @Override
    public void remove() {
        super.remove();
        // Logs every removal at info level, including the concrete subclass.
        CreateUnderPressure.LOGGER.info("[UP/cylinder] REMOVING {}!", getClass());
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) return;

        // The toggle runs before the uninstall check, so a tick with both flags set assembles or
        // disassembles first. isAssembled() is then read again for the uninstall.
        if (assembleNextTick) {
            assembleNextTick = false;
            if (!isAssembled()) {
                assemble();
            } else {
                disassemble();
            }
        }

        if (uninstallNextTick) {
            uninstallNextTick = false;
            if (isAssembled()) CylinderAssemblyHandler.uninstall(this);
            // A tick that handles an uninstall request skips the controller tick, even if nothing
            // was assembled.
            return;
        }

        if (role == CylinderRole.EXTEND_CONTROLLER && assembly != null) {
            // checkPersistence runs before tickController on every controller tick.
            CylinderConstraints.checkPersistence(this);
            tickController();
        }
    }

    protected abstract void tickController();

    // ---- sable hooks ----

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // Uses the same gate as tick(), so members and retract controllers never apply force.
        if (role != CylinderRole.EXTEND_CONTROLLER || assembly == null) return;
        applyPhysicsForce(subLevel, handle, timeStep);
    }

    protected abstract void applyPhysicsForce(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep);

    @Override
    @Nullable
    public Iterable<@NotNull SubLevel> sable$getConnectionDependencies() {
        // Returns null rather than an empty list when there is nothing to depend on. Sub-levels
        // are always looked up in the overworld container. The barrel is always tried, while the
        // load and wall are tried only when their ids are set in the assembly.
        if (role != CylinderRole.EXTEND_CONTROLLER) return null;
        CylinderAssembly a = assembly;
        if (a == null) return null;
        var server = level != null ? level.getServer() : null;
        if (server == null) return null;
        var container = SubLevelContainer.getContainer(server.overworld());
        List<SubLevel> deps = new ArrayList<>();
        SubLevel barrel = container.getSubLevel(a.barrelSLID());
        if (barrel != null) deps.add(barrel);
        if (a.loadSLID() != null) {
            SubLevel load = container.getSubLevel(a.loadSLID());
            if (load != null) deps.add(load);
        }
        if (a.wallASLID() != null) {
            SubLevel wall = container.getSubLevel(a.wallASLID());
            if (wall != null) deps.add(wall);
        }
        return deps.isEmpty() ? null : deps;
    }

    // Returns the same value as lastException(). It is the getter for the
    // IDisplayAssemblyExceptions interface this class implements.
    public AssemblyException getLastAssemblyException() {
        return this.lastException;
    }

    /**
     * Assembles this cylinder.
     * Called by {@link #tick()} when an assembly is scheduled and the block is not assembled; also callable directly.
     */
    public abstract void assemble();

    public abstract void disassemble();

    @Nullable public abstract IFluidHandler getFluidHandler(@Nullable Direction side);

    // ---- shared SubLevel resolver ----

    @Nullable
    protected SubLevel resolveSubLevel(@Nullable UUID slID) {
        // A null id, a missing level or a missing server all give null. The lookup always goes
        // through the overworld's container, whatever level this BE is in.
        if (slID == null || level == null) return null;
        var server = level.getServer();
        if (server == null) return null;
        return SubLevelContainer.getContainer(server.overworld()).getSubLevel(slID);
    }

    // ---- public SubLevel/mass accessors ----

    /** The barrel SubLevel, or null if unavailable. */
    @Nullable
    public SubLevel getBarrelSubLevel() {
        if (assembly == null) return null;
        return resolveSubLevel(assembly.barrelSLID());
    }

    /** The cargo/load SubLevel, or null if the assembly has no load. */
    @Nullable
    public SubLevel getLoadSubLevel() {
        if (assembly == null || assembly.loadSLID() == null) return null;
        return resolveSubLevel(assembly.loadSLID());
    }

    /**
     * The reported mass of the load SubLevel, clamped to >= 0.
     * Returns 0 if there is no load SubLevel.
     */
    protected double getEffectiveMass() {
        // Sub-levels that are not ServerSubLevel count as 0. A null mass gives 0 and a negative
        // one is clamped, so -3.0 becomes 0.0.
        if (!(getLoadSubLevel() instanceof ServerSubLevel s)) return 0.0;
        Double m = s.getMassTracker().getMass();
        return m != null ? Math.max(0.0, m) : 0.0;
    }

    // ---- rod collision entity ----

    /** Spawn a rod collider for this cylinder, replacing any existing one. */
    public void spawnRodCollider() {
        // Runs only on the server and needs an assembly. The old rod is removed first so at most
        // one rod stays tracked. If the overworld or the projection is unavailable, the old rod is
        // still gone and no new rod is spawned.
        if (level == null || level.isClientSide || assembly == null) return;
        removeRodCollider();
        ServerLevel overworld = SableLookup.overworld(level);
        if (overworld == null) return;

        Direction facing = assembly.facing();
        BlockPos retractPlot = assembly.retractControllerPlot();
        // The rod starts one block past the retract controller plot along facing. For example, a
        // plot at (0,64,0) facing UP gives (0,65,0), which is then projected out of the barrel
        // sub-level into world coordinates.
        BlockPos start = retractPlot.relative(facing);
        Vec3 worldStart = SableProjection.projectToWorld(level, assembly.barrelSLID(), start, 0f);
        if (worldStart == null) return;

        rodCollider = new RodCollisionEntity(UPEntities.ROD_COLLISION.get(), overworld);
        rodCollider.setPos(worldStart);
        rodCollider.setRodSize(facing, 0.25f, 1);
        overworld.addFreshEntity(rodCollider);
        rodColliderUUID = rodCollider.getUUID();
        // Matches the length passed to setRodSize above, so the next update with length 1 does not
        // resize again.
        lastExtensionBlocks = 1;
    }

    /** Reconnect to the saved rod entity if needed, then update its position and size. */
    protected void updateRodCollider(int extensionBlocks, Direction facing) {
        // Position is refreshed on every call. Size is sent only when the clamped length changes,
        // which avoids rewriting synced data each tick.
        if (level == null || assembly == null) return;

        // Lazy reconnect from saved UUID
        if (rodCollider == null && rodColliderUUID != null) {
            ServerLevel overworld = SableLookup.overworld(level);
            // If the overworld cannot be found, rodCollider stays null and the method returns at
            // the removed check below.
            if (overworld != null) {
                Entity found = overworld.getEntity(rodColliderUUID);
                if (found instanceof RodCollisionEntity rci) {
                    rodCollider = rci;
                } else {
                    // Saved rod not loaded yet — keep the UUID and look again next tick
                    return;
                }
            }
        }

        // A rod removed by other means is not respawned here.
        if (rodCollider == null || rodCollider.isRemoved()) return;

        // Update world position (rod starts just outside retract-controller-plot)
        BlockPos retractPlot = assembly.retractControllerPlot();
        BlockPos start = retractPlot.relative(facing);
        Vec3 worldStart = SableProjection.projectToWorld(level, assembly.barrelSLID(), start, 0f);
        if (worldStart != null) rodCollider.setPos(worldStart);

        extensionBlocks = Math.max(1, extensionBlocks);   // a fully-retracted cylinder still has a 1-block rod
        // For example, going from 0 to 1 extension blocks with lastExtensionBlocks already at 1
        // sends no resize. Going to 3 sends a resize and stores 3.
        if (extensionBlocks != lastExtensionBlocks) {
            rodCollider.setRodSize(facing, 0.25f, extensionBlocks);
            lastExtensionBlocks = extensionBlocks;
        }
    }

    /** Discard the rod entity and clear internal refs. */
    public void removeRodCollider() {
        // A rod known only by its saved UUID is looked up, so it is discarded too.
        if (rodCollider == null && rodColliderUUID != null && level != null
                && SableLookup.overworld(level) instanceof ServerLevel overworld
                && overworld.getEntity(rodColliderUUID) instanceof RodCollisionEntity saved)
            rodCollider = saved;
        // The UUID is cleared and the length reset to -1 even when no entity was found, so later
        // updates have nothing to reconnect to.
        if (rodCollider != null) {
            rodCollider.discard();
            rodCollider = null;
        }
        rodColliderUUID = null;
        lastExtensionBlocks = -1;
    }

    /** Searches the level for a AnchorBlockEntity and communicates with it, if found. */
    public void withAnchorBE(@Nullable BlockPos pos, Consumer<AnchorBlockEntity> action) {
        // Does nothing when the position is null, there is no level, or the block entity there is
        // not an anchor.
        if (pos == null || level == null) return;
        if (level.getBlockEntity(pos) instanceof AnchorBlockEntity anchor) action.accept(anchor);
    }

    // ---- shared sable helpers ----

    /** Wake a SubLevel's rigid body so physics integrates it again. */
    protected static void wakeSubLevel(@NotNull PhysicsPipeline pipeline, @Nullable SubLevel subLevel) {
        // Sub-levels that are null or not ServerSubLevel are ignored.
        if (subLevel instanceof ServerSubLevel s) pipeline.wakeUp(s);
    }

    // ---- NBT helpers ----

    @Nullable
    protected static BlockPos readPos(CompoundTag tag, String key) {
        // A missing key gives null, and a present but unreadable position also gives null through
        // orElse.
        return tag.contains(key) ? NbtUtils.readBlockPos(tag, key).orElse(null) : null;
    }

    // ---- save / load ----

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider reg, boolean clientPacket) {
        // Base data comes first, then this class's fields, then writeExtra. Null fields are left
        // out, so read() restores them as null. Client packets carry the same fields.
        super.write(tag, reg, clientPacket);
        tag.putString(KEY_ROLE, role.name());
        if (primaryPlotPos != null) tag.put(KEY_PRIMARY_PLOT, NbtUtils.writeBlockPos(primaryPlotPos));
        if (assembly != null) tag.put(KEY_ASSEMBLY, assembly.write());
        if (anchorAPos != null) tag.put("AnchorA", NbtUtils.writeBlockPos(anchorAPos));
        if (anchorBPos != null) tag.put("AnchorB", NbtUtils.writeBlockPos(anchorBPos));
        if (wallASLID != null) tag.putUUID("WallASLID", wallASLID);
        if (loadSLID != null) tag.putUUID("LoadSLID", loadSLID);
        if (rodColliderUUID != null) tag.putUUID(KEY_ROD_COLLIDER, rodColliderUUID);
        writeExtra(tag, reg, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider reg, boolean clientPacket) {
        super.read(tag, reg, clientPacket);
        // Roles are stored by enum constant name. An unrecognised name makes valueOf throw
        // IllegalArgumentException.
        role = tag.contains(KEY_ROLE) ? CylinderRole.valueOf(tag.getString(KEY_ROLE)) : CylinderRole.MEMBER;
        primaryPlotPos = readPos(tag, KEY_PRIMARY_PLOT);
        anchorAPos = readPos(tag, "AnchorA");
        anchorBPos = readPos(tag, "AnchorB");
        wallASLID = tag.hasUUID("WallASLID") ? tag.getUUID("WallASLID") : null;
        loadSLID = tag.hasUUID("LoadSLID") ? tag.getUUID("LoadSLID") : null;
        // A tag without an assembly clears the current one. The live rod reference is left as is,
        // and only its UUID is replaced.
        assembly = tag.contains(KEY_ASSEMBLY) ? CylinderAssembly.read(tag.getCompound(KEY_ASSEMBLY)) : null;
        rodColliderUUID = tag.hasUUID(KEY_ROD_COLLIDER) ? tag.getUUID(KEY_ROD_COLLIDER) : null;
        readExtra(tag, reg, clientPacket);
    }

    // Subclass hooks run after the base fields are written or read, so they can rely on role and
    // assembly already being set.
    protected abstract void writeExtra(CompoundTag tag, HolderLookup.Provider reg, boolean clientPacket);
    protected abstract void readExtra(CompoundTag tag, HolderLookup.Provider reg, boolean clientPacket);
}
