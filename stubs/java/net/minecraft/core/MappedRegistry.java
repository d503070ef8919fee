// Stand-in for Minecraft's MappedRegistry: an in-memory registry keeping insertion order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> idOf = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /** Adds an entry; an id or value can be registered only once. */
    public void register(ResourceLocation id, T value) {
        // Unlike Minecraft's MappedRegistry, this stub has no frozen state, so late registration
        // is never refused; only a duplicate id or value throws.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        if (idOf.containsKey(value)) throw new IllegalStateException("Value registered twice: " + id + " in " + key.location());
        byId.put(id, value);
        idOf.put(value, id);
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override @Nullable public T get(@Nullable ResourceLocation id) { return id == null ? null : byId.get(id); }
    @Override @Nullable public ResourceLocation getKey(T value) { return idOf.get(value); }
    @Override public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    @Override public Iterator<T> iterator() { return byId.values().iterator(); }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
