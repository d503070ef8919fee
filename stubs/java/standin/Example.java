// Stand-in host example start: boots the mod, prints what it registered and its compat status, ticks the level.
package standin;

import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.providers.RegistrateItemModelProvider;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.compat.CompatManager;
import dev.elbemex.underpressure.compat.ModCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        System.out.println("Mixin agent: " + (MixinAgent.isStarted() ? "applied " + MixinAgent.CONFIG : "NOT running (start with -javaagent)"));
        Host host = Host.start();

        System.out.println("Registered by " + Loader.MOD_ID + ":");
        for (ResourceKey<? extends Registry<?>> key : Loader.firedRegistries()) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.location());
            if (registry == null) continue;
            List<ResourceLocation> ids = modIds(registry);
            if (!ids.isEmpty()) System.out.println("  " + key.location() + " (" + ids.size() + "): " + ids);
        }
        CreateRegistrate registrate = CreateUnderPressure.REGISTRATE.get();
        System.out.println("Registrate extra items: " + registrate.getExtraItems());
        RegistrateItemModelProvider models = new RegistrateItemModelProvider(Loader.MOD_ID);
        registrate.generateItemModels(models);
        models.getGeneratedModels().forEach((id, model) -> System.out.println("Item model " + id + " -> parent "
                + (model.getParent() == null ? "none" : model.getParent().getLocation())));
        System.out.println("Key mappings: " + Loader.keyMappings().stream().map(k -> k.getName()).toList());
        System.out.println("Renderers: " + Loader.blockEntityRenderers().size() + " block entity, "
                + Loader.entityRenderers().size() + " entity");
        System.out.println("Event subscribers: " + Loader.subscribers().stream().map(Class::getSimpleName).toList());

        System.out.println("Compat (" + Loader.MODS_PROPERTY + "=" + System.getProperty(Loader.MODS_PROPERTY, Loader.DEFAULT_MODS) + "):");
        for (String id : List.of("sable", "simulated")) {
            ModCompat module = CompatManager.get(id);
            System.out.println("  " + id + ": " + (module == null ? "not registered" : module.status())
                    + " (loaded " + CompatManager.getLoadedVersion(id) + ", expected "
                    + (module == null ? "?" : module.expectedVersionRange()) + ")");
        }

        long before = host.level.getGameTime();
        host.tick(20);
        System.out.println("Ticked the level " + (host.level.getGameTime() - before) + " times; "
                + host.level.blockEntities().size() + " block entities, " + host.level.getAllEntities().size() + " entities.");
    }

    private static <T> List<ResourceLocation> modIds(Registry<T> registry) {
        List<ResourceLocation> ids = new ArrayList<>();
        for (T value : registry) {
            ResourceLocation id = registry.getKey(value);
            if (id != null && id.getNamespace().equals(Loader.MOD_ID)) ids.add(id);
        }
        return ids;
    }
}
