// Stand-in for Minecraft's TextColor: an RGB text colour.
package net.minecraft.network.chat;

public final class TextColor {
    private final int value;

    public TextColor(int value) { this.value = value; }

    public int getValue() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }

    @Override
    public int hashCode() { return value; }

    /**
     * Always hex; Minecraft prints a named colour by its name.
     */
    @Override
    public String toString() { return String.format("#%06X", value); }
}
