// Stand-in for Registrate's AbstractRegistrate: builders register entries that are created on RegisterEvent.
package com.tterrag.registrate;

import com.tterrag.registrate.builders.ItemBuilder;
import com.tterrag.registrate.providers.RegistrateItemModelProvider;
import com.tterrag.registrate.util.nullness.NonNullFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

public abstract class AbstractRegistrate<S extends AbstractRegistrate<S>> {
    private record Registration(ResourceKey<? extends Registry<?>> registry, ResourceLocation id, Supplier<?> creator) {
    }

    private final String modid;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Consumer<RegistrateItemModelProvider>> itemModels = new ArrayList<>();

    protected AbstractRegistrate(String modid) {
        this.modid = modid;
    }

    @SuppressWarnings("unchecked")
    public S self() {
        return (S) this;
    }

    public String getModid() {
        return modid;
    }

    /** Creates this Registrate's entries when the mod bus fires each registry's RegisterEvent. */
    public S registerEventListeners(IEventBus bus) {
        // Only RegisterEvent is hooked here. Registrate also listens for GatherDataEvent to run
        // data providers, while this stub runs item models only through generateItemModels.
        bus.addListener(RegisterEvent.class, this::onRegister);
        return self();
    }

    public <T extends Item> ItemBuilder<T, S> item(String name, NonNullFunction<Item.Properties, T> factory) {
        return new ItemBuilder<>(this, self(), name, factory);
    }

    public <R> void addRegistration(ResourceKey<? extends Registry<R>> registry, ResourceLocation id, Supplier<? extends R> creator) {
        registrations.add(new Registration(registry, id, creator));
    }

    public void addItemModel(Consumer<RegistrateItemModelProvider> generator) {
        itemModels.add(generator);
    }

    /** Runs the item model callbacks (data generation) into the given provider. */
    public void generateItemModels(RegistrateItemModelProvider provider) {
        itemModels.forEach(g -> g.accept(provider));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void onRegister(RegisterEvent event) {
        for (Registration r : registrations)
            event.register((ResourceKey) r.registry(), r.id(), (Supplier) r.creator());
    }
}
