// Stand-in for the host's RemotePlayer: only the members this mod calls.
package net.minecraft.client.player;

public class RemotePlayer {
}
