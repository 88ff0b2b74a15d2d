// Stand-in for the host's BlockStateParser: only the members this mod calls.
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {
}
