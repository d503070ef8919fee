/*
 * Entity with no physics or gravity that serves only as the collision box for a cylinder rod. Size
 * and facing are synced entity data, and any change to either rebuilds the box in
 * onSyncedDataUpdated, so server and clients build the same box. The box runs from the entity
 * position along facing for the stored length and is centred on that axis in the other two. Both
 * values are saved to NBT, and the box is rebuilt after loading.
 */
package dev.elbemex.underpressure.content.blocks.common.actuator.cylinder;

import java.util.Objects;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

public class RodCollisionEntity extends Entity {
    /**
     * x and y hold the cross-section and z holds the length in blocks. Only x and z are read when
     * building the box.
     */
    private static final EntityDataAccessor<Vector3f> SIZE =
            SynchedEntityData.defineId(RodCollisionEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Direction> FACING =
            SynchedEntityData.defineId(RodCollisionEntity.class, EntityDataSerializers.DIRECTION);

    private static final String SIZE_KEY   = "Size";
    private static final String FACING_KEY = "Facing";

    public RodCollisionEntity(EntityType<?> type, Level level) {
        super(type, level);
        // These settings make the entity stay where setPos puts it, and its box blocks block
        // placement.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.blocksBuilding = true;
    }

    /**
     * Set rod size and facing. crossSection = diameter in blocks (0.25 = quarter-block);
     * extensionBlocks = how far along the axis the rod extends (1 = 1 block forward).
     */
    public void setRodSize(Direction facing, float crossSection, int extensionBlocks) {
        // Clamps the length so it is always at least one block, for example 0 becomes 1.
        extensionBlocks = Math.max(1, extensionBlocks);
        entityData.set(FACING, facing);
        entityData.set(SIZE, new Vector3f(crossSection, crossSection, (float) extensionBlocks));
        // Bounding box is refreshed by onSyncedDataUpdated
    }

    @Override
    @NotNull
    protected AABB makeBoundingBox() {
        Vector3f size    = entityData.get(SIZE);
        Direction facing = entityData.get(FACING);
        Vec3    pos      = position();

        // Example: position (0,65,0), facing UP, size (0.25,0.25,3) gives half 0.125 and end
        // (0,68,0), so the box is x -0.125..0.125, y 65..68, z -0.125..0.125. The min/max calls
        // handle negative directions, so DOWN from the same position gives y 62..65.
        float half       = size.x() / 2f;
        float extension  = size.z();
        Vec3  end        = pos.add(Vec3.atLowerCornerOf(facing.getNormal()).scale(extension));

        return switch (facing.getAxis()) {
            case X -> new AABB(Math.min(pos.x, end.x), pos.y - half, pos.z - half,
                               Math.max(pos.x, end.x), pos.y + half, pos.z + half);
            case Y -> new AABB(pos.x - half, Math.min(pos.y, end.y), pos.z - half,
                               pos.x + half, Math.max(pos.y, end.y), pos.z + half);
            case Z -> new AABB(pos.x - half, pos.y - half, Math.min(pos.z, end.z),
                               pos.x + half, pos.y + half, Math.max(pos.z, end.z));
        };
    }

    @Override
    @NotNull
    public EntityDimensions getDimensions(@NotNull Pose pose) {
        // Fixed zero dimensions, because the real box comes from makeBoundingBox and not from the
        // entity dimensions.
        return EntityDimensions.fixed(0, 0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.@NotNull Builder builder) {
        // Until setRodSize is called, the entity is a one-block cube on each axis facing NORTH.
        builder.define(SIZE,   new Vector3f(1f));
        builder.define(FACING, Direction.NORTH);
    }

    @Override
    public void onSyncedDataUpdated(@NotNull EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (SIZE.equals(key) || FACING.equals(key)) {
            setBoundingBox(makeBoundingBox());
        }
    }

    /**
     * Other entities collide with it, but it is never pushed and cannot be targeted by picking.
     */
    @Override public boolean canBeCollidedWith()  { return true; }
    @Override public boolean isPushable()          { return false; }
    @Override public boolean isIgnoringBlockTriggers() { return true; }
    @Override public boolean isPickable()           { return false; }
    @Override public boolean isInvisible()          { return false; }

    @Override public void tick() { super.tick(); }

    @Override
    protected void readAdditionalSaveData(@NotNull CompoundTag tag) {
        // Size lists of any other length are ignored and the current size is kept.
        if (tag.contains(SIZE_KEY, Tag.TAG_LIST)) {
            // Saved as a list of three floats, and only a list of exactly three is accepted.
            ListTag list = tag.getList(SIZE_KEY, Tag.TAG_FLOAT);
            if (list.size() == 3) {
                entityData.set(SIZE, new Vector3f(
                        list.getFloat(0), list.getFloat(1), list.getFloat(2)));
            }
        }
        // A facing name that Direction.byName does not recognise makes requireNonNull throw.
        if (tag.contains(FACING_KEY)) entityData.set(FACING, Objects.requireNonNull(Direction.byName(tag.getString(FACING_KEY))));
        // Also rebuilds the box when the tag has neither size nor facing.
        setBoundingBox(makeBoundingBox());
    }

    @Override
    protected void addAdditionalSaveData(@NotNull CompoundTag tag) {
        Vector3f s = entityData.get(SIZE);
        ListTag list = new ListTag();
        list.add(FloatTag.valueOf(s.x()));
        list.add(FloatTag.valueOf(s.y()));
        list.add(FloatTag.valueOf(s.z()));
        tag.put(SIZE_KEY, list);
        // The facing is stored by its lowercase name, which Direction.byName reads back on load.
        tag.putString(FACING_KEY, entityData.get(FACING).getName());
    }
}
