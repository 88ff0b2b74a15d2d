// Stand-in for the host's BlockColors: only the members this mod calls.
package net.minecraft.client.color.block;

public class BlockColors {
}
