// Stand-in for NeoForge's mod loader: builds the mod list, constructs the @Mod class and fires the loading events.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Loads the one mod named by MOD_CLASS the way NeoForge's loader would, but the mod list comes
 * from a fixed id and a system property instead of discovered mod files. Once load() has built the
 * mod instance, later calls return at once. The static lists keep a record of the subscriber
 * classes found, the registries fired, and what the client events collected.
 */
public final class Loader {
    public static final String MOD_ID = "createunderpressure";
    public static final String MOD_VERSION = "0.1.0";
    public static final String MOD_CLASS = "dev.elbemex.underpressure.CreateUnderPressure";
    /** System property listing the other loaded mods as id=version pairs. */
    public static final String MODS_PROPERTY = "standin.mods";
    public static final String DEFAULT_MODS = "sable=2.1.0,simulated=1.3.0";
    private static final byte[] SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);

    private static IEventBus modBus;
    private static Object modInstance;
    private static final List<Class<?>> SUBSCRIBERS = new ArrayList<>();
    private static final List<ResourceKey<? extends Registry<?>>> FIRED_REGISTRIES = new ArrayList<>();
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> BE_RENDERERS = new LinkedHashMap<>();
    private static final Map<EntityType<?>, EntityRendererProvider<?>> ENTITY_RENDERERS = new LinkedHashMap<>();

    private Loader() {
    }

    private record ModInfo(String getModId, ArtifactVersion getVersion) implements IModInfo {
    }

    /** Rebuilds ModList from the mod itself plus the id=version pairs of the standin.mods property. */
    public static ModList reloadModList() {
        List<ModContainer> mods = new ArrayList<>();
        mods.add(new ModContainer(new ModInfo(MOD_ID, new DefaultArtifactVersion(MOD_VERSION))));
        // Mods other than this one come only from this property or from DEFAULT_MODS. An entry
        // with no "=version" gets 0.0.0, and a blank entry between commas is skipped.
        for (String part : System.getProperty(MODS_PROPERTY, DEFAULT_MODS).split(",")) {
            if (part.isBlank()) continue;
            String[] idVersion = part.trim().split("=", 2);
            String version = idVersion.length > 1 ? idVersion[1].trim() : "0.0.0";
            mods.add(new ModContainer(new ModInfo(idVersion[0].trim(), new DefaultArtifactVersion(version))));
        }
        return ModList.of(mods);
    }

    /** Loads the mod once per JVM: construct, subscribers, registries, capabilities, setup and client events. */
    public static synchronized void load() {
        if (modInstance != null) return;
        System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        try {
            reloadModList();
            modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer container = ModList.get().getModContainerById(MOD_ID).orElseThrow();
            Class<?> modClass = Class.forName(MOD_CLASS);
            Mod mod = modClass.getAnnotation(Mod.class);
            if (mod == null || !mod.value().equals(MOD_ID)) throw new IllegalStateException(MOD_CLASS + " is not @Mod(\"" + MOD_ID + "\")");
            // Only the (IEventBus, ModContainer) constructor is tried. NeoForge's loader matches
            // the constructor's parameters by type and accepts other combinations as well.
            modInstance = modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            for (Class<?> subscriber : findSubscribers(modClass)) registerSubscriber(subscriber);

            // Only the registries in registryOrder get a RegisterEvent, one at a time in that
            // order. NeoForge posts one for every registry.
            for (ResourceKey<? extends Registry<?>> key : registryOrder()) {
                FIRED_REGISTRIES.add(key);
                modBus.post(new RegisterEvent(key));
            }
            modBus.post(new RegisterCapabilitiesEvent());
            modBus.post(new FMLCommonSetupEvent());
            if (FMLEnvironment.dist == Dist.CLIENT) {
                modBus.post(new RegisterKeyMappingsEvent(KEY_MAPPINGS));
                modBus.post(new FMLClientSetupEvent());
                modBus.post(new EntityRenderersEvent.RegisterRenderers(BE_RENDERERS, ENTITY_RENDERERS));
            }
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException("Loading " + MOD_ID + " failed", e);
        }
    }

    // Blocks first (items and block entity types read them), then the rest in the order registers were made.
    private static List<ResourceKey<? extends Registry<?>>> registryOrder() {
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>();
        order.add(Registries.BLOCK);
        order.add(Registries.FLUID);
        order.add(Registries.ITEM);
        order.add(Registries.DATA_COMPONENT_TYPE);
        order.add(Registries.BLOCK_ENTITY_TYPE);
        order.add(Registries.ENTITY_TYPE);
        order.add(Registries.CREATIVE_MODE_TAB);
        for (ResourceKey<? extends Registry<?>> key : DeferredRegister.usedRegistries())
            if (order.stream().noneMatch(k -> k.location().equals(key.location()))) order.add(key);
        return order;
    }

    /** Classes next to the mod class (directory or jar) that carry @EventBusSubscriber for this mod. */
    private static List<Class<?>> findSubscribers(Class<?> modClass) throws IOException, URISyntaxException, ClassNotFoundException {
        // Subscribers are found by scanning the bytes of the class files under the mod class's
        // package, in its directory or jar, not from the loader's annotation scan data. A
        // subscriber outside that package is never registered.
        Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        String prefix = modClass.getPackageName().replace('.', '/') + "/";
        List<String> candidates = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root.resolve(prefix))) {
                for (Path p : (Iterable<Path>) files::iterator)
                    if (p.toString().endsWith(".class") && hasSubscriberAnnotation(Files.readAllBytes(p)))
                        candidates.add(root.relativize(p).toString().replace('\\', '/'));
            }
        } else {
            try (JarFile jar = new JarFile(root.toFile())) {
                for (JarEntry e : (Iterable<JarEntry>) jar.stream()::iterator) {
                    if (!e.getName().startsWith(prefix) || !e.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(e)) {
                        if (hasSubscriberAnnotation(in.readAllBytes())) candidates.add(e.getName());
                    }
                }
            }
        }
        candidates.sort(null);
        List<Class<?>> result = new ArrayList<>();
        for (String file : candidates) {
            Class<?> c = Class.forName(file.substring(0, file.length() - 6).replace('/', '.'), false, modClass.getClassLoader());
            EventBusSubscriber ann = c.getAnnotation(EventBusSubscriber.class);
            if (ann != null && (ann.modid().isEmpty() || ann.modid().equals(MOD_ID)) && List.of(ann.value()).contains(FMLEnvironment.dist))
                result.add(c);
        }
        return result;
    }

    // A cheap pre-filter on the constant pool before the class is loaded (mixin classes must never be loaded).
    private static boolean hasSubscriberAnnotation(byte[] bytes) {
        outer:
        for (int i = 0; i <= bytes.length - SUBSCRIBER_DESC.length; i++) {
            for (int j = 0; j < SUBSCRIBER_DESC.length; j++) if (bytes[i + j] != SUBSCRIBER_DESC[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Each static @SubscribeEvent method goes to the bus the class's @EventBusSubscriber names. */
    @SuppressWarnings("unchecked")
    private static void registerSubscriber(Class<?> subscriber) {
        SUBSCRIBERS.add(subscriber);
        for (Method m : subscriber.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null) continue;
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalStateException("Bad @SubscribeEvent method " + m);
            Class<Event> type = (Class<Event>) m.getParameterTypes()[0];
            IEventBus bus = subscriber.getAnnotation(EventBusSubscriber.class).bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS;
            m.setAccessible(true);
            bus.addListener(sub.priority(), sub.receiveCanceled(), type, event -> {
                try {
                    m.invoke(null, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Subscriber " + m + " failed", e.getCause() != null ? e.getCause() : e);
                }
            });
        }
    }

    public static List<Class<?>> subscribers() {
        return List.copyOf(SUBSCRIBERS);
    }

    public static List<ResourceKey<? extends Registry<?>>> firedRegistries() {
        return List.copyOf(FIRED_REGISTRIES);
    }

    public static List<KeyMapping> keyMappings() {
        return List.copyOf(KEY_MAPPINGS);
    }

    public static Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers() {
        return Map.copyOf(BE_RENDERERS);
    }

    public static Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() {
        return Map.copyOf(ENTITY_RENDERERS);
    }
}
