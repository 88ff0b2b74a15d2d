// Stand-in for the host's IKeyConflictContext: only the members this mod calls.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
