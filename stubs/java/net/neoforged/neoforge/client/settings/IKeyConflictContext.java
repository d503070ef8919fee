// Stand-in for NeoForge's IKeyConflictContext: where a key mapping is active.
package net.neoforged.neoforge.client.settings;

/**
 * Empty in this stub; NeoForge's interface declares isActive and conflicts.
 */
public interface IKeyConflictContext {
}
