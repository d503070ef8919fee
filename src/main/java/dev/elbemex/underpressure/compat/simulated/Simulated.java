/*
 * Checks that the "simulated" mod is installed and that its version lies within a supported Maven
 * range. The outcome is stored in a mutable status field, which CompatManager.validateAll fills in
 * by calling onInit and then reports in its log. The static isLoaded check looks up the registered
 * instance through CompatManager. It therefore stays false until both registration and validation
 * have happened.
 */
package dev.elbemex.underpressure.compat.simulated;

import dev.elbemex.underpressure.compat.CompatManager;
import dev.elbemex.underpressure.compat.ModCompat;

import net.neoforged.fml.ModList;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.VersionRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simulated compatibility module. Validates the required
 * version range and provides a static check.
 */
public final class Simulated implements ModCompat {

    private static final Logger LOGGER = LoggerFactory.getLogger("UP/SimulatedCompat");
    public static final String MOD_ID = "simulated";
    /**
     * Lower bound inclusive, upper exclusive: 1.3.0 and 1.8.2 are accepted, while 1.2.9 and 2.0.0
     * become INCOMPATIBLE.
     */
    public static final String VERSION_RANGE = "[1.3.0,2.0.0)";

    /**
     * Initial value until onInit sets MISSING, AVAILABLE or INCOMPATIBLE.
     */
    private Status status = Status.PENDING;

    @Override
    public String modId() {
        return MOD_ID;
    }

    @Override
    public String displayName() {
        return "Simulated";
    }

    @Override
    public String expectedVersionRange() {
        return VERSION_RANGE;
    }

    @Override
    public Status status() {
        return status;
    }

    @Override
    public void onInit() {
        // An absent mod is classified before any version lookup, so MISSING is never confused with
        // a parse failure.
        if (!ModList.get().isLoaded(MOD_ID)) {
            status = Status.MISSING;
            return;
        }
        String loaded = CompatManager.getLoadedVersion(MOD_ID);
        try {
            VersionRange range = VersionRange.createFromVersionSpec(VERSION_RANGE);
            ArtifactVersion version = new DefaultArtifactVersion(loaded);
            if (range.containsVersion(version)) {
                status = Status.AVAILABLE;
            } else {
                status = Status.INCOMPATIBLE;
                LOGGER.warn("Simulated {} is outside supported range {}", loaded, VERSION_RANGE);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to parse Simulated version '{}': {}", loaded, e.getMessage());
            status = Status.INCOMPATIBLE;
        }
    }

    /** True if Simulated is installed and the version is compatible. */
    public static boolean isLoaded() {
        // Delegates to the registry, so an unregistered module also yields false.
        return CompatManager.isAvailable(MOD_ID);
    }
}
