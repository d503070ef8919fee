// Stand-in for Minecraft's KeyMapping: a named, rebindable key with a category.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final IKeyConflictContext conflictContext;
    private final InputConstants.Key defaultKey;
    private final String category;
    private boolean isDown;

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Key key, String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.defaultKey = key;
        this.category = category;
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type.getOrCreate(keyCode), category);
    }

    public boolean isDown() { return isDown; }

    public void setDown(boolean down) { isDown = down; }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public IKeyConflictContext getKeyConflictContext() { return conflictContext; }
}
