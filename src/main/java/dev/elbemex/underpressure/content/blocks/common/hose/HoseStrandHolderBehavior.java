/*
 * Hands the block entity to the rope strand holder behaviour and adds no behaviour of its own.
 */
package dev.elbemex.underpressure.content.blocks.common.hose;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;

public class HoseStrandHolderBehavior extends RopeStrandHolderBehavior {
    public HoseStrandHolderBehavior(SmartBlockEntity be) {
        super(be);
    }
}
