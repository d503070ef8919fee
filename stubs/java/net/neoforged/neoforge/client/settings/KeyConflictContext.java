// Stand-in for NeoForge's KeyConflictContext: the built-in contexts (anywhere, in a screen, in game).
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL, GUI, IN_GAME
}
