// Stand-in for Ponder's OverlayInstructions: text, controls and lines over the scene, recorded in its SceneBuilder.
package net.createmod.ponder.api.scene;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.minecraft.world.phys.Vec3;

public class OverlayInstructions {
    private final SceneBuilder scene;

    OverlayInstructions(SceneBuilder scene) {
        this.scene = scene;
    }

    public TextElementBuilder showText(int duration) {
        return new TextElementBuilder(scene.record("text", "duration", duration).args());
    }

    public InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration) {
        return new InputElementBuilder(scene.record("controls", "pos", sceneSpace, "pointing", direction, "duration", duration).args());
    }

    public void showLine(PonderPalette color, Vec3 start, Vec3 end, int duration) {
        scene.record("line", "color", color, "start", start, "end", end, "duration", duration);
    }
}
