// Stand-in for Simulated's SimEntityTypes: the entity types the mod creates.
package dev.simulated_team.simulated.index;

import dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class SimEntityTypes {
    public static final EntityType<HoneyGlueEntity> HONEY_GLUE =
            EntityType.Builder.<HoneyGlueEntity>of(HoneyGlueEntity::new, MobCategory.MISC).noSummon().build("simulated:honey_glue");

    private SimEntityTypes() {}
}
