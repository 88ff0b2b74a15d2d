// Stand-in for the host's Input: only the members this mod calls.
package net.minecraft.client.player;

public class Input {
}
