// Stand-in for the host's ServerScoreboard: only the members this mod calls.
package net.minecraft.server;

public class ServerScoreboard {
}
