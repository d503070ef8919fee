/*
 * Draws a wireframe box in a Ponder scene as twelve line overlays, one per box edge: four vertical
 * edges, the four edges of the bottom face and the four edges of the top face.
 */
package dev.elbemex.underpressure.ponder;

import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.OverlayInstructions;
import net.minecraft.world.phys.Vec3;

public class PonderHelpers {
    /**
     * Each corner is the center plus or minus half the size on each axis. For example, a size of
     * (0.5, 0.5, 0.5) around the block centre (5.5, 1.5, 3.5) spans 5.25 to 5.75 in x. All twelve
     * lines use the same color and time, which are passed unchanged to showLine.
     */
    public static void showCubeOutline(final OverlayInstructions overlayInstructions, final PonderPalette color, final Vec3 center, final Vec3 size, final int time) {
        final double halfX = size.x / 2d;
        final double halfY = size.y / 2d;
        final double halfZ = size.z / 2d;
        // This upward shift is added only to both ends of the four vertical edges. The eight
        // horizontal edges keep the exact corner positions.
        final double offsetY = 0.001d;

        // In these names, lower and upper mean -y and +y, north and south mean -z and +z, and west
        // and east mean -x and +x.
        final Vec3 lowerNorthWest = new Vec3(center.x - halfX, center.y - halfY, center.z - halfZ);
        final Vec3 lowerNorthEast = new Vec3(center.x + halfX, center.y - halfY, center.z - halfZ);
        final Vec3 upperNorthWest = new Vec3(center.x - halfX, center.y + halfY, center.z - halfZ);
        final Vec3 upperNorthEast = new Vec3(center.x + halfX, center.y + halfY, center.z - halfZ);
        final Vec3 lowerSouthWest = new Vec3(center.x - halfX, center.y - halfY, center.z + halfZ);
        final Vec3 lowerSouthEast = new Vec3(center.x + halfX, center.y - halfY, center.z + halfZ);
        final Vec3 upperSouthWest = new Vec3(center.x - halfX, center.y + halfY, center.z + halfZ);
        final Vec3 upperSouthEast = new Vec3(center.x + halfX, center.y + halfY, center.z + halfZ);

        // vertical edges are nudged up slightly to avoid z-fighting
        overlayInstructions.showLine(color, upperNorthWest.add(0, offsetY, 0), lowerNorthWest.add(0, offsetY, 0), time);
        overlayInstructions.showLine(color, upperNorthEast.add(0, offsetY, 0), lowerNorthEast.add(0, offsetY, 0), time);
        overlayInstructions.showLine(color, upperSouthEast.add(0, offsetY, 0), lowerSouthEast.add(0, offsetY, 0), time);
        overlayInstructions.showLine(color, upperSouthWest.add(0, offsetY, 0), lowerSouthWest.add(0, offsetY, 0), time);

        // Bottom rectangle, traced corner to corner around the -y face so each line starts where
        // the previous one ended.
        overlayInstructions.showLine(color, lowerNorthWest, lowerNorthEast, time);
        overlayInstructions.showLine(color, lowerNorthEast, lowerSouthEast, time);
        overlayInstructions.showLine(color, lowerSouthEast, lowerSouthWest, time);
        overlayInstructions.showLine(color, lowerSouthWest, lowerNorthWest, time);

        // Top rectangle, traced in the same corner order around the +y face.
        overlayInstructions.showLine(color, upperNorthWest, upperNorthEast, time);
        overlayInstructions.showLine(color, upperNorthEast, upperSouthEast, time);
        overlayInstructions.showLine(color, upperSouthEast, upperSouthWest, time);
        overlayInstructions.showLine(color, upperSouthWest, upperNorthWest, time);
    }

    private static Vec3 copy(Vec3 original) {
        return new Vec3(original.x, original.y, original.z);
    }
}
