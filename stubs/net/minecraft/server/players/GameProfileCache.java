// Stand-in for the host's GameProfileCache: only the members this mod calls.
package net.minecraft.server.players;

public class GameProfileCache {
}
