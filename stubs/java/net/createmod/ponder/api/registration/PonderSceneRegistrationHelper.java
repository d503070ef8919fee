// Stand-in for Ponder's PonderSceneRegistrationHelper: adds storyboards for components keyed by T.
package net.createmod.ponder.api.registration;

import java.util.function.Function;

import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.createmod.ponder.foundation.registration.PonderStoryBoardEntry;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface PonderSceneRegistrationHelper<T> {
    /** Adds a storyboard for the component; the schematic path is relative to the plugin's namespace. */
    PonderStoryBoardEntry addStoryBoard(T component, String schematicPath, PonderStoryBoard storyBoard, ResourceLocation... tags);

    /** A helper taking other keys, turned into this helper's keys by keyGen. */
    default <S> PonderSceneRegistrationHelper<S> withKeyFunction(Function<S, T> keyGen) {
        return (component, schematicPath, storyBoard, tags) -> addStoryBoard(keyGen.apply(component), schematicPath, storyBoard, tags);
    }
}
