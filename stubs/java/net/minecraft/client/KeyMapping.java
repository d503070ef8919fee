// Stand-in for Minecraft's KeyMapping: a named, rebindable key with a category.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key defaultKey;
    private boolean isDown;

    /**
     * This stub drops the conflict context and category, which the real KeyMapping stores and
     * exposes.
     */
    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Key key, String category) {
        this.name = name;
        this.defaultKey = key;
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type.getOrCreate(keyCode), category);
    }

    public boolean isDown() { return isDown; }

    public void setDown(boolean down) { isDown = down; }

    public String getName() { return name; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }
}
