// Stand-in for Ponder's PonderStoryBoardEntry: one registered storyboard with its schematic and component.
package net.createmod.ponder.foundation.registration;

import java.util.List;

import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.resources.ResourceLocation;

public record PonderStoryBoardEntry(PonderStoryBoard board, String namespace, ResourceLocation schematicLocation,
                                    ResourceLocation component, List<ResourceLocation> tags) {
    /**
     * Plays the storyboard into a new recording scene builder. The schematic file is not read, so its
     * size (in blocks) is given here.
     */
    public SceneBuilder play(int width, int height, int length) {
        SceneBuilder scene = new SceneBuilder();
        board.program(scene, new SceneBuildingUtil(width, height, length));
        return scene;
    }
}
