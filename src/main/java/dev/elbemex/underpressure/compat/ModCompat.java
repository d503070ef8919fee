package dev.elbemex.underpressure.compat;

/**
 * Interface for mod compatibility modules. Each implementation handles
 * version validation for a single mod dependency.
 *
 * <p>Each implementation may expose a static {@code isLoaded()} helper for
 * conditional feature branching.
 */
public interface ModCompat {

    /** Status of compatibility for a dependency. */
    enum Status {
        /** Mod not yet initialized. */
        PENDING,
        /** Mod present and within supported version range. */
        AVAILABLE,
        /** Mod present but outside supported version range. */
        INCOMPATIBLE,
        /** Mod not installed. */
        MISSING
    }

    /**
     * The mod ID this module handles (e.g. "sable").
     */
    String modId();

    /**
     * Display name for log messages.
     */
    String displayName();

    /**
     * Version range this mod requires (e.g. "[2.1,3.0)").
     */
    String expectedVersionRange();

    /**
     * Current status of this dependency.
     */
    Status status();

    /**
     * Called during validation to finalize status.
     */
    void onInit();

    /**
     * Convenience: true if status == AVAILABLE.
     */
    default boolean isAvailable() {
        // Only AVAILABLE counts; PENDING before validation also reads as false.
        return status() == Status.AVAILABLE;
    }
}
