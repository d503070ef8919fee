package dev.elbemex.underpressure.compat;

import dev.elbemex.underpressure.CreateUnderPressure;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Central registry and validator for mod compatibility modules.
 *
 * <p>To add a new mod dependency, create a new class implementing {@link ModCompat}
 * and call {@link #register(ModCompat)} with an instance of it.
 */
public final class CompatManager {

    private CompatManager() {}

    private static final Logger LOGGER = CreateUnderPressure.LOGGER;

    /**
     * Keyed by mod ID in insertion order, so validation and its log lines follow registration
     * order; registering a second module with the same ID replaces the first.
     */
    private static final Map<String, ModCompat> MODULES = new LinkedHashMap<>();

    /**
     * Register a mod compat module. Must be called before {@link #validateAll()}.
     */
    public static void register(ModCompat module) {
        MODULES.put(module.modId(), module);
    }

    /**
     * Run validation across all registered modules.
     * Logs warnings for missing or incompatible mods.
     */
    public static void validateAll() {
        LOGGER.info("[UP/compat] Validating {} mod dependencies...", MODULES.size());
        boolean anyFailed = false;
        for (ModCompat module : MODULES.values()) {
            // onInit must run before status() is read, since modules start as PENDING and only
            // onInit sets their final status.
            module.onInit();
            switch (module.status()) {
                case AVAILABLE -> LOGGER.info("[UP/compat] {} — OK ({})", module.displayName(),
                        getLoadedVersion(module.modId()));
                case INCOMPATIBLE -> {
                    anyFailed = true;
                    LOGGER.error("[UP/compat] {} — INCOMPATIBLE. Loaded: {}, Expected: {}",
                            module.displayName(), getLoadedVersion(module.modId()),
                            module.expectedVersionRange());
                }
                case MISSING -> {
                    anyFailed = true;
                    LOGGER.error("[UP/compat] {} — NOT FOUND. Required version: {}",
                            module.displayName(), module.expectedVersionRange());
                }
                // PENDING is only warned about and does not set anyFailed, so it never triggers
                // the failure banner below.
                case PENDING -> LOGGER.warn("[UP/compat] {} — init did not complete", module.displayName());
            }
        }
        // Validation only logs; a failed dependency never stops loading or throws.
        if (anyFailed) {
            LOGGER.error("[UP/compat] ==========================================");
            LOGGER.error("[UP/compat] One or more dependencies failed validation.");
            LOGGER.error("[UP/compat] The mod may not function correctly.");
            LOGGER.error("[UP/compat] ==========================================");
        }
    }

    /**
     * Get the registered module for the given mod ID, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ModCompat> T get(String modId) {
        // Unchecked cast: asking for the wrong type compiles but throws ClassCastException at the
        // call site, and an unknown ID returns null.
        return (T) MODULES.get(modId);
    }

    /**
     * Check if a specific mod is available through the registered module.
     */
    public static boolean isAvailable(String modId) {
        ModCompat module = MODULES.get(modId);
        // An unregistered mod ID counts as unavailable rather than failing.
        return module != null && module.isAvailable();
    }

    /**
     * Get the loaded version of a mod, or "not loaded".
     */
    public static String getLoadedVersion(String modId) {
        // Reads the installed version from the mod list, so it reflects what is loaded even when
        // no module is registered for that ID.
        return ModList.get().getModContainerById(modId)
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("not loaded");
    }
}
