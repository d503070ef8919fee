/*
 * Injects at the head with cancellation, so setReturnValue skips the original method body
 * entirely. Valve states reach Create's own code unchanged. remap=false keeps the target name
 * unmapped.
 */
package dev.elbemex.underpressure.mixin.create;

import com.simibubi.create.content.fluids.pipes.valve.FluidValveBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FluidValveBlock.class)
public class FluidValveBlockMixin {

    // Falls back to the Y axis when the given state is not a valve block.
    @Inject(method = "getPipeAxis",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void underpressure$guardGetPipeAxis(BlockState state, CallbackInfoReturnable<Direction.Axis> cir) {
        if (!(state.getBlock() instanceof FluidValveBlock)) {
            cir.setReturnValue(Direction.Axis.Y);
        }
    }
}
