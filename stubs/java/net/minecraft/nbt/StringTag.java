// Stand-in for Minecraft's StringTag: an NBT string.
package net.minecraft.nbt;

public record StringTag(String data) implements Tag {
    public static StringTag valueOf(String data) { return new StringTag(data); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    /**
     * Quotes without escaping; Minecraft escapes quotes and backslashes.
     */
    @Override public String toString() { return '"' + data + '"'; }
}
