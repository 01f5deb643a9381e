// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyConflictContext: only what the mod calls.
package net.neoforged.neoforge.client.settings;

/**
 * Lacks NeoForge's GUI constant and its isActive/conflicts logic.
 */
public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL,
    IN_GAME
}
