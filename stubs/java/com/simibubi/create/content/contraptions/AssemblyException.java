// Stand-in for Create's AssemblyException: why a structure could not be assembled, as a chat component.
package com.simibubi.create.content.contraptions;

import net.minecraft.network.chat.Component;

public class AssemblyException extends Exception {
    public final Component component;

    public AssemblyException(Component component) {
        super(component.getString());
        this.component = component;
    }

    public AssemblyException(String langKey, Object... objects) {
        this(Component.translatable("create.gui.assembly.exception." + langKey, objects));
    }
}
