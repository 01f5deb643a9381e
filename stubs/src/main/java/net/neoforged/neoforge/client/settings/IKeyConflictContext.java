// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.IKeyConflictContext: only what the mod needs.
package net.neoforged.neoforge.client.settings;

/**
 * Empty here; NeoForge's declares isActive() and conflicts().
 */
public interface IKeyConflictContext {
}
