// Stand-in for the host's ServerTickRateManager: only the members this mod calls.
package net.minecraft.server;

public class ServerTickRateManager {
}
