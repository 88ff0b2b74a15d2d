// Stand-in for the host's AnvilBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class AnvilBlock {
}
