// Stand-in for Minecraft's Component: chat text with style and appended siblings.
package net.minecraft.network.chat;

public interface Component {

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }

    Style getStyle();

    /** The plain text of this component and its siblings (translatable text shows its key). */
    String getString();
}
