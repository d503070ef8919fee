// Stand-in for Ponder's WorldInstructions: the scene's world changes, recorded in its SceneBuilder.
package net.createmod.ponder.api.scene;

import net.minecraft.core.Direction;

public class WorldInstructions {
    private final SceneBuilder scene;

    WorldInstructions(SceneBuilder scene) {
        this.scene = scene;
    }

    public void showSection(Selection selection, Direction fadeInDirection) {
        scene.record("showSection", "selection", selection, "direction", fadeInDirection);
    }
}
