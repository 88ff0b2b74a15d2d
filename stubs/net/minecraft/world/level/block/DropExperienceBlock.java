// Stand-in for the host's DropExperienceBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class DropExperienceBlock {
}
