// Stand-in for the host's ServerLifecycleHooks: only the members this mod calls.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
