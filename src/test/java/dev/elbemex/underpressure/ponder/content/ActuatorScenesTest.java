/*
 * Registers all Ponder scenes, plays the single storyboard filed under the actuator cylinder item,
 * and checks its recorded instructions by kind: title, base plate, two section reveals, an anchor
 * hint, two right-click controls and a green cube outline after each click.
 */
package dev.elbemex.underpressure.ponder.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.elbemex.underpressure.registry.UPItems;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder.Instruction;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.registration.PonderStoryBoardEntry;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.Host;

class ActuatorScenesTest {
    @Test
    void actuatorIntroIsHandedToPonderAndPlaysItsStoryboard() {
        Host.start();
        PonderIndex.registerAll();
        List<PonderStoryBoardEntry> entries = PonderIndex.getSceneAccess().getEntries(UPItems.ACTUATOR_CYLINDER.getId());
        // Exactly one storyboard must be registered for the item, so entries.getFirst() below is
        // the intro.
        assertEquals(1, entries.size());
        assertEquals(CreateUnderPressure.rl("actuator/intro"), entries.getFirst().schematicLocation());

        List<Instruction> scene = entries.getFirst().play(7, 3, 7).instructions();
        assertEquals("The Linear Actuator", of(scene, "title").getFirst().args().get("title"));
        assertEquals(0, of(scene, "showBasePlate").getFirst().tick());

        // Everything above the plate shows at tick 10 but the row x 1..5 at z 3, which shows last, at tick 130.
        List<Instruction> sections = of(scene, "showSection");
        Selection first = (Selection) sections.get(0).args().get("selection");
        Selection row = (Selection) sections.get(1).args().get("selection");
        assertEquals(10, sections.get(0).tick());
        // (3,1,3) lies on the row and (3,0,3) on layer y 0, so the first reveal leaves out both.
        assertTrue(first.isInside(new BlockPos(0, 1, 3)) && first.isInside(new BlockPos(6, 2, 6)));
        assertFalse(first.isInside(new BlockPos(3, 1, 3)) || first.isInside(new BlockPos(3, 0, 3)));
        // A set comparison, so only which five blocks at y 1 form the row matters, not their
        // order.
        assertEquals(Set.of(new BlockPos(1, 1, 3), new BlockPos(2, 1, 3), new BlockPos(3, 1, 3), new BlockPos(4, 1, 3), new BlockPos(5, 1, 3)), row.positions());
        assertEquals(130, sections.get(1).tick());

        Instruction text = of(scene, "text").getFirst();
        // (0.5, 1.5, 3.5) is the centre of block (0, 1, 3), just west of the row.
        assertEquals(new Vec3(0.5, 1.5, 3.5), text.args().get("pointAt"));
        assertEquals("Ensure you have 2 suitable anchor points", text.args().get("text"));

        // Two clicks with the actuator item: east end first (tick 70), then the west end (tick 100).
        List<Instruction> controls = of(scene, "controls");
        assertEquals(List.of(70, 100), controls.stream().map(Instruction::tick).toList());
        // Click positions are block centres: (5, 1, 3) here and (1, 1, 3) below, the two ends of
        // the row.
        assertEquals(new Vec3(5.5, 1.5, 3.5), controls.get(0).args().get("pos"));
        assertEquals(Pointing.LEFT, controls.get(0).args().get("pointing"));
        assertEquals(new Vec3(1.5, 1.5, 3.5), controls.get(1).args().get("pos"));
        for (Instruction c : controls) {
            assertEquals(UPItems.ACTUATOR_CYLINDER.get(), ((ItemStack) c.args().get("item")).getItem());
            assertEquals(true, c.args().get("rightClick"));
        }

        // Each click is marked by a green cube outline: 12 distinct unit-half edges around the clicked block's centre.
        List<Instruction> lines = of(scene, "line");
        assertEquals(24, lines.size());
        // The east cube starts at 80, ten ticks after its click, and lasts 50; the west one starts
        // at 110 and lasts 20; both end at 130, when the row shows.
        assertCube(lines.subList(0, 12), new Vec3(5.5, 1.5, 3.5), 80, 50);
        assertCube(lines.subList(12, 24), new Vec3(1.5, 1.5, 3.5), 110, 20);
    }

    /**
     * Each line must be green, start at tick, carry duration, be 0.5 long and have both ends 0.25
     * from center on every axis, that is, be an edge of a cube of side 0.5 around center.
     */
    private static void assertCube(List<Instruction> edges, Vec3 center, int tick, int duration) {
        Set<String> distinct = new HashSet<>();
        for (Instruction e : edges) {
            Vec3 start = (Vec3) e.args().get("start"), end = (Vec3) e.args().get("end");
            assertEquals(PonderPalette.GREEN, e.args().get("color"));
            assertEquals(tick, e.tick());
            assertEquals(duration, e.args().get("duration"));
            assertEquals(0.5, start.distanceTo(end), 1e-9);
            for (Vec3 corner : List.of(start, end)) {
                Vec3 d = corner.subtract(center);
                assertEquals(0.25, Math.abs(d.x), 1e-9);
                assertEquals(0.25, Math.abs(d.y), 0.0011);
                assertEquals(0.25, Math.abs(d.z), 1e-9);
            }
            Vec3 mid = start.add(end).scale(0.5);
            // Edge midpoints differ by at least 0.25 on some axis, 2 after scaling by 8, so
            // rounding keeps distinct edges apart and absorbs the 0.0011 y slack allowed above.
            distinct.add(Math.round(mid.x * 8) + "," + Math.round(mid.y * 8) + "," + Math.round(mid.z * 8));
        }
        assertEquals(12, distinct.size());
    }

    private static List<Instruction> of(List<Instruction> scene, String kind) {
        // Keeps recording order, which the index and subList checks rely on.
        return scene.stream().filter(i -> i.kind().equals(kind)).toList();
    }
}
