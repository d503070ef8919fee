/*
 * Sets up the mod when the loader builds it with the mod event bus. The constructor starts the
 * Registrate and the mod's registries and hooks up capability registration. It also registers two
 * compat modules with CompatManager, which checks them later, at common setup, once both are in.
 * On a client only, it listens for client setup, which loads the click interactions and adds a
 * Ponder plugin, and for renderer registration, which binds the block entity and entity renderers.
 * rl builds ids in the mod's namespace.
 */
package dev.elbemex.underpressure;

import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.util.nullness.NonNullSupplier;

import dev.elbemex.underpressure.compat.CompatManager;
import dev.elbemex.underpressure.compat.sable.Sable;
import dev.elbemex.underpressure.compat.simulated.Simulated;
import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlockEntityRenderer;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear.CylinderRenderer;
import dev.elbemex.underpressure.content.blocks.common.hose.HoseConnectorRenderer;
import dev.elbemex.underpressure.content.blocks.common.valve.directional.DirectionalValveRenderer;
import dev.elbemex.underpressure.registry.UPBlockEntities;
import dev.elbemex.underpressure.registry.UPCapabilities;
import dev.elbemex.underpressure.registry.UPCreativeTabs;
import dev.elbemex.underpressure.registry.UPEntities;
import dev.elbemex.underpressure.registry.UPInteractions;
import dev.elbemex.underpressure.registry.UPPonder;
import dev.elbemex.underpressure.registry.UPRegistry;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(CreateUnderPressure.MOD_ID)
public class CreateUnderPressure {
    public static final String MOD_ID = "createunderpressure";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Lazy, so the CreateRegistrate is not created until the first get, which the constructor
     * makes before any other registration.
     */
    public static final NonNullSupplier<CreateRegistrate> REGISTRATE = NonNullSupplier.lazy(() -> CreateRegistrate.create(MOD_ID));

    /**
     * Starts every register on the mod bus, registers the compat modules and validates them at
     * common setup; client-only parts are hooked up only on the client.
     */
    public CreateUnderPressure(IEventBus modEventBus, ModContainer modContainer) {
        // This first get creates the Registrate and hooks its own listeners onto the mod bus,
        // beside the other registers.
        REGISTRATE.get().registerEventListeners(modEventBus);
        UPRegistry.register(modEventBus);
        UPCreativeTabs.register(modEventBus);
        modEventBus.addListener(RegisterCapabilitiesEvent.class, UPCapabilities::register);

        // Modules are only collected here; validateAll runs at common setup, after both have been
        // registered.
        CompatManager.register(new Sable());
        CompatManager.register(new Simulated());
        modEventBus.addListener(FMLCommonSetupEvent.class, event -> CompatManager.validateAll());

        // These listeners are added only on a client, so client setup and renderer registration
        // never run on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(FMLClientSetupEvent.class, CreateUnderPressure::clientSetup);
            modEventBus.addListener(EntityRenderersEvent.RegisterRenderers.class, CreateUnderPressure::registerRenderers);
        }
    }

    /**
     * For example, rl("anchor") gives createunderpressure:anchor.
     */
    public static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    private static void clientSetup(FMLClientSetupEvent event) {
        // Reading a field loads UPInteractions, which adds its handlers to the click interactions.
        LOGGER.debug("Click interactions: {}", UPInteractions.ACTUATOR_ITEM_INTERACTION);
        // A Ponder plugin under this mod's id; its registerScenes hands the helper to UPPonder.
        PonderIndex.addPlugin(new PonderPlugin() {
            @Override
            public String getModId() {
                return MOD_ID;
            }

            @Override
            public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
                UPPonder.registerScene(helper);
            }
        });
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(UPBlockEntities.DIRECTIONAL_VALVE.get(), DirectionalValveRenderer::new);
        event.registerBlockEntityRenderer(UPBlockEntities.CYLINDER.get(), CylinderRenderer::new);
        event.registerBlockEntityRenderer(UPBlockEntities.ANCHOR.get(), AnchorBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(UPBlockEntities.HOSE_CONNECTOR.get(), HoseConnectorRenderer::new);
        // The hose pulley reuses the connector renderer, which draws the strand of any
        // RopeStrandHolderBlockEntity through its behaviour.
        event.registerBlockEntityRenderer(UPBlockEntities.HOSE_PULLEY.get(), HoseConnectorRenderer::new);
        // The rod collision entity gets a renderer that draws nothing.
        event.registerEntityRenderer(UPEntities.ROD_COLLISION.get(), NoopRenderer::new);
    }
}
