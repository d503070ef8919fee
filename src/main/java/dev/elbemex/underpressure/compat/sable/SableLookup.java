package dev.elbemex.underpressure.compat.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Accessors for the Sable plot grid and the sub-levels registered in it.
 */
public final class SableLookup {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private SableLookup() {}

    /**
     * Returns the sub-level registered under {@code id} in the plot
     * container of {@code level}, or {@code null}.
     */
    @Nullable
    public static SubLevel getSubLevel(Level level, UUID id) {
        return SubLevelContainer.getContainer(level).getSubLevel(id);
    }

    /** Sub-level lookup in the overworld's plot container. */
    @Nullable
    public static SubLevel getSubLevel(ServerLevel overworld, UUID id) {
        return SubLevelContainer.getContainer(overworld).getSubLevel(id);
    }

    /**
     * Server-side sub-level accessor. Returns null if the sub-level is
     * missing or is not a {@link ServerSubLevel}.
     */
    @Nullable
    public static ServerSubLevel getServerSubLevel(Level level, UUID id) {
        // Resolves through the same container lookup as the Level overload, so a client level
        // yields null here unless its container holds a server sub-level.
        SubLevel sl = getSubLevel(level, id);
        return sl instanceof ServerSubLevel s ? s : null;
    }

    /**
     * Asks Sable which sub-level (if any) contains the given block
     * position in this level.
     */
    @Nullable
    public static SubLevelAccess getContaining(Level level, Vec3i pos) {
        // May return null for positions outside any sub-level; callers treat null as plain world
        // space.
        return SableCompanion.INSTANCE.getContaining(level, pos);
    }

    /** Sub-level containing the given block entity, or null. {@code level}
     *  is not used by the lookup. */
    @Nullable
    public static SubLevelAccess getContaining(Level level, BlockEntity be) {
        // The companion resolves the sub-level from the block entity alone, so a block entity
        // whose level differs from the argument is still looked up by its own level.
        return SableCompanion.INSTANCE.getContaining(be);
    }

    /** {@code true} when {@code pos} lies inside Sable's plot grid. */
    public static boolean isInPlotGrid(Level level, BlockPos pos) {
        return SableCompanion.INSTANCE.isInPlotGrid(level, pos);
    }

    /** Returns the plot container for {@code level}. */
    public static SubLevelContainer getContainer(Level level) {
        return SubLevelContainer.getContainer(level);
    }

    /** Overworld-explicit variant of {@link #getContainer}. */
    public static SubLevelContainer getContainer(ServerLevel overworld) {
        return SubLevelContainer.getContainer(overworld);
    }

    /**
     * Returns all sub-levels in the plot container of {@code level}.
     */
    public static Collection<SubLevel> getAllSubLevels(Level level) {
        return getContainer(level).getAllSubLevels();
    }

    /** Returns the overworld of {@code level}'s server, or null when the
     *  level has no server (client side). */
    @Nullable
    public static ServerLevel overworld(Level level) {
        // The client level has no server, so this null check is what keeps client callers from
        // failing.
        MinecraftServer server = level.getServer();
        return server != null ? server.overworld() : null;
    }

    /**
     * Resolves a sub-level by id via the overworld's plot container.
     * Returns null when there is no server or the id is unknown.
     */
    @Nullable
    public static SubLevel getSubLevelFromOverworld(Level level, UUID id) {
        ServerLevel overworld = overworld(level);
        // Ids are resolved in the overworld container even when the caller holds another
        // dimension, so every caller sees one shared registry.
        return overworld != null ? getSubLevel(overworld, id) : null;
    }
}
