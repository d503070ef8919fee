// Stand-in for Simulated's RopeStrandHolderBlockEntity: a smart block entity that can hold one end of a rope strand.
package dev.simulated_team.simulated.content.blocks.rope;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RopeStrandHolderBlockEntity extends SmartBlockEntity {
    public RopeStrandHolderBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract RopeStrandHolderBehavior getBehavior();
}
