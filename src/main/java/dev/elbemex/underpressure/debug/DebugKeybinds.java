/*
 * Declares a client key mapping for toggling the network debug view and registers it when the mod
 * bus fires RegisterKeyMappingsEvent on the client. The nested classes split that registration
 * from a game-bus player tick subscriber.
 */
package dev.elbemex.underpressure.debug;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.lwjgl.glfw.GLFW;

public final class DebugKeybinds {

    /**
     * Defaults to the G key and only conflicts with other in-game bindings. It has no effect until
     * ModBus registers it during the registration event.
     */
    public static final KeyMapping TOGGLE_NETWORK_DEBUG = new KeyMapping(
            "key.createunderpressure.toggle_network_debug",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_G),
            "key.categories.createunderpressure"
    );

    private DebugKeybinds() {}

    /**
     * Registers the key mapping when the registration event fires on the mod bus, on the client only.
     */
    @EventBusSubscriber(modid = "createunderpressure", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        @SubscribeEvent
        public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
            event.register(TOGGLE_NETWORK_DEBUG);
        }
    }

    @EventBusSubscriber(modid = "createunderpressure")
    public static final class GameBus {
        @SubscribeEvent
        public static void onPlayerTick(PlayerTickEvent.Post event) {}
    }
}
