/*
 * Adjusts rope destruction in RopeStrandHolderBehavior for hoses: hose holders drop a rubber hose
 * instead of their usual item, and when a strand is destroyed at a hose connector, the server
 * breaks the connector block too. Both hooks target destroyRope, one while it builds its drop and
 * one after it finishes.
 */
package dev.elbemex.underpressure.mixin.hose;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.elbemex.underpressure.content.blocks.common.hose.HoseStrandHolderBehavior;
import dev.elbemex.underpressure.content.blocks.common.hose.connector.HoseConnectorBlockEntity;
import dev.elbemex.underpressure.registry.UPItems;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RopeStrandHolderBehavior.class)
public class RopeStrandHolderBehaviorMixin {
    /**
     * Rewrites the first ItemStack local stored in destroyRope, so only hose behaviors change the
     * drop, and they drop a single rubber hose.
     */
    @ModifyVariable(
            method = "destroyRope",
            at = @At(value = "STORE"),
            ordinal = 0,
            remap = false
    )
    private ItemStack underpressure$modifyRopeDrop(ItemStack itemStack) {
        if ((Object) this instanceof HoseStrandHolderBehavior) {
            return UPItems.RUBBER_HOSE.toStack(1);
        } else {
            return itemStack;
        }
    }

    @Inject(
            method = "destroyRope",
            at = @At("TAIL"),
            remap = false
    )
    private void up$destroyConnectorOnStrandBreak(CallbackInfo ci) {
        RopeStrandHolderBehavior self = (RopeStrandHolderBehavior)(Object)this;
        SmartBlockEntity be = self.blockEntity;
        if (be == null || be.getLevel() == null || be.getLevel().isClientSide) return;
        if (be instanceof HoseConnectorBlockEntity) {
            // The check above limits this to the server with a loaded level, and the false flag
            // breaks the connector without dropping it as an item.
            be.getLevel().destroyBlock(be.getBlockPos(), false);
        }
    }
}
