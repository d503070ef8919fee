// Stand-in for Sable's PhysicsPipeline: records constraints and wake-ups; nothing is simulated.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class PhysicsPipeline {
    private final List<GenericConstraintHandle> constraints = new ArrayList<>();
    private final Map<UUID, Integer> wakeUps = new HashMap<>();

    /** Joins body B to body A (null = the static world); null if body B is missing or removed. */
    @Nullable
    public GenericConstraintHandle addConstraint(@Nullable ServerSubLevel bodyA, ServerSubLevel bodyB,
                                                 GenericConstraintConfiguration configuration) {
        if (bodyB == null || bodyB.isRemoved() || (bodyA != null && bodyA.isRemoved())) return null;
        GenericConstraintHandle handle = new GenericConstraintHandle(this, bodyA, bodyB, configuration);
        constraints.add(handle);
        return handle;
    }

    public void forget(GenericConstraintHandle handle) { constraints.remove(handle); }

    /** Constraints added and not removed, in creation order. */
    public List<GenericConstraintHandle> getConstraints() { return Collections.unmodifiableList(constraints); }

    public void wakeUp(ServerSubLevel subLevel) { wakeUps.merge(subLevel.getUniqueId(), 1, Integer::sum); }

    /** How often the sub-level was woken up. */
    public int getWakeUps(ServerSubLevel subLevel) { return wakeUps.getOrDefault(subLevel.getUniqueId(), 0); }
}
