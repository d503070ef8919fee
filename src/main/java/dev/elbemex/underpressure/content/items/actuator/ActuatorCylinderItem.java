package dev.elbemex.underpressure.content.items.actuator;

import dev.elbemex.underpressure.registry.UPInteractions;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Item that places a linear actuator. The first use on a block picks point A on the client; the
 * second click is taken by {@link ActuatorCylinderItemHandler#onUse} through Simulated's click
 * interactions, which sends the placement to the server.
 */
public class ActuatorCylinderItem extends Item {

    public ActuatorCylinderItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Only the client acts here. The result reports the client's attempt to pick point A, while
     * placement itself comes later from the click handler's packet.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The selection lives in the client handler; the server only hears of it through
        // PlaceActuatorPacket, so a server-side use does nothing.
        if (!context.getLevel().isClientSide) return InteractionResult.PASS;
        // A refused start (blocked gap, unsupported face, or a selection already pending) has
        // already told the player why, or leaves the pending selection to the click handler.
        return UPInteractions.ACTUATOR_ITEM_INTERACTION.tryStartPlacement(context)
                ? InteractionResult.SUCCESS
                : InteractionResult.FAIL;
    }
}
