// Stand-in for the host's GameRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

public class GameRenderer {
}
