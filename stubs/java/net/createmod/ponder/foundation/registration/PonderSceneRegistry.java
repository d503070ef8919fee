// Stand-in for Ponder's PonderSceneRegistry: the storyboards registered per component id.
package net.createmod.ponder.foundation.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

public class PonderSceneRegistry {
    private final Map<ResourceLocation, List<PonderStoryBoardEntry>> scenes = new LinkedHashMap<>();

    /** The helper a plugin of the given namespace registers through. */
    public PonderSceneRegistrationHelper<ResourceLocation> helper(String namespace) {
        return (component, schematicPath, storyBoard, tags) -> {
            PonderStoryBoardEntry entry = new PonderStoryBoardEntry(storyBoard, namespace,
                    ResourceLocation.fromNamespaceAndPath(namespace, schematicPath), component, List.of(tags));
            scenes.computeIfAbsent(component, k -> new ArrayList<>()).add(entry);
            return entry;
        };
    }

    public List<PonderStoryBoardEntry> getEntries(ResourceLocation component) {
        return scenes.getOrDefault(component, List.of());
    }

    public void clear() {
        scenes.clear();
    }
}
