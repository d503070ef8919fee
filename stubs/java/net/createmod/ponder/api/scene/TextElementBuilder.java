// Stand-in for Ponder's TextElementBuilder: sets up a text overlay; each setting lands in its recorded instruction.
package net.createmod.ponder.api.scene;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

public class TextElementBuilder {
    private final Map<String, Object> args;

    TextElementBuilder(Map<String, Object> args) {
        this.args = args;
    }

    /** Places the text at a fixed height instead of next to its target. */
    public TextElementBuilder independent(int y) {
        args.put("independent", y);
        return this;
    }

    public TextElementBuilder text(String defaultText) {
        args.put("text", defaultText);
        return this;
    }

    public TextElementBuilder pointAt(Vec3 vec) {
        args.put("pointAt", vec);
        return this;
    }
}
