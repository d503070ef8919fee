// Stand-in for Minecraft's Style: the colour of chat text.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps only a colour; Minecraft's Style also holds bold, italic, underline and other settings.
 */
public final class Style {
    public static final Style EMPTY = new Style(null);

    @Nullable private final TextColor color;

    private Style(@Nullable TextColor color) { this.color = color; }

    @Nullable
    public TextColor getColor() { return color; }

    public Style withColor(@Nullable TextColor c) { return new Style(c); }

    public Style applyFormat(ChatFormatting f) { return withColor(new TextColor(f.getColor())); }

    @Override
    public boolean equals(Object o) { return o instanceof Style s && Objects.equals(s.color, color); }

    @Override
    public int hashCode() { return Objects.hashCode(color); }

    @Override
    public String toString() { return "Style{color=" + color + "}"; }
}
