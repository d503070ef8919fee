// Stand-in for Minecraft's ByteTag: an NBT byte.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) { this.data = data; }

    /**
     * Makes a new tag on each call; Minecraft returns cached instances.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }

    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public String toString() { return data + "b"; }
}
