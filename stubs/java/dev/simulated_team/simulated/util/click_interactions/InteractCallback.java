// Stand-in for Simulated's InteractCallback: a client click/tick handler registered with SimClickInteractions.
package dev.simulated_team.simulated.util.click_interactions;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

public interface InteractCallback {
    /** A use-key event (GLFW action); a consumed result stops the vanilla use of that click. */
    default Result onUse(int modifiers, int action, KeyMapping rightKey) {
        return Result.empty();
    }

    default void clientTick(Level level, LocalPlayer player) {
    }

    record Result(boolean consumed) {
        public static Result empty() {
            return new Result(false);
        }
    }
}
