/*
 * Decides at validation time whether the "sable" mod is installed and whether its version falls
 * inside a Maven version range. The result is kept in an instance status field, which
 * CompatManager reads while logging each module. Until an instance is registered with
 * CompatManager and validateAll has run its onInit, isLoaded returns false, because the status is
 * still PENDING or no module is found.
 */
package dev.elbemex.underpressure.compat.sable;

import dev.elbemex.underpressure.compat.CompatManager;
import dev.elbemex.underpressure.compat.ModCompat;

import net.neoforged.fml.ModList;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.VersionRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sable compatibility module. Validates version compatibility and
 * provides a static availability check.
 */
public final class Sable implements ModCompat {

    private static final Logger LOGGER = LoggerFactory.getLogger("UP/SableCompat");
    public static final String MOD_ID = "sable";
    /**
     * Maven range syntax, where the bracket is inclusive and the parenthesis exclusive: 2.0.0 and
     * 2.9.4 pass, while 1.9.9 and 3.0.0 are rejected.
     */
    public static final String VERSION_RANGE = "[2.0.0,3.0.0)";

    /**
     * Stays PENDING until onInit runs, so isAvailable is false before validation.
     */
    private Status status = Status.PENDING;

    @Override
    public String modId() {
        return MOD_ID;
    }

    @Override
    public String displayName() {
        return "Sable";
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
        // Returns early for an absent mod, so no version parsing is attempted on the "not loaded"
        // fallback text.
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
                LOGGER.warn("Sable {} is outside supported range {}", loaded, VERSION_RANGE);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to parse Sable version '{}': {}", loaded, e.getMessage());
            status = Status.INCOMPATIBLE;
        }
    }

    /** True if Sable is installed and the version is compatible. */
    public static boolean isLoaded() {
        // Goes through the registry rather than this class's own field, so it works from static
        // code without holding the registered instance.
        return CompatManager.isAvailable(MOD_ID);
    }
}
