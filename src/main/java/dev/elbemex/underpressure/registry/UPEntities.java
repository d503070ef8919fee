/*
 * Registers one entity type, rod_collision for RodCollisionEntity, in a deferred register under
 * the createunderpressure namespace; register attaches it to the mod event bus.
 */
package dev.elbemex.underpressure.registry;

import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.RodCollisionEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class UPEntities {
    private UPEntities(){}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "createunderpressure");

    /**
     * The type has a 0.5 by 0.5 hitbox and the misc category, takes no fire damage, and cannot be
     * summoned by command. The name passed to build matches the registry name.
     */
    public static final Supplier<EntityType<RodCollisionEntity>> ROD_COLLISION =
            ENTITIES.register("rod_collision", () ->
                    EntityType.Builder.of(RodCollisionEntity::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSummon()
                            .fireImmune()
                            .build("rod_collision")
            );

    /**
     * Without this call the type is never registered, and ROD_COLLISION.get() has nothing to
     * return.
     */
    public static void register(IEventBus e) {
        ENTITIES.register(e);
    }
}
