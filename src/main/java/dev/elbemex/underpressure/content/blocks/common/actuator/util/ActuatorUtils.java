package dev.elbemex.underpressure.content.blocks.common.actuator.util;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Shared utilities for actuator blocks.
 *
 * <ul>
 *   <li>{@link #wrenchRemove} — fires a {@link net.neoforged.neoforge.event.level.BlockEvent.BreakEvent},
 *       invokes a caller-supplied runnable, drops the block's items, and plays
 *       the Create wrench removal sound.</li>
 *   <li>A short-lived registry remapping block positions after a sub-level move.</li>
 *   <li>Sub-level aware block entity and sub-level lookups.</li>
 * </ul>
 */
public final class ActuatorUtils {

    private ActuatorUtils() {}

    // ── Wrench removal ────────────────────────────────────────────────────────

    /**
     * Destroys the block at the wrench context position:
     * fires a {@link net.neoforged.neoforge.event.level.BlockEvent.BreakEvent},
     * calls {@code beforeRemove} (caller's formation-teardown hook),
     * drops all items (unless the player has infinite materials), and plays the
     * Create wrench removal sound.
     *
     * <p>Returns {@link InteractionResult#SUCCESS} on the server when a player is present,
     * also if the break event was cancelled (then nothing is removed);
     * {@link InteractionResult#PASS} on the client or when there is no player.
     *
     * @param context       the use-on context from the wrench click
     * @param beforeRemove  called after the break event but before {@code destroyBlock};
     *                      use this to disassemble formations, clear links, etc.
     */
    public static InteractionResult wrenchRemove(net.minecraft.world.item.context.UseOnContext context,
                                                  Runnable beforeRemove) {
        if (!(context.getLevel() instanceof net.minecraft.server.level.ServerLevel level))
            return InteractionResult.PASS;

        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        net.minecraft.world.entity.player.Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;

        net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event =
            new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(level, pos, state, player);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        // A cancelled break still consumes the click, so the wrench does not fall through to
        // another action; the hook is not run.
        if (event.isCanceled()) return InteractionResult.SUCCESS; // consumed but nothing happened

        // Runs while the block and its entity are still present, so the hook can read formation
        // data.
        beforeRemove.run();

        if (!player.hasInfiniteMaterials()) {
            java.util.List<net.minecraft.world.item.ItemStack> drops =
                net.minecraft.world.level.block.Block.getDrops(state, level, pos,
                    level.getBlockEntity(pos));
            for (net.minecraft.world.item.ItemStack stack : drops)
                net.minecraft.world.level.block.Block.popResource(level, pos, stack);
        }

        // The removal sound plays only for blocks that implement Create's wrench interface.
        if (state.getBlock() instanceof com.simibubi.create.content.equipment.wrench.IWrenchable)
            com.simibubi.create.content.equipment.wrench.IWrenchable.playRemoveSound(level, pos);

        level.destroyBlock(pos, false);
        return InteractionResult.SUCCESS;
    }

    /** Convenience overload with no extra before-remove hook. */
    public static InteractionResult wrenchRemove(net.minecraft.world.item.context.UseOnContext context) {
        return wrenchRemove(context, () -> {});
    }


    // ── Move-remap registry ───────────────────────────────────────────────────

    /**
     * How long a remap record is kept before being ignored.
     */
    public static final long REMAP_TTL_MS = 2_000L;

    /**
     * Remap result: new position and new sub-level UUID
     * (may be {@code null} if the block moved to the world).
     */
    public record RemapResult(BlockPos pos, @Nullable UUID subLevelId) {}

    private record PendingKey(net.minecraft.resources.ResourceLocation dim, BlockPos pos) {}
    private record PendingMove(@Nullable UUID oldSubLevelId, long preparedAt) {}
    private record RemapKey(net.minecraft.resources.ResourceLocation dim, BlockPos pos,
                            @Nullable UUID subLevelId) {}
    private record RemapEntry(RemapResult result, long expiresAt) {}

    private static final ConcurrentHashMap<PendingKey, PendingMove> PENDING = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<RemapKey, RemapEntry> REMAPS = new ConcurrentHashMap<>();

    /** Records that the block at {@code oldPos} is about to be moved. */
    public static void prepareMoveRemap(Level level,
                                         BlockPos oldPos,
                                         @Nullable UUID oldSubLevelId) {
        // The key is the dimension plus an immutable position; the old sub-level id is kept in the
        // value so recordMoveRemap can build the full lookup key.
        PENDING.put(new PendingKey(dim(level), oldPos.immutable()),
                new PendingMove(oldSubLevelId, System.currentTimeMillis()));
    }

    /** Completes a pending move, recording where the block ended up; ignored if none was prepared. */
    public static void recordMoveRemap(Level level,
                                        BlockPos oldPos,
                                        BlockPos newPos,
                                        @Nullable UUID newSubLevelId) {
        PendingKey pk = new PendingKey(dim(level), oldPos.immutable());
        // Remove-then-use means each prepared move yields at most one remap record.
        PendingMove pending = PENDING.remove(pk);
        if (pending == null) return;
        // Keyed by old position and old sub-level, so lookups have to pass the identity they
        // stored before the move.
        REMAPS.put(new RemapKey(dim(level), oldPos.immutable(), pending.oldSubLevelId()),
                new RemapEntry(new RemapResult(newPos.immutable(), newSubLevelId),
                        System.currentTimeMillis() + REMAP_TTL_MS));
    }

    /**
     * Look up a remap record for the stored peer reference.
     * Returns empty if no record exists (or if it has expired).
     */
    public static Optional<RemapResult> tryRemap(Level level,
                                                   BlockPos pos,
                                                   @Nullable UUID subLevelId) {
        RemapKey key = new RemapKey(dim(level), pos, subLevelId);
        RemapEntry entry = REMAPS.get(key);
        if (entry == null) return Optional.empty();
        // Expired entries are dropped lazily on lookup, in addition to pruneStaleRemaps.
        if (entry.expiresAt() < System.currentTimeMillis()) {
            REMAPS.remove(key);
            return Optional.empty();
        }
        return Optional.of(entry.result());
    }

    /** Remove expired entries. Call periodically to avoid unbounded growth. */
    public static void pruneStaleRemaps() {
        long now = System.currentTimeMillis();
        REMAPS.entrySet().removeIf(e -> e.getValue().expiresAt() < now);
        // Also discard stale PENDING entries (prepareMoveRemap without follow-up)
        PENDING.entrySet().removeIf(e -> now - e.getValue().preparedAt() > REMAP_TTL_MS * 2);
    }

    /** Drop all pending and recorded remaps. */
    public static void clearAllRemaps() {
        PENDING.clear();
        REMAPS.clear();
    }

    // ── Multi-BE World / Plot resolver ───────────────────────────────────────

    /**
     * Resolve a BlockEntity at {@code pos} in {@code level}.
     *
     * <p>When {@code preferredSubLevelId} names an existing sub-level and {@code pos}
     * lies inside it, that BlockEntity is returned; otherwise this falls back to
     * whatever BlockEntity is at {@code pos}.
     *
     * @param level            the level to search
     * @param pos              the raw position to look up (may be world- or plot-space)
     * @param preferredSubLevelId  the sub-level UUID where the block was originally stored;
     *                             pass {@code null} to only do a plain world lookup
     * @return the BlockEntity if found, otherwise {@code null}
     */
    @Nullable
    public static BlockEntity resolveBE(Level level, BlockPos pos, @Nullable UUID preferredSubLevelId) {
        if (preferredSubLevelId != null) {
            // When explicitly given a sub-level, validate before returning.
            SubLevel sl = SubLevelContainer.getContainer(level).getSubLevel(preferredSubLevelId);
            if (sl != null) {
                // The block entity is returned only when it exists and the sub-level currently
                // containing pos matches the stored id.
                BlockEntity be = level.getBlockEntity(pos);
                if (be != null) {
                    SubLevel containing = Sable.HELPER.getContaining(level, pos);
                    if (containing != null && uuidsMatch(containing.getUniqueId(), preferredSubLevelId)) {
                        return be;
                    }
                }
            }
            // Stored UUID mismatches — fall through instead of giving up.
        }
        // Fall back to whatever is actually at that position.
        return level.getBlockEntity(pos);
    }

    /**
     * Typed variant of {@link #resolveBE(Level, BlockPos, UUID)}.
     * Returns {@code null} if the found BE is not an instance of {@code type}.
     */
    @Nullable
    public static <T extends BlockEntity> T resolveBE(Level level, BlockPos pos,
                                                       @Nullable UUID preferredSubLevelId,
                                                       Class<T> type) {
        BlockEntity be = resolveBE(level, pos, preferredSubLevelId);
        // isInstance is false for null, so a missing block entity also yields null.
        return type.isInstance(be) ? type.cast(be) : null;
    }

    /**
     * Resolve the sub-level UUID that currently contains {@code pos},
     * or {@code null} if {@code pos} is not inside any sub-level.
     */
    @Nullable
    public static UUID findContainingSLId(Level level, BlockPos pos) {
        SubLevel sl = Sable.HELPER.getContaining(level, pos);
        return sl != null ? sl.getUniqueId() : null;
    }

    /**
     * Returns {@code true} when {@code pos} is currently inside the sub-level
     * identified by {@code subLevelId}.
     */
    public static boolean belongsToSL(Level level, BlockPos pos, UUID subLevelId) {
        SubLevel containing = Sable.HELPER.getContaining(level, pos);
        return containing != null && uuidsMatch(containing.getUniqueId(), subLevelId);
    }

    /**
     * Returns {@code true} when the two nullable UUIDs represent the same value.
     *
     * <p>A {@code null} UUID means "world" (not a sub-level). This helper treats
     * {@code null == null} as a match. Use this when comparing a stored reference
     * against a freshly-detected sub-level UUID (both of which may be {@code null}).
     */
    public static boolean uuidsMatch(@Nullable UUID a, @Nullable UUID b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    private static net.minecraft.resources.ResourceLocation dim(Level level) {
        // Only the dimension id is used as a key, so separate Level instances of the same
        // dimension share remap entries.
        return level.dimension().location();
    }
}
