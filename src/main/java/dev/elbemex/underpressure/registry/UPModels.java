/*
 * Collects the model locations used by the mod's renderers, all under the mod namespace via
 * CreateUnderPressure.rl. Whole block models are kept as ResourceLocations, and separately
 * rendered parts as flywheel PartialModels. Every field is static, so all of them are created when
 * the class initializes. init has an empty body, and UPRegistry calls it first to trigger that
 * initialization.
 */
package dev.elbemex.underpressure.registry;

import dev.elbemex.underpressure.CreateUnderPressure;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.resources.ResourceLocation;

public class UPModels {
    /**
     * These paths are written in full from the namespace root, including the block/ prefix.
     */
    public static final ResourceLocation THROTTLE_VALVE = rl("block/common/valve");
    public static final ResourceLocation HOSE_BLOCK = rl("block/common/hose/connector/block");
    public static final ResourceLocation HOSE_PULLEY = rl("block/common/hose/pulley/block");

    public static final ResourceLocation PRESSURE_GAUGE = rl("block/common/pressure_gauge/fluid_gauge");
    public static final ResourceLocation PRESSURE_GAUGE_VERTICAL = rl("block/common/pressure_gauge/fluid_gauge_vertical");

    public static final ResourceLocation CYLINDER = rl("block/common/creative_actuator/cylinder");
    public static final ResourceLocation CYLINDER_PORT = rl("block/common/creative_actuator/cylinder_port");
    public static final ResourceLocation MOUNT = rl("block/common/creative_actuator/mount");

    public static final ResourceLocation DIRECTIONAL_VALVE = rl("block/common/directional_valve/block");

    public static final ResourceLocation HYDRAULIC_PUMP = rl("block/hydraulics/hydraulic_pump/hydraulic_pump");
    public static final ResourceLocation HYDRAULIC_MOTOR = rl("block/hydraulics/hydraulic_motor/hydraulic_motor");

    /**
     * Partial paths leave out block/ because partial adds it. For example, rod resolves to
     * block/common/creative_actuator/rod.
     */
    public static final PartialModel CYLINDER_ROD = partial("common/creative_actuator/rod");
    public static final PartialModel CLEVIS_MOUNT = partial("common/creative_actuator/clevis_mount");
    public static final PartialModel CLEVIS_PIN = partial("common/creative_actuator/clevis_pin");

    public static final PartialModel PRESSURE_GAUGE_POINTER = partial("common/pressure_gauge/pointer");

    public static final PartialModel LEVER = partial("common/directional_valve/lever");

    public static final PartialModel HOSE_SEGMENT = partial("common/hose/hose_segment");
    public static final PartialModel HOSE_KNOT = partial("common/hose/hose_ring");

    private static PartialModel partial(String path) {
        return PartialModel.of(rl("block/" + path));
    }

    private static ResourceLocation rl(String location) {
        return CreateUnderPressure.rl(location);
    }

    /**
     * A call does nothing beyond loading the class and running the static initializers above.
     */
    public static void init(){}
}
