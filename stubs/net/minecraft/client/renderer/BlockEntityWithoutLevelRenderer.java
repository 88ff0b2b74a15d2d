// Stand-in for the host's BlockEntityWithoutLevelRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
}
