// Stand-in for Sable's BlockEntitySubLevelActor: block entity hooks called by the physics system.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import org.jetbrains.annotations.Nullable;

public interface BlockEntitySubLevelActor {
    default void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
    }

    /** Sub-levels this block is joined to; null for none. */
    @Nullable
    default Iterable<SubLevel> sable$getConnectionDependencies() {
        return null;
    }
}
