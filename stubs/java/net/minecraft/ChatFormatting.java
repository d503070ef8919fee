// Stand-in for Minecraft's ChatFormatting: the legacy chat colours.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY(0x555555),
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555),
    YELLOW(0xFFFF55),
    GOLD(0xFFAA00);

    private final int color;

    ChatFormatting(int color) { this.color = color; }

    /** The RGB value. */
    public Integer getColor() { return color; }
}
