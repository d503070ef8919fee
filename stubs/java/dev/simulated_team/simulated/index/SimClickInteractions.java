// Stand-in for Simulated's SimClickInteractions: the registered click callbacks and the client's dispatch to them.
package dev.simulated_team.simulated.index;

import dev.simulated_team.simulated.util.click_interactions.InteractCallback;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

public final class SimClickInteractions {
    private static final List<InteractCallback> CALLBACKS = new ArrayList<>();

    private SimClickInteractions() {}

    public static void register(InteractCallback callback) {
        CALLBACKS.add(callback);
    }

    /** Called by the client on a use-key event; true when a callback consumed it (vanilla use is skipped). */
    public static boolean onUse(int modifiers, int action, KeyMapping rightKey) {
        for (InteractCallback callback : List.copyOf(CALLBACKS)) {
            if (callback.onUse(modifiers, action, rightKey).consumed()) return true;
        }
        return false;
    }

    /** Called by the client every tick. */
    public static void clientTick(Level level, LocalPlayer player) {
        for (InteractCallback callback : List.copyOf(CALLBACKS)) {
            callback.clientTick(level, player);
        }
    }
}
