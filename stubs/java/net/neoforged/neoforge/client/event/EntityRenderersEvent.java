// Stand-in for NeoForge's EntityRenderersEvent: renderer registration for block entity and entity types.
package net.neoforged.neoforge.client.event;

import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    /** Records the providers into the maps the loader hands in. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers;
        private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers;

        public RegisterRenderers(Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers,
                Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers) {
            this.blockEntityRenderers = blockEntityRenderers;
            this.entityRenderers = entityRenderers;
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                BlockEntityRendererProvider<T> provider) {
            // Puts the provider into the map handed to the constructor, where NeoForge passes it
            // on to BlockEntityRenderers.register.
            blockEntityRenderers.put(type, provider);
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            // Likewise stored in the given map rather than passed to EntityRenderers.register.
            entityRenderers.put(type, provider);
        }
    }
}
