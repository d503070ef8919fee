// Stand-in for Minecraft's HitResult: what a ray hit and where.
package net.minecraft.world.phys;

public abstract class HitResult {
    /**
     * The location is dropped; Minecraft keeps it for getLocation().
     */
    protected HitResult(Vec3 location) {}

    public abstract Type getType();

    public enum Type { MISS, BLOCK }
}
