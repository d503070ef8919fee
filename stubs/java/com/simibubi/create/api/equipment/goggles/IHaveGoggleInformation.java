// Stand-in for Create's IHaveGoggleInformation: a block entity that adds lines to the goggles overlay.
package com.simibubi.create.api.equipment.goggles;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public interface IHaveGoggleInformation {
    /** Adds lines to the tooltip; returns whether anything was added. */
    default boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return false;
    }

    /** Lists the handler's tanks: a header, then name and amount of each filled tank (or the capacity if all are empty). */
    default boolean containedFluidTooltip(List<Component> tooltip, boolean isPlayerSneaking, IFluidHandler handler) {
        if (handler == null || handler.getTanks() == 0)
            return false;
        tooltip.add(Component.literal("    ").append(Component.translatable("create.gui.goggles.fluid_container")));
        int capacity = 0;
        boolean empty = true;
        for (int i = 0; i < handler.getTanks(); i++) {
            capacity += handler.getTankCapacity(i);
            FluidStack stack = handler.getFluidInTank(i);
            if (stack.isEmpty())
                continue;
            empty = false;
            tooltip.add(Component.literal("    ").append(stack.getHoverName()).withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.literal("    " + stack.getAmount() + " / " + handler.getTankCapacity(i) + " mB")
                .withStyle(ChatFormatting.GOLD));
        }
        if (empty)
            tooltip.add(Component.literal("    ").append(Component.translatable("create.gui.goggles.capacity"))
                .append(Component.literal(capacity + " mB").withStyle(ChatFormatting.GOLD)));
        return true;
    }
}
