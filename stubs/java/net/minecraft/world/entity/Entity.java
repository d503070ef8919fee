// Stand-in for Minecraft's Entity: position, look, bounding box, synched data and tick of a level object.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Entity implements SyncedDataHolder {
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private AABB bb;
    private float xRot, yRot;
    private boolean shiftKeyDown;
    @Nullable private RemovalReason removalReason;
    public boolean noPhysics;
    public boolean blocksBuilding;
    public int tickCount;

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION }

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        // Only the subclass's entries are defined, whereas the game's Entity first defines its own
        // base entries, such as shared flags, air supply and pose.
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    // ---- position and box ----

    public Vec3 position() { return position; }

    public void setPos(double x, double y, double z) { setPos(new Vec3(x, y, z)); }

    public void setPos(Vec3 pos) {
        position = pos;
        bb = makeBoundingBox();
    }

    /**
     * This is derived from the sneak flag, whereas the game reads the pose from synched data, so
     * no other pose can arise here.
     */
    public Pose getPose() { return isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING; }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    protected AABB makeBoundingBox() { return getDimensions(getPose()).makeBoundingBox(position); }

    public AABB getBoundingBox() { return bb; }

    public void setBoundingBox(AABB box) { bb = box; }

    // ---- look ----

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getEyeHeight() { return getDimensions(getPose()).height() * 0.85f; }

    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }

    /** Unit vector the entity looks along, from its pitch (xRot) and yaw (yRot) in degrees. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cp = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cp, -Math.sin(pitch), Math.cos(yaw) * cp);
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean sneaking) { shiftKeyDown = sneaking; }

    // ---- flags ----

    public void setNoGravity(boolean noGravity) {}

    public boolean canBeCollidedWith() { return false; }

    public boolean isPushable() { return false; }

    public boolean isIgnoringBlockTriggers() { return false; }

    public boolean isPickable() { return false; }

    /**
     * This is fixed at false, whereas the game's Entity reads the invisible bit of its shared
     * flags.
     */
    public boolean isInvisible() { return false; }

    // ---- life ----

    public void tick() { tickCount++; }

    /**
     * Each call overwrites the reason, whereas the game keeps the first reason and also stops
     * riding and notifies the level callback.
     */
    public void remove(RemovalReason reason) { removalReason = reason; }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public boolean isRemoved() { return removalReason != null; }
}
