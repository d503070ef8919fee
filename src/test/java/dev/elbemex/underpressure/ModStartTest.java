/*
 * Boots the host once, then checks four things: the mod's registers fill the built-in registries;
 * dependency validation reports each compat mod as OK, incompatible or not found; version ranges
 * include their lower bound and exclude their upper one; and the debug key mapping is registered.
 * The loaded-mod list comes from the system property Loader.MODS_PROPERTY and is read again on
 * each reloadModList call. Tests that set it rely on restoreMods to put the default list back.
 * Validation output is captured by swapping System.err for a buffer.
 */
package dev.elbemex.underpressure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elbemex.underpressure.compat.CompatManager;
import dev.elbemex.underpressure.compat.ModCompat;
import dev.elbemex.underpressure.compat.sable.Sable;
import dev.elbemex.underpressure.compat.simulated.Simulated;
import dev.elbemex.underpressure.debug.DebugKeybinds;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Host;
import standin.Loader;

class ModStartTest {
    @BeforeAll
    static void boot() {
        // Static and run once, so every test reads registries and compat state filled by this
        // single start.
        Host.start();
    }

    @AfterEach
    void restoreMods() {
        // Clearing alone is not enough, since the list is read only on reload; without the reload
        // the next test would still see this test's mods.
        System.clearProperty(Loader.MODS_PROPERTY);
        Loader.reloadModList();
    }

    @Test
    void everyRegisterCreatesItsEntries() {
        // Each block and its block entity type share an id, so the same six paths are checked in
        // both registries.
        assertIds(BuiltInRegistries.BLOCK, "directional_valve", "pressure_gauge", "hose_connector", "hose_pulley", "cylinder", "cylinder_anchor");
        assertIds(BuiltInRegistries.BLOCK_ENTITY_TYPE, "directional_valve", "pressure_gauge", "hose_connector", "hose_pulley", "cylinder", "cylinder_anchor");
        // The actuator cylinder item comes through Registrate, the others through the item register.
        assertIds(BuiltInRegistries.ITEM, "directional_valve", "pressure_gauge", "rubber_hose", "cylinder_actuator");
        assertIds(BuiltInRegistries.ENTITY_TYPE, "rod_collision");
        assertIds(BuiltInRegistries.CREATIVE_MODE_TAB, "under_pressure");
        // rubber_hose must also be listed among Registrate's extra items, even though its item
        // comes from the item register.
        assertTrue(CreateUnderPressure.REGISTRATE.get().getExtraItems().contains(CreateUnderPressure.rl("rubber_hose")));
    }

    @Test
    void compatIsLoggedOkIncompatibleOrNotFound() {
        assertTrue(validate("sable=2.1.0,simulated=1.3.0").contains("Sable — OK (2.1.0)"));
        assertTrue(Sable.isLoaded() && Simulated.isLoaded());

        // 3.0.0 is Sable's exclusive upper bound, and 1.2.9 falls just under Simulated's lower
        // bound. Both therefore fail, and the summary line follows.
        String log = validate("sable=3.0.0,simulated=1.2.9");
        assertTrue(log.contains("Sable — INCOMPATIBLE. Loaded: 3.0.0, Expected: [2.0.0,3.0.0)"), log);
        assertTrue(log.contains("Simulated — INCOMPATIBLE. Loaded: 1.2.9, Expected: [1.3.0,2.0.0)"), log);
        assertTrue(log.contains("One or more dependencies failed validation."));

        // With Sable absent from the list, the log line, the status, isLoaded and the reported
        // version must all agree that it is missing.
        log = validate("simulated=1.3.0");
        assertTrue(log.contains("Sable — NOT FOUND. Required version: [2.0.0,3.0.0)"), log);
        assertEquals(ModCompat.Status.MISSING, CompatManager.get("sable").status());
        assertFalse(Sable.isLoaded());
        assertEquals("not loaded", CompatManager.getLoadedVersion("sable"));
    }

    @Test
    void versionRangesKeepTheirEdges() {
        // Each row is mod, loaded version, expected status. 2.0.0 and 1.3.0 sit on inclusive lower
        // bounds, 3.0.0 and 2.0.0 sit on exclusive upper ones, and a version that does not parse
        // counts as incompatible.
        Object[][] cases = {
                {"sable", "2.0.0", ModCompat.Status.AVAILABLE}, {"sable", "2.9.1", ModCompat.Status.AVAILABLE},
                {"sable", "1.9.9", ModCompat.Status.INCOMPATIBLE}, {"sable", "3.0.0", ModCompat.Status.INCOMPATIBLE},
                {"simulated", "1.3.0", ModCompat.Status.AVAILABLE}, {"simulated", "2.0.0", ModCompat.Status.INCOMPATIBLE},
                {"simulated", "not-a-version", ModCompat.Status.INCOMPATIBLE},
        };
        for (Object[] c : cases) {
            System.setProperty(Loader.MODS_PROPERTY, c[0] + "=" + c[1]);
            Loader.reloadModList();
            // A new module per row starts PENDING and only gets its status from onInit, which must
            // run after the reload above so it reads this row's list.
            ModCompat module = c[0].equals("sable") ? new Sable() : new Simulated();
            assertEquals(ModCompat.Status.PENDING, module.status());
            module.onInit();
            assertEquals(c[2], module.status(), c[0] + " " + c[1]);
        }
    }

    @Test
    void debugKeyMappingRegistersThroughItsSubscriber() {
        assertTrue(Loader.subscribers().contains(DebugKeybinds.ModBus.class));
        assertTrue(Loader.keyMappings().contains(DebugKeybinds.TOGGLE_NETWORK_DEBUG));
        // The default binding is the G key.
        assertEquals(GLFW.GLFW_KEY_G, DebugKeybinds.TOGGLE_NETWORK_DEBUG.getDefaultKey().getValue());
    }

    /**
     * A failure message names the registry's key and the missing id, so it shows which entry was
     * not created.
     */
    private static void assertIds(Registry<?> registry, String... paths) {
        for (String path : paths) {
            ResourceLocation id = CreateUnderPressure.rl(path);
            assertNotNull(registry.get(id), registry.key().location() + " lacks " + id);
        }
    }

    // Runs the validation with the given loaded mods and returns what it logged.
    private static String validate(String mods) {
        System.setProperty(Loader.MODS_PROPERTY, mods);
        Loader.reloadModList();
        // The old stream is kept so the finally block can put it back even if validateAll throws;
        // otherwise later output would go into this buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            CompatManager.validateAll();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }
}
