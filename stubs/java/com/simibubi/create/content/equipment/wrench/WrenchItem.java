// Stand-in for Create's WrenchItem: hands clicks on IWrenchable blocks to onWrenched / onSneakWrenched.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Routes wrench clicks to IWrenchable blocks, skipping Create's check that the player may build.
 */
public class WrenchItem extends Item {
    public WrenchItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        BlockState state = context.getLevel().getBlockState(context.getClickedPos());
        if (player == null || !(state.getBlock() instanceof IWrenchable wrenchable))
            return super.useOn(context);
        return player.isShiftKeyDown() ? wrenchable.onSneakWrenched(state, context)
            : wrenchable.onWrenched(state, context);
    }
}
