// Stand-in for Catnip's LerpedFloat: a float that chases a target each tick and interpolates between ticks.
package net.createmod.catnip.animation;

public class LerpedFloat {
    private float previousValue;
    private float value;
    private float chaseTarget;
    private double chaseSpeed;
    private Chaser chaser;

    public static LerpedFloat linear() {
        return new LerpedFloat();
    }

    public LerpedFloat startWithValue(double start) {
        previousValue = value = chaseTarget = (float) start;
        return this;
    }

    public LerpedFloat chase(double target, double speed, Chaser function) {
        chaseTarget = (float) target;
        chaseSpeed = speed;
        chaser = function;
        return this;
    }

    /** Moves the previous value to the current one and sets a new current value. */
    public void setValue(double newValue) {
        previousValue = value;
        value = (float) newValue;
    }

    /** Sets the current value, keeping the previous one for interpolation. */
    public void setValueNoUpdate(double newValue) {
        value = (float) newValue;
    }

    /** One tick of chasing toward the target; snaps when close. */
    public void tickChaser() {
        previousValue = value;
        if (chaser == null)
            return;
        if (Math.abs(value - chaseTarget) < 1e-3f) {
            value = chaseTarget;
            return;
        }
        value = chaser.chase(value, chaseSpeed, chaseTarget);
    }

    public float getValue() {
        return value;
    }

    public float getValue(float partialTicks) {
        return previousValue + (value - previousValue) * partialTicks;
    }

    public float getChaseTarget() {
        return chaseTarget;
    }

    /**
     * EXP caps the fraction at 1 here; Catnip's EXP has no such cap, so there a speed above 1
     * overshoots.
     */
    @FunctionalInterface
    public interface Chaser {
        /** Covers the given fraction of the remaining distance per tick. */
        Chaser EXP = (current, speed, target) -> (float) (current + (target - current) * Math.min(speed, 1));
        /** Moves by at most speed per tick. */
        Chaser LINEAR = (current, speed, target) -> (float) (current + Math.clamp(target - current, -speed, speed));

        float chase(double current, double speed, double target);
    }
}
