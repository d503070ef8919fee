// Stand-in for Ponder's PonderIndex: keeps the plugins and registers their scenes.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.foundation.registration.PonderSceneRegistry;

public class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    private static final PonderSceneRegistry SCENES = new PonderSceneRegistry();

    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }

    public static void forEachPlugin(Consumer<PonderPlugin> action) {
        PLUGINS.forEach(action);
    }

    /** Registers every plugin's scenes afresh. */
    public static void registerAll() {
        SCENES.clear();
        forEachPlugin(p -> p.registerScenes(SCENES.helper(p.getModId())));
    }

    public static PonderSceneRegistry getSceneAccess() {
        return SCENES;
    }
}
