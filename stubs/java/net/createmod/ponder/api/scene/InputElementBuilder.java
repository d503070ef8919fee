// Stand-in for Ponder's InputElementBuilder: sets up a controls overlay; each setting lands in its recorded instruction.
package net.createmod.ponder.api.scene;

import java.util.Map;

import net.minecraft.world.item.ItemStack;

public class InputElementBuilder {
    private final Map<String, Object> args;

    InputElementBuilder(Map<String, Object> args) {
        this.args = args;
    }

    public InputElementBuilder withItem(ItemStack stack) {
        args.put("item", stack);
        return this;
    }

    public InputElementBuilder rightClick() {
        args.put("rightClick", true);
        return this;
    }
}
