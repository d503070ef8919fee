package dev.elbemex.underpressure.content.blocks.common.gauge;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.elbemex.underpressure.registry.UPBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of the pressure gauge. It holds no fields of its own; saving and loading go through
 * SmartBlockEntity's write and read.
 */
public class PressureGaugeBlockEntity extends SmartBlockEntity {

    /**
     * The type comes from the registry, so it must be registered before any gauge is placed.
     */
    public PressureGaugeBlockEntity(BlockPos pos, BlockState state) {
        super(UPBlockEntities.PRESSURE_GAUGE.get(), pos, state);
    }

    /**
     * No behaviours are added, so the gauge has no ticking logic of its own.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) { /* none */ }
}
