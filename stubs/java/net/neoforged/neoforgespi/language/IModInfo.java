// Stand-in for NeoForge SPI's IModInfo: id and version of a loaded mod.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/**
 * Only two members; NeoForge's IModInfo declares many more, such as the owning file.
 */
public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();
}
