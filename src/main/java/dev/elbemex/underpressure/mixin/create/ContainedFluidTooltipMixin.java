/*
 * Extends Create's goggle tooltip. After containedFluidTooltip returns, it adds one
 * compressibility line for each non-empty tank whose fluid type implements CompressibleFluidType.
 * The original return value is left as it is.
 */
package dev.elbemex.underpressure.mixin.create;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.elbemex.underpressure.mixin_interfaces.CompressibleFluidType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = IHaveGoggleInformation.class)
public interface ContainedFluidTooltipMixin {

	@Inject(
		method = "containedFluidTooltip",
		at = @At("RETURN")
	)
	default void underpressure$appendCompressibility(List<Component> tooltip, boolean isPlayerSneaking,
													 IFluidHandler handler, CallbackInfoReturnable<Boolean> cir) {
		// A null handler or one with no tanks adds nothing.
		if (handler == null || handler.getTanks() == 0) return;

		for (int i = 0; i < handler.getTanks(); i++) {
			FluidStack stack = handler.getFluidInTank(i);
			if (stack.isEmpty()) continue;
			if (!(stack.getFluidType() instanceof CompressibleFluidType compressible)) continue;

			double compressibility = compressible.underpressure$getCompressibility();
			// Values below 0.01 show as "Incompressible" in green. Larger values show as a whole
			// percentage in yellow, e.g. 0.256 becomes "26%".
			String label = compressibility < 0.01 ? "Incompressible"
				: String.format("%.0f%%", compressibility * 100);

			tooltip.add(
				Component.literal("    ")
					.append(Component.translatable("tooltip.createunderpressure.compressibility")
						.withStyle(ChatFormatting.GRAY))
					.append(Component.literal(label)
						.withStyle(compressibility < 0.01 ? ChatFormatting.GREEN : ChatFormatting.YELLOW))
			);
		}
	}
}
