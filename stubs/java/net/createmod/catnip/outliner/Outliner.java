// Stand-in for Catnip's Outliner: keeps the client-side outlines shown by key, with their colour and line width.
package net.createmod.catnip.outliner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.AABB;

public class Outliner {
    private static final Outliner INSTANCE = new Outliner();
    private final Map<Object, OutlineParams> outlines = new LinkedHashMap<>();

    public static Outliner getInstance() {
        return INSTANCE;
    }

    /** Shows (or updates) the box under this key; returns its parameters for chaining. */
    public OutlineParams showAABB(Object slot, AABB bb) {
        // Boxes stay until removed; in Catnip an outline not renewed each tick fades out.
        OutlineParams params = outlines.computeIfAbsent(slot, k -> new OutlineParams());
        params.box = bb;
        return params;
    }

    public void remove(Object slot) {
        outlines.remove(slot);
    }

    /** The outlines currently shown, by key. */
    public Map<Object, OutlineParams> getOutlines() {
        return Collections.unmodifiableMap(outlines);
    }

    public static class OutlineParams {
        public AABB box;
        public int color = 0xFFFFFF;
        public float lineWidth = 1 / 32f;

        public OutlineParams colored(int color) {
            this.color = color;
            return this;
        }

        public OutlineParams lineWidth(float width) {
            this.lineWidth = width;
            return this;
        }
    }
}
