// Stand-in for Sable's GenericConstraintHandle: a recorded joint with its limits, motors and contact flag.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Records a joint between two bodies with per-axis limits and motors kept in maps the getters read
 * back; remove marks it and drops it from its pipeline's list, while setContactsEnabled stores
 * nothing.
 */
public class GenericConstraintHandle {
    public record Limit(double min, double max) {}

    public record Motor(double target, double stiffness, double damping, boolean hasMaxForce, double maxForce) {}

    private final PhysicsPipeline pipeline;
    @Nullable private final ServerSubLevel bodyA;
    private final ServerSubLevel bodyB;
    private final GenericConstraintConfiguration configuration;
    private final Map<ConstraintJointAxis, Limit> limits = new EnumMap<>(ConstraintJointAxis.class);
    private final Map<ConstraintJointAxis, Motor> motors = new EnumMap<>(ConstraintJointAxis.class);
    private boolean removed;

    public GenericConstraintHandle(PhysicsPipeline pipeline, @Nullable ServerSubLevel bodyA, ServerSubLevel bodyB,
                                   GenericConstraintConfiguration configuration) {
        this.pipeline = pipeline;
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        this.configuration = configuration;
    }

    /** Valid until removed or until one of its bodies is removed (a null body A is the static world). */
    public boolean isValid() {
        return !removed && !bodyB.isRemoved() && (bodyA == null || !bodyA.isRemoved());
    }

    public void remove() {
        removed = true;
        pipeline.forget(this);
    }

    public void setContactsEnabled(boolean enabled) {}

    public void setLimit(ConstraintJointAxis axis, double min, double max) { limits.put(axis, new Limit(min, max)); }

    public void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping,
                         boolean hasMaxForce, double maxForce) {
        motors.put(axis, new Motor(target, stiffness, damping, hasMaxForce, maxForce));
    }

    @Nullable public Limit getLimit(ConstraintJointAxis axis) { return limits.get(axis); }

    @Nullable public Motor getMotor(ConstraintJointAxis axis) { return motors.get(axis); }

    @Nullable public ServerSubLevel bodyA() { return bodyA; }

    public ServerSubLevel bodyB() { return bodyB; }

    public GenericConstraintConfiguration configuration() { return configuration; }
}
