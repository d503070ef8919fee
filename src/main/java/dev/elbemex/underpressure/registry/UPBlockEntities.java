/*
 * Declares the mod's block entity types in a deferred register under the createunderpressure
 * namespace. Each type is built lazily from a constructor reference and a single valid block read
 * from a UPBlocks holder. Those block lookups run only when the supplier runs during registration,
 * not when this class loads. register attaches the whole register to the given event bus.
 */
package dev.elbemex.underpressure.registry;

import dev.elbemex.underpressure.content.blocks.common.actuator.anchor.AnchorBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.actuator.cylinder.linear.CylinderBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.gauge.PressureGaugeBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.hose.connector.HoseConnectorBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.hose.pulley.HosePulleyBlockEntity;
import dev.elbemex.underpressure.content.blocks.common.valve.directional.DirectionalValveBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class UPBlockEntities {
    /**
     * The string given to each register call becomes the id createunderpressure:<name>. Renaming
     * one changes the id under which block entities of that type are saved.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "createunderpressure");

    /**
     * build(null) supplies no data-fixer type, which the vanilla builder accepts.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DirectionalValveBlockEntity>> DIRECTIONAL_VALVE = BLOCK_ENTITIES.register("directional_valve", () ->
        BlockEntityType.Builder.of(
                DirectionalValveBlockEntity::new, UPBlocks.DIRECTIONAL_VALVE.get()
        ).build(null)
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PressureGaugeBlockEntity>> PRESSURE_GAUGE = BLOCK_ENTITIES.register("pressure_gauge", () ->
            BlockEntityType.Builder.of(
                    PressureGaugeBlockEntity::new, UPBlocks.PRESSURE_GAUGE.get()
            ).build(null)
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HoseConnectorBlockEntity>> HOSE_CONNECTOR = BLOCK_ENTITIES.register("hose_connector", () ->
            BlockEntityType.Builder.of(
                    HoseConnectorBlockEntity::new, UPBlocks.HOSE_CONNECTOR.get()
            ).build(null)
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HosePulleyBlockEntity>> HOSE_PULLEY = BLOCK_ENTITIES.register("hose_pulley", () ->
            BlockEntityType.Builder.of(
                    HosePulleyBlockEntity::new, UPBlocks.HOSE_PULLEY.get()
            ).build(null)
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CylinderBlockEntity>> CYLINDER = BLOCK_ENTITIES.register("cylinder", () ->
        BlockEntityType.Builder.of(
            CylinderBlockEntity::new, UPBlocks.CYLINDER.get()
        ).build(null)
    );

    /**
     * The holder is named ANCHOR but its registry id is cylinder_anchor.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AnchorBlockEntity>> ANCHOR = BLOCK_ENTITIES.register("cylinder_anchor", () ->
            BlockEntityType.Builder.of(
                    AnchorBlockEntity::new, UPBlocks.ANCHOR.get()
            ).build(null)
    );

    /**
     * Must be called with the mod event bus; until then none of the suppliers above run and the
     * holders stay empty.
     */
    public static void register(IEventBus e){
        BLOCK_ENTITIES.register(e);
    }
}
