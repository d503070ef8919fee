package dev.elbemex.underpressure.compat.sable;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.plot.SubLevelContainerHolder;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Physics-pipeline wake-up and mass accessors.
 *
 * <p>{@link #getMass} returns the tracked mass bounded below by 1.
 */
public final class SablePhysics {
    private SablePhysics() {}

    /**
     * Returns the sub-level physics pipeline for {@code level}, or
     * {@code null} on the client, without a server, or when the level has
     * no server-side plot container.
     */
    @Nullable
    public static PhysicsPipeline getPipeline(Level level) {
        // Checking the client side first means a client level never reaches the server-only
        // container cast below.
        if (level == null || level.isClientSide) return null;
        MinecraftServer server = level.getServer();
        if (server == null) return null;
        // Sable's level mixin exposes the plot container, whose physics
        // system holds the pipeline.
        if (level instanceof SubLevelContainerHolder holder) {
            SubLevelContainer plotCont = holder.sable$getPlotContainer();
            // A plain container without the server type has no physics system, so the method falls
            // through to null.
            if (plotCont instanceof ServerSubLevelContainer serverContainer) {
                return serverContainer.physicsSystem().getPipeline();
            }
        }
        return null;
    }

    /**
     * Wakes {@code sl} up in the given physics pipeline. Does nothing if
     * the pipeline is null or {@code sl} is not a server sub-level.
     */
    public static void wakeUp(@Nullable PhysicsPipeline pipeline, @Nullable SubLevel sl) {
        // Client sub-levels and missing sub-levels are ignored rather than rejected, so callers
        // can pass lookup results unchecked.
        if (pipeline != null && sl instanceof ServerSubLevel s) {
            pipeline.wakeUp(s);
        }
    }

    /** Convenience overload that resolves the pipeline from the level. */
    public static void wakeUp(Level level, @Nullable SubLevel sl) {
        wakeUp(getPipeline(level), sl);
    }

    /**
     * Tracked mass for {@code sl}, bounded below by 1. Falls back to
     * {@code defaultMass} when {@code sl} is not a server sub-level or no
     * mass is reported.
     */
    public static double getMass(@Nullable SubLevel sl, double defaultMass) {
        if (sl instanceof ServerSubLevel s) {
            Double m = s.getMassTracker().getMass();
            // Clamping to 1 keeps later divisions by mass finite, even when the tracker reports
            // zero or a negative value.
            if (m != null) return Math.max(1.0, m);
        }
        return defaultMass;
    }

    /**
     * Returns {@code min(barrelMass, loadMass)}, bounded below by 1.
     * Returns 1 when neither side reports a mass.
     */
    public static double getEffectiveMass(@Nullable SubLevel barrel, @Nullable SubLevel load) {
        // Double.MAX_VALUE marks a side with no mass, so min picks the side that does report one;
        // for example, barrel 40 with an unknown load gives 40.
        double barrelMass = getMass(barrel, Double.MAX_VALUE);
        double loadMass = getMass(load, Double.MAX_VALUE);
        double eff = Math.min(barrelMass, loadMass);
        // Both sides unknown leaves the marker in place, so it is replaced by the neutral mass 1
        // instead of an enormous value.
        return eff == Double.MAX_VALUE ? 1.0 : eff;
    }
}
