/*
 * Builds the intro Ponder storyboard for the actuator cylinder item. It reveals the scene with one
 * row held back and points at an anchor. It then shows a right-click with the cylinder item at
 * each end of the held-back row, each click followed by a green half-block outline. Finally it
 * reveals that row.
 */
package dev.elbemex.underpressure.ponder.content;

import dev.elbemex.underpressure.ponder.PonderHelpers;
import dev.elbemex.underpressure.registry.UPItems;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.OverlayInstructions;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.VectorUtil;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class ActuatorScenes {
    public static void intro(final SceneBuilder scene, final SceneBuildingUtil util) {
        final OverlayInstructions overlay = scene.overlay();
        final VectorUtil vector = util.vector();

        scene.title("actuator_intro", "The Linear Actuator");
        scene.showBasePlate();

        scene.idle(10);

        // Reveals every layer from y=1 upward except the row x=1..5 at y=1, z=3, which stays
        // hidden until the final step.
        scene.world().showSection(util.select().layersFrom(1).substract(util.select().fromTo(5, 1, 3, 1, 1, 3)), Direction.DOWN);

        overlay.showText(50).independent(0).text("Ensure you have 2 suitable anchor points").pointAt(vector.centerOf(0, 1, 3));

        scene.idle(60);
        scene.addKeyframe();

        overlay.showControls(vector.centerOf(5, 1, 3), Pointing.LEFT, 20).withItem(UPItems.ACTUATOR_CYLINDER.asStack()).rightClick();
        scene.idle(10);

        // The first outline lasts 50 while the following idles add up to 20+10+20 = 50. So it ends
        // together with the second outline, which starts 30 later and lasts 20.
        PonderHelpers.showCubeOutline(overlay, PonderPalette.GREEN, vector.centerOf(5, 1, 3), new Vec3(0.5, 0.5, 0.5), 50);
        scene.idle(20);

        overlay.showControls(vector.centerOf(1, 1, 3), Pointing.RIGHT, 20).withItem(UPItems.ACTUATOR_CYLINDER.asStack()).rightClick();
        scene.idle(10);

        PonderHelpers.showCubeOutline(overlay, PonderPalette.GREEN, vector.centerOf(1, 1, 3), new Vec3(0.5, 0.5, 0.5), 20);
        scene.idle(20);

        // Shows the held-back row between the two outlined points.
        scene.world().showSection(util.select().fromTo(5, 1, 3, 1, 1, 3), Direction.DOWN);
    }
}
