// Stand-in for NeoForge's RegisterEvent: fired on the mod bus once per registry so deferred entries get created.
package net.neoforged.neoforge.registries;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    // Registries the host does not keep in BuiltInRegistries get a plain map here.
    private static final Map<ResourceLocation, Map<ResourceLocation, Object>> EXTRA = new HashMap<>();

    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Creates the value and stores it under name, if this event is for the given registry. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (!key.location().equals(registryKey.location())) return;
        T value = valueSupplier.get();
        Registry<Object> registry = (Registry<Object>) BuiltInRegistries.REGISTRY.get(key.location());
        if (registry != null) {
            Registry.register(registry, name, value);
        } else {
            // NeoForge writes only to the real registry; this fallback map exists only in the
            // stub.
            Map<ResourceLocation, Object> map = EXTRA.computeIfAbsent(key.location(), k -> new LinkedHashMap<>());
            if (map.putIfAbsent(name, value) != null) throw new IllegalStateException("Duplicate registration " + name);
        }
    }

    /** The value registered under id in the registry named registry, or null. */
    static Object lookup(ResourceLocation registry, ResourceLocation id) {
        Registry<?> reg = BuiltInRegistries.REGISTRY.get(registry);
        if (reg != null) return reg.containsKey(id) ? reg.get(id) : null;
        Map<ResourceLocation, Object> map = EXTRA.get(registry);
        return map == null ? null : map.get(id);
    }
}
