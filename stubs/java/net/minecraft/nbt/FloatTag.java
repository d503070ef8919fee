// Stand-in for Minecraft's FloatTag: an NBT float.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) { this.data = data; }

    /**
     * Always makes a new tag; Minecraft reuses one shared tag for zero.
     */
    public static FloatTag valueOf(float data) { return new FloatTag(data); }

    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public String toString() { return data + "f"; }
}
