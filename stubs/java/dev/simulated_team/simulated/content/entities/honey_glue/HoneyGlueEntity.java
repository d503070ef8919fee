// Stand-in for Simulated's HoneyGlueEntity: a box in the world whose blocks stick together when assembled.
package dev.simulated_team.simulated.content.entities.honey_glue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class HoneyGlueEntity extends Entity {
    public HoneyGlueEntity(EntityType<? extends HoneyGlueEntity> type, Level level) {
        super(type, level);
    }

    /** Places the glue box; the entity sits at its centre. */
    public void setBounds(AABB bounds) {
        setPos(bounds.getCenter());
        setBoundingBox(bounds);
    }

    public AABB getBounds() {
        return getBoundingBox();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // The glue box is not persisted by this stand-in.
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
