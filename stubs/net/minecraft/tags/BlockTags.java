// Stand-in for the host's BlockTags: only the members this mod calls.
package net.minecraft.tags;

public class BlockTags {
}
