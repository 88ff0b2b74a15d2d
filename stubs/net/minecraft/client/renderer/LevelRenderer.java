// Stand-in for the host's LevelRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
