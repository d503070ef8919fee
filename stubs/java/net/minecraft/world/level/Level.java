// Stand-in for Minecraft's Level: an in-memory world of block states, block entities, entities and scheduled ticks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import dev.ryanhcode.sable.mixinterface.plot.SubLevelContainerHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.TickPriority;
import net.neoforged.neoforge.capabilities.BlockCapability;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps every block state, block entity and entity in plain maps and lists instead of chunks;
 * tick() steps the whole world for the harness.
 */
public abstract class Level implements LevelAccessor, SubLevelContainerHolder {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    /**
     * Every dimension shares this fixed height range; in Minecraft the dimension type sets it.
     */
    private static final int MIN_Y = -64, MAX_Y = 320;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    /** Every sound played here, in order (read by tests). */
    public final List<PlayedSound> playedSounds = new ArrayList<>();
    private long gameTime;
    private long tickOrder;
    private int updateDepth;

    public record PlayedSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    private record ScheduledTick(BlockPos pos, Block block, long dueTime, TickPriority priority, long order) {}

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    @Override
    public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public long getGameTime() { return gameTime; }

    @Nullable
    public MinecraftServer getServer() { return null; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < MIN_Y || pos.getY() >= MAX_Y; }

    @Override
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }

    /**
     * Stores the state, runs onRemove/onPlace (server), swaps the block entity, mirrors the change to
     * the client view, sends the update (flag 2), notifies neighbours (flag 1) and updates neighbour shapes.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);

        if (!isClientSide) old.onRemove(this, pos, state, (flags & 64) != 0);
        else if (old.hasBlockEntity() && !state.is(old.getBlock())) removeBlockEntity(pos);

        BlockEntity be = blockEntities.get(pos);
        if (state.hasBlockEntity()) {
            if (be != null && !be.getType().isValid(state)) {
                removeBlockEntity(pos);
                be = null;
            }
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        } else if (be != null) {
            removeBlockEntity(pos);
        }

        if (!isClientSide) state.onPlace(this, pos, old, (flags & 64) != 0);
        mirrorBlockChange(pos, state, flags);
        // Flag 4 is ignored, so flag 2 always sends the update; Minecraft skips the client
        // re-render when flag 4 is set.
        if ((flags & 2) != 0) sendBlockUpdated(pos, old, state, flags);
        if (!isClientSide && (flags & 1) != 0) updateNeighborsAt(pos, state.getBlock());
        if ((flags & 16) == 0 && updateDepth < 512) {
            updateDepth++;
            try {
                for (Direction d : Direction.values()) {
                    BlockPos n = pos.relative(d);
                    BlockState ns = getBlockState(n);
                    BlockState updated = ns.updateShape(d.getOpposite(), state, this, n, pos);
                    if (!updated.equals(ns)) setBlock(n, updated, flags & ~(1 | 32));
                }
            } finally {
                updateDepth--;
            }
        }
        return true;
    }

    /** Hook for the server level to copy a block change to its client view. */
    protected void mirrorBlockChange(BlockPos pos, BlockState state, int flags) {}

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (isMoving ? 64 : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) Block.dropResources(state, this, pos);
        // Unlike Minecraft, no break effect is played, the breaker is ignored and the cell becomes
        // air even if it held a fluid.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Calls neighborChanged on the six neighbours of pos. */
    public void updateNeighborsAt(BlockPos pos, Block changed) {
        // Neighbours are told at once, in Direction.values() order; Minecraft queues these updates
        // and sends them west, east, down, up, north, south.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            getBlockState(n).handleNeighborChanged(this, n, changed, pos, false);
        }
    }

    /** Sends a block (entity) update to clients; the server level pushes the update tag to its client view. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    // ---- block entities ----

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** Marks a block entity's chunk as changed (saving is not modelled, so nothing to record). */
    public void blockEntityChanged(BlockPos pos) {}

    /** All block entities, for the harness and tests. */
    public List<BlockEntity> blockEntities() { return List.copyOf(blockEntities.values()); }

    public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, @Nullable C context) {
        return cap.getCapability(this, pos, null, null, context);
    }

    // ---- ticks ----

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay, TickPriority priority) {
        if (isClientSide) return;
        BlockPos p = pos.immutable();
        for (ScheduledTick t : scheduledTicks) if (t.pos.equals(p) && t.block == block) return;
        scheduledTicks.add(new ScheduledTick(p, block, gameTime + delay, priority, tickOrder++));
    }

    /** Runs the block ticks that are due, by time, priority and order of scheduling. */
    protected void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (ScheduledTick t : scheduledTicks) if (t.dueTime <= gameTime) due.add(t);
        scheduledTicks.removeAll(due);
        due.sort(Comparator.comparingLong(ScheduledTick::dueTime)
            .thenComparingInt(t -> t.priority.getValue()).thenComparingLong(ScheduledTick::order));
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos);
            if (state.is(t.block) && this instanceof ServerLevel sl) state.tick(sl, t.pos, random);
        }
    }

    /** One game tick: scheduled ticks (server), block entity tickers, then entities. */
    public void tick() {
        gameTime++;
        runScheduledTicks();
        // Block entities tick before entities here; Minecraft's server tick runs entities first,
        // and random and fluid ticks don't happen here.
        for (BlockEntity be : blockEntities()) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock eb) {
                @SuppressWarnings("unchecked")
                BlockEntityTicker<BlockEntity> ticker = eb.getTicker(this, state, (BlockEntityType<BlockEntity>) be.getType());
                if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
            }
        }
        for (Entity e : List.copyOf(entities)) if (!e.isRemoved()) e.tick();
        entities.removeIf(Entity::isRemoved);
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        // Only a repeat of an entity already in the list is refused; Minecraft refuses any entity
        // whose UUID is already present.
        if (entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (!e.isRemoved()) out.add(e);
        return out;
    }

    @Nullable
    public Entity getEntity(java.util.UUID uuid) {
        for (Entity e : entities) if (!e.isRemoved() && e.getUUID().equals(uuid)) return e;
        return null;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB area) { return getEntitiesOfClass(clazz, area, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities)
            if (!e.isRemoved() && clazz.isInstance(e) && e.getBoundingBox().intersects(area) && filter.test(clazz.cast(e)))
                out.add(clazz.cast(e));
        return out;
    }

    // ---- sounds ----

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only records the sound for tests; nothing is sent to players.
        playedSounds.add(new PlayedSound(player, pos.immutable(), sound, source, volume, pitch));
    }
}
