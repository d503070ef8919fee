package dev.elbemex.underpressure.content.items.hose;

import dev.elbemex.underpressure.registry.UPDataComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * A rubber hose. The first click on a block picks the first end and keeps it on the stack; the
 * second click is taken by {@link RubberHoseItemHandler}, which sends the placement to the server.
 */
public class RubberHoseItem extends Item {

    public RubberHoseItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        final Level level = context.getLevel();
        // The pending end lives only on the client's stack; the server learns both ends from the
        // placement packet.
        if (!level.isClientSide) return InteractionResult.CONSUME;

        final ItemStack stack = context.getItemInHand();
        // A pending end means the handler already had this click and let it pass.
        if (stack.has(UPDataComponents.HOSE_LINK.get())) return InteractionResult.PASS;

        final BlockPos pos = context.getClickedPos();
        final Direction face = context.getClickedFace();
        // These are the first-end checks. validate repeats them together with the second end on
        // the next click.
        final String error = RubberHoseItemHandler.validateFirstEnd(level, pos, face);
        if (error != null) {
            RubberHoseItemHandler.sendMessage(context.getPlayer(), error);
            return InteractionResult.FAIL;
        }

        // Set only after validation, so a refused click leaves no pending end behind.
        stack.set(UPDataComponents.HOSE_LINK.get(), RubberHoseItemHandler.firstEnd(level, pos, face));
        // The key resolves under tooltip.createunderpressure.rubber_hose, as in sendMessage.
        RubberHoseItemHandler.sendMessage(context.getPlayer(), "point_a_set");
        return InteractionResult.SUCCESS;
    }
}
