// Stand-in for the host's AbstractClientPlayer: only the members this mod calls.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
