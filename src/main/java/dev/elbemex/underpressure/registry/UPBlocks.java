/*
 * Declares the mod's six blocks under one deferred register, each built from a supplier with
 * default block properties. The blocks exist only once register has hooked the register onto the
 * mod event bus and the block registration event has fired; until then the DeferredBlock fields
 * are unresolved holders.
 */
package dev.elbemex.underpressure.registry;

import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlock;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear.CylinderBlock;
import dev.elbemex.underpressure.content.blocks.common.gauge.PressureGaugeBlock;
import dev.elbemex.underpressure.content.blocks.common.hose.connector.HoseConnectorBlock;
import dev.elbemex.underpressure.content.blocks.common.hose.pulley.HosePulleyBlock;
import dev.elbemex.underpressure.content.blocks.common.valve.directional.DirectionalValveBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public class UPBlocks {
    /**
     * The same namespace appears in the rubber hose tooltip translation keys.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("createunderpressure");

    /**
     * Suppliers run during registration, not at class load, so block constructors must not depend
     * on other registries being filled earlier.
     */
    public static final DeferredBlock<DirectionalValveBlock> DIRECTIONAL_VALVE = BLOCKS.register("directional_valve", () -> new DirectionalValveBlock(BlockBehaviour.Properties.of()));
    public static final DeferredBlock<PressureGaugeBlock> PRESSURE_GAUGE = BLOCKS.register("pressure_gauge", () -> new PressureGaugeBlock(BlockBehaviour.Properties.of()));
    public static final DeferredBlock<HoseConnectorBlock> HOSE_CONNECTOR = BLOCKS.register("hose_connector", () -> new HoseConnectorBlock(BlockBehaviour.Properties.of()));
    public static final DeferredBlock<HosePulleyBlock> HOSE_PULLEY = BLOCKS.register("hose_pulley", () -> new HosePulleyBlock(BlockBehaviour.Properties.of()));
    public static final DeferredBlock<CylinderBlock> CYLINDER = BLOCKS.register("cylinder", () -> new CylinderBlock(BlockBehaviour.Properties.of()));
    /**
     * The registry id is "cylinder_anchor", not the field name, so id-based lookups and data files
     * use that id.
     */
    public static final DeferredBlock<AnchorBlock> ANCHOR = BLOCKS.register("cylinder_anchor", () -> new AnchorBlock(BlockBehaviour.Properties.of()));

    /**
     * Call this once with the mod event bus during mod setup, before registration events fire;
     * otherwise get() on these holders fails.
     */
    public static void register(IEventBus e) {
        BLOCKS.register(e);
    }
}
