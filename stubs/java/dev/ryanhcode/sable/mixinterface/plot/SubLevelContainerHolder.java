// Stand-in for Sable's level mixin interface: a Level exposing its sub-level container.
package dev.ryanhcode.sable.mixinterface.plot;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.world.level.Level;

public interface SubLevelContainerHolder {
    default SubLevelContainer sable$getPlotContainer() {
        return SubLevelContainer.getContainer((Level) this);
    }
}
